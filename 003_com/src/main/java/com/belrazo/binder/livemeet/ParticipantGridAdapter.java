/*
 * Supplies the tiles of a meeting participant grid from BoardItem2 entries, with an optional
 * shared invite tile kept at the end. The constructor may add the invite tile, and
 * sortParticipants orders the entries with a static comparator. newView2 builds each tile and its
 * holder once, and bindView2 fills the tile for a position from the item's name, role flags, join
 * state, audio state and network quality. findByUserId and contains let callers check membership,
 * and the static hasVisibleStatus uses the local attendee held by MeetManager to decide whether
 * any status or action applies to a participant.
 */
package com.belrazo.binder.livemeet;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.ColorPalette;
import com.belrazo.binder.LiveMeetUtil;
import com.belrazo.binder.adapter.BaseObjectAdapter;
import com.belrazo.binder.board.BinderGroup;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardItem2;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.util.ViewRecycler;

import java.net.URI;
import java.util.Comparator;

public class ParticipantGridAdapter extends BaseObjectAdapter<BoardItem2> {

    /**
     * Monitor taken only by findByUserId, around its scan of the base adapter's items.
     */
    private Object lock2 = new Object();

    /**
     * Shared placeholder for the invite tile. It is recognised everywhere by reference (==) and
     * never by its fields, so only this one instance acts as the invite tile.
     */
    public final static BoardItem2 inviteEntry = new BoardItem2(null);

    /**
     * Caches the views of one tile so bindView2 does not search the layout on each bind. newView2
     * fills it and stores it as the view's tag.
     */
    private static class GridViewHolder {
        public ImageView avatar;
        public TextView username;
        public ImageView audioState;
        public ImageView indicator;
        public TextView subtitle;
        public View bottomBar;
        public View networkIndicator;
        public TextView responseState;
    }

    public ParticipantGridAdapter(Context context) {
        super(context);

        // The invite tile is added only when the local user may invite in their current role: a
        // host with invite-participants permission, or an attendee with invite-attendee
        // permission.
        if ((LiveMeetUtil.canInviteParticipants() && MeetManager.getMeetSession().isHost()) ||
                (LiveMeetUtil.canInviteAttendee() && MeetManager.getMeetSession().isAttendee())) {
            super.add(inviteEntry);
        }
    }

    /**
     * Orders tiles in tiers: the invite tile last, then the own item first, then items with
     * isHidden, then items with isPinned, and finally by display name. Each tier decides only when
     * the two items differ on it. For example, two non-own items where only b is hidden return 1,
     * so b goes before a.
     */
    private static Comparator<BoardItem2> comparator = new Comparator() {
        public int compareItems(BoardItem2 a, BoardItem2 b) {
            /*
             * the invite entry goes last
             */
            if (a == inviteEntry && b != inviteEntry)
                return 1;

            if (a != inviteEntry && b == inviteEntry)
                return -1;

            /* local comes first */
            if (a.isOwnItem() && !b.isOwnItem())
                return -1;
            if (!a.isOwnItem() && b.isOwnItem())
                return 1;

            /* then the host, then the presenter */
            if (a.isHidden() && !b.isHidden())
                return -1;
            if (!a.isHidden() && b.isHidden())
                return 1;

            if (a.isPinned() && !b.isPinned())
                return -1;
            if (!a.isPinned() && b.isPinned())
                return 1;

            // When either display name is null, the pair is treated as equal here.
            String a1 = a.getDisplayName();
            String b1 = b.getDisplayName();
            if ((a1 != null) && (b1 != null)) {
                return a1.compareTo(b1);
            } else {
                return 0;
            }
        }

        // Raw-typed Comparator bridge that casts both arguments to BoardItem2 and delegates, so
        // any other element type throws ClassCastException.
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareItems((BoardItem2) lhs, (BoardItem2) rhs);
        }

    };

    /**
     * Re-sorts the whole backing list. The invite tile, if present, ends up last because of the
     * comparator's first tier.
     */
    public void sortParticipants() {
        super.sort(comparator);
    }

    /**
     * Linear scan that matches the given id against each item's getTimestamp(). It returns the
     * first match, or null when nothing matches or the list is empty.
     */
    public BoardItem2 findByUserId(long userId) {
        synchronized (lock2) {
            int count = super.getCount();
            for (int i = 0; i < count; i++) {
                BoardItem2 r = super.getItem(i);
                if (r != null && userId == r.getTimestamp())
                    return r;
            }
        }
        return null;
    }

    /**
     * True when getPosition finds the object, which reports -1 for an item that is not in the
     * list.
     */
    public boolean contains(BoardItem2 object) {
        return super.getPosition(object) != -1;
    }

    @Override
    protected void bindView2(View view, Context context, int position) {
        BoardItem2 item = super.getItem(position);
        // The holder is attached as the tag in newView2, so every view passed here must come from
        // that method.
        GridViewHolder holder = (GridViewHolder) view.getTag();

        // The invite tile gets a transparent bar (color 0), the invite label and icon, and every
        // status view hidden, so nothing from a recycled participant tile remains.
        if (item == inviteEntry) {
            holder.bottomBar.setBackgroundColor(0);
            holder.username.setText(R.string.Invite_Attendees);
            holder.subtitle.setVisibility(View.GONE);
            holder.audioState.setVisibility(View.GONE);
            holder.indicator.setVisibility(View.GONE);

            ImageLoader.loadResource(holder.avatar, R.drawable.liveshare_invite_attendee);
            holder.responseState.setVisibility(View.GONE);
            holder.networkIndicator.setVisibility(View.GONE);
        } else {
            holder.bottomBar.setBackgroundColor(ApplicationDelegate.getColor2(R.color.translucent_black));

            // Previewable items take their label from the group that buildPreview returns. When
            // that is null the name stays empty and the tile shows Unknown. Other items use
            // getDisplayName.
            String name = "";
            if (item.isPreviewable()) {
                BinderGroup group = item.buildPreview();
                if (group != null)
                    name = group.getGroupName();
            } else {
                name = item.getDisplayName();
            }
            // Subtitle rules: isHidden adds the Host label and isOwnItem adds the Me label. With
            // both flags the strings are joined, for example "(Host, Me)". An item with neither
            // flag hides the subtitle.
            if (TextUtils.isEmpty(name)) {
                holder.username.setText(R.string.Unknown);
            } else if (item.isHidden() && item.isOwnItem()) {
                holder.username.setText(name);
                String host = ApplicationDelegate.getString(R.string.Host);
                String me = ApplicationDelegate.getString(R.string.Me);
                String date = String.format("(%s, %s)", host, me);
                holder.subtitle.setText(date);
                holder.subtitle.setVisibility(View.VISIBLE);
            } else if (item.isHidden()) {
                holder.username.setText(name);
                String host = ApplicationDelegate.getString(R.string.Host);
                String date = String.format("(%s)", host);
                holder.subtitle.setText(date);
                holder.subtitle.setVisibility(View.VISIBLE);
            } else if (item.isOwnItem()) {
                holder.username.setText(name);
                String str = ApplicationDelegate.getString(R.string.Me);
                String date = String.format("(%s)", str);
                holder.subtitle.setText(date);
                holder.subtitle.setVisibility(View.VISIBLE);
            } else {
                holder.username.setText(name);
                holder.subtitle.setVisibility(View.GONE);
            }

            // Previewable items use the team avatar and hide the subtitle and every status view,
            // overriding whatever the label branch above set.
            if (item.isPreviewable()) {
                // meet team avatar
                ImageLoader.loadResource(holder.avatar, R.drawable.meet_team_avatar);
                holder.subtitle.setVisibility(View.GONE);
                holder.audioState.setVisibility(View.GONE);
                holder.indicator.setVisibility(View.GONE);

                holder.responseState.setVisibility(View.GONE);
                holder.networkIndicator.setVisibility(View.GONE);
            } else {
                // Set only for locked or joined items, and used to gate the network indicator
                // below.
                boolean dialByPhone = false;
                // person avatar
                BinderTypes.JoinState joinState = item.getState();
                // Both pending join states show the absent avatar. They set the audio icon to
                // INVISIBLE rather than GONE, so the tile keeps the layout space reserved for it.
                if (joinState == BinderTypes.JoinState.WAIT_FOR_RESPONSE) {
                    ImageLoader.loadResource(holder.avatar, R.drawable.liveshare_participant_absented);
                    // it has no audio state
                    holder.audioState.setVisibility(View.INVISIBLE);

                    // display JoinState
                    holder.responseState.setVisibility(View.VISIBLE);
                    holder.responseState.setText(R.string.Waiting_to_join);
                } else if (joinState == BinderTypes.JoinState.NO_RESPONSE) {
                    ImageLoader.loadResource(holder.avatar, R.drawable.liveshare_participant_absented);
                    // it has no audio state
                    holder.audioState.setVisibility(View.INVISIBLE);

                    // display JoinState
                    holder.responseState.setVisibility(View.VISIBLE);
                    holder.responseState.setText(R.string.No_Response);
                } else {
                    // In the joined-state branch the avatar comes from the path of getUri(). A
                    // null URI passes a null path to the loader.
                    URI avatarUri = item.getUri();
                    String path = avatarUri == null ? null : avatarUri.getPath();
                    ImageLoader.loadMeetAttendeeAvatar(holder.avatar, path);

                    // For joined state
                    holder.audioState.setVisibility(View.VISIBLE);
                    // isLocked is checked before isJoined, so an item with both flags shows the
                    // phone icon rather than a mic icon.
                    if (item.isLocked()) {
                        dialByPhone = true;
                        holder.audioState.setImageResource(R.drawable.phone_state_on);
                    } else if (item.isJoined()) {
                        dialByPhone = true;
                        if (item.isMuted()) {// Mic off
                            holder.audioState.setImageResource(R.drawable.audio_state_muted);
                        } else {
                            holder.audioState.setImageResource(R.drawable.audio_state_unmuted);
                        }
                    } else {
                        dialByPhone = false;
                        holder.audioState.setImageResource(R.drawable.audio_state_none);
                    }
                    // it has no JoinState
                    holder.responseState.setVisibility(View.GONE);
                }

                // Set the indicator
                boolean present = item.isPinned();
                // The presenter indicator follows isPinned. Setting resource 0 clears the image
                // while the indicator is hidden.
                holder.indicator.setVisibility(present ? View.VISIBLE : View.INVISIBLE);
                holder.indicator.setImageResource(present ? R.drawable.meet_presenter_indicator : 0);

                // Set the network indicator
                boolean showNetworkInd = dialByPhone;
                // The indicator ends up visible only when dialByPhone is set and quality is Bad.
                // For example, a joined item with Bad quality gives showNetworkInd false, so
                // VISIBLE. A joined item with other quality, or an item that is neither joined nor
                // locked, gives true, so GONE.
                if (showNetworkInd && item.getQuality() == BoardItem2.Quality.Bad) {
                    showNetworkInd = false;
                } else {
                    showNetworkInd = true;
                }
                holder.networkIndicator.setVisibility(showNetworkInd ? View.GONE : View.VISIBLE);

            }
        }
    }

    @Override
    protected View newView2(Context context, int position, ViewGroup parent, int viewType) {
        GridViewHolder holder = new GridViewHolder();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the row has no layout params of its own until
        // setupLayoutParams assigns them.
        View v = inflater.inflate(R.layout.row_participant_grid, null);

        holder.bottomBar = v.findViewById(R.id.bottom_bar);
        holder.avatar = (ImageView) v.findViewById(R.id.iv_avatar);
        holder.audioState = (ImageView) v.findViewById(R.id.iv_audio_state);
        holder.username = (TextView) v.findViewById(R.id.tv_username);
        holder.subtitle = (TextView) v.findViewById(R.id.tv_subtitle);
        holder.indicator = (ImageView) v.findViewById(R.id.iv_indicator);
        holder.networkIndicator = v.findViewById(R.id.iv_network_indicator);
        holder.responseState = (TextView) v.findViewById(R.id.tv_response_state);

        v.setTag(holder);
        // Registers the tile with this adapter in ViewRecycler, so the views can be released
        // later.
        ViewRecycler.registerView(this, v);

        setupLayoutParams(context, v);

        return v;
    }

    /**
     * Gives each tile full width and a height taken from the second entry of an avatar size array,
     * scaled by screen density. Tablets use the 180 array and other devices the 140 array. For
     * example, if that entry were 140 and density 1.5, the height is (int) 210.0 = 210 pixels; the
     * cast drops any fraction.
     */
    private void setupLayoutParams(Context context, View v) {
        float density = AppUtils.getDensity(context);
        int itemHeight = 0;
        if (AndroidUtils.isTablet(context)) {
            itemHeight = (int) (ColorPalette.avatarSize180[1] * density);
        } else {
            itemHeight = (int) (ColorPalette.avatarSize140[1] * density);
        }
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
        v.setLayoutParams(lp);
    }

    /**
     * Decides whether a participant has any status or action to show, and returns false for null.
     * Otherwise each flag below is set from MeetManager's role checks and the local attendee. When
     * the item is not joined, every flag except localIsPresenter is cleared. The result is true
     * when any flag remains set.
     */
    public static boolean hasVisibleStatus(BoardItem2 boardItem) {
        if (boardItem == null)
            return false;

        boolean meetStart = MeetManager.isHost() || MeetManager.isPresenter();
        boolean isRemote = boardItem.isOwnItem();
        BoardItem2 mySelf = MeetManager.getLocalAttendee();
        // localIsPresenter needs a joined local attendee and an own item. It is the only flag that
        // the not-joined block below leaves unchanged.
        boolean localIsPresenter = mySelf != null && mySelf.isJoined() && isRemote;

        boolean showPresenterIndicator = false;
        boolean showUnmuteButton = false;
        boolean showMeMuteAll = false;
        boolean showVoipMute = false;
        boolean presenterChangeAllowed = true;
        boolean removeCurrentHost = false;
        boolean makePresenter = false;
        boolean showNoResponse = false;
        // Only a host or presenter can get the presenter, VoIP mute and mute-all flags.
        // presenterChangeAllowed is fixed true here, so the presenter flag depends only on the
        // item not being pinned.
        if (meetStart) {
            if (!boardItem.isPinned() && presenterChangeAllowed) {
                showPresenterIndicator = true;
            }
            if (boardItem.isJoined() && !boardItem.isMuted() && !isRemote && (mySelf != null && mySelf.isJoined())) {
                showVoipMute = true;
            }
            if (mySelf != null && mySelf.isJoined()) {
                showMeMuteAll = true;
            }
        }
        // For an own item, removeCurrentHost and makePresenter depend on whether the local
        // attendee is joined. With no local attendee, neither is set.
        if (isRemote && (mySelf != null && mySelf.isJoined())) {
            removeCurrentHost = true;
        }
        if (isRemote && (mySelf != null && !mySelf.isJoined())) {
            makePresenter = true;
        }

        // A participant that has not joined loses every action flag. It keeps only the no-response
        // flag, which is set when its join state is NO_RESPONSE.
        if (boardItem != null && !boardItem.isJoined()) {
            showPresenterIndicator = false;
            showMeMuteAll = false;
            removeCurrentHost = false;
            makePresenter = false;
            showVoipMute = false;
            showNoResponse = boardItem.getState() == BinderTypes.JoinState.NO_RESPONSE;
        }

        if (!showPresenterIndicator && !showVoipMute && !localIsPresenter && !showMeMuteAll &&
                !removeCurrentHost && !makePresenter && !showNoResponse) {
            return false;
        }

        return true;
    }
}
