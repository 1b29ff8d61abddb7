/*
 * Supplies the rows of a meeting participant list from BoardItem2 entries. sortParticipants orders
 * the entries with a static comparator, and findByUserId lets callers check for an entry before
 * adding it. newView2 builds each row and its holder once, and bindView2 fills the row from the
 * item's name, pinned state, join state, audio state and network quality. Team entries
 * (isPreviewable) get a reduced row with a group name and the team avatar.
 */
package com.belrazo.binder.livemeet;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.adapter.BaseObjectAdapter;
import com.belrazo.binder.board.BinderGroup;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardItem2;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.net.URI;
import java.util.Comparator;

public class ParticipantListAdapter extends BaseObjectAdapter<BoardItem2> {

    /**
     * Monitor taken only by findByUserId during its scan.
     */
    private Object lock3 = new Object();

    public ParticipantListAdapter(Context context) {
        super(context);
    }

    public void sortParticipants() {
        super.sort(comparator);
    }

    /**
     * Returns the first item whose getTimestamp() equals the id, or null when none does or the
     * list is empty. ParticipantListFragment uses it to avoid adding the same participant twice.
     */
    public BoardItem2 findByUserId(long userId) {
        synchronized (lock3) {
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
     * Holds the row's views. It is attached as the view tag in newView2 and read back in
     * bindView2.
     */
    private static class ListViewHolder {
        public MXAvatarImageView avatar;
        public TextView title;
        public TextView subtitle;
        public ImageView audioIndicator;
        public ImageView networkIndicator;
    }

    /**
     * Same tiers as the grid comparator, without the invite tile: own item first, then isHidden,
     * then isPinned, then display name.
     */
    private static Comparator<BoardItem2> comparator = new Comparator() {
        public int compareItems(BoardItem2 a, BoardItem2 b) {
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

            String a1 = a.getDisplayName();
            String b1 = b.getDisplayName();
            if ((a1 != null) && (b1 != null)) {
                return a1.compareTo(b1);
            } else {
                // Unlike the grid, a missing name sorts after a present one. A named a against a
                // null b gives -1, a null a against a named b gives 1, and two nulls compare
                // equal.
                return a1 != null ? -1 : (b1 != null ? 1 : 0);
            }
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareItems((BoardItem2) lhs, (BoardItem2) rhs);
        }

    };

    @Override
    protected void bindView2(View view, Context context, int position) {
        BoardItem2 item = super.getItem(position);
        ListViewHolder holder = (ListViewHolder) view.getTag();

        // Team rows show the group name, or Unknown when there is no group or its name is empty.
        // They use the team avatar and hide the subtitle and both indicators.
        if (item.isPreviewable()) {
            BinderGroup group = item.buildPreview();
            if (group != null) {
                String name = group.getGroupName();
                if (TextUtils.isEmpty(name)) {
                    holder.title.setText(R.string.Unknown);
                } else {
                    holder.title.setText(name);
                }
            } else {
                holder.title.setText(R.string.Unknown);
            }

            // set the pictureView icon.
            holder.avatar.setAvatarPictureResource(R.drawable.default_team_avatar);
            holder.subtitle.setVisibility(View.GONE);
            holder.audioIndicator.setVisibility(View.GONE);
            holder.networkIndicator.setVisibility(View.GONE);
        } else {
            // The avatar uses the path of the thumbnail URI, with initials from ContactItem passed
            // as well. A null URI gives a null path.
            URI avatarUri = item.getThumbUri();
            String path = avatarUri == null ? null : avatarUri.getPath();
            String initials = ContactItem.initialsOfPair(item);
            holder.avatar.setAvatarPicture(path, initials);

            String name = item.getDisplayName();
            if (TextUtils.isEmpty(name)) {
                holder.title.setText(R.string.Unknown);
            } else {
                holder.title.setText(name);
            }

            // Pinned rows get orange text and the presence mark on the avatar. Other rows are
            // reset to black text with no mark, so a recycled row does not keep the highlight.
            if (item.isPinned()) {
                holder.title.setTextColor(context.getResources().getColor(R.color.belrazo_orange));
                holder.subtitle.setTextColor(context.getResources().getColor(R.color.belrazo_orange));
                holder.avatar.showPresence(true);
            } else {
                holder.title.setTextColor(Color.BLACK);
                holder.subtitle.setTextColor(Color.BLACK);
                holder.avatar.showPresence(false);
            }

            BinderTypes.JoinState joinState = item.getState();
            // Both pending join states replace the subtitle with the state text and hide the audio
            // icon.
            if (joinState == BinderTypes.JoinState.WAIT_FOR_RESPONSE) {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(R.string.Waiting_to_join);
                holder.audioIndicator.setVisibility(View.GONE);
            } else if (joinState == BinderTypes.JoinState.NO_RESPONSE) {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(R.string.No_Response);
                holder.audioIndicator.setVisibility(View.GONE);
            } else {
                /* set the subtitle */
                if (item.isHidden() && item.isOwnItem()) {
                    holder.subtitle.setVisibility(View.VISIBLE);

                    String host = ApplicationDelegate.getString(R.string.Host);
                    String me = ApplicationDelegate.getString(R.string.Me);
                    String date = String.format("(%s, %s)", host, me);
                    holder.subtitle.setText(date);
                } else if (item.isHidden()) {
                    holder.subtitle.setVisibility(View.VISIBLE);
                    String host = ApplicationDelegate.getString(R.string.Host);
                    String date = String.format("(%s)", host);
                    holder.subtitle.setText(date);
                } else if (item.isOwnItem()) {
                    holder.subtitle.setVisibility(View.VISIBLE);
                    String str = ApplicationDelegate.getString(R.string.Me);
                    String date = String.format("(%s)", str);
                    holder.subtitle.setText(date);
                } else {
                    holder.subtitle.setVisibility(View.GONE);
                }

                /* set the audio icon */
                holder.audioIndicator.setVisibility(View.VISIBLE);

                boolean dialByPhone = false;
                // isJoined is checked before isLocked, the reverse of the grid, so an item with
                // both flags shows the mic icon. dialByPhone is set in either case.
                if (item.isJoined()) {
                    dialByPhone = true;
                    // Muted participant should have the mute icon.
                    if (item.isMuted()) {// Mic off
                        holder.audioIndicator.setImageResource(R.drawable.participant_audio_muted);
                    } else {
                        holder.audioIndicator.setImageResource(R.drawable.participant_audio_on);
                    }
                } else if (item.isLocked()) {
                    dialByPhone = true;
                    holder.audioIndicator.setImageResource(R.drawable.participant_phone_on);
                } else {
                    dialByPhone = false;
                    holder.audioIndicator.setImageResource(R.drawable.participant_audio_off);
                }

                // Set the network indicator
                boolean showNetworkInd = dialByPhone;
                // As in the grid, the network indicator is VISIBLE only for a joined or locked
                // item with Bad quality. Every other case gives GONE.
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
        ListViewHolder holder = new ListViewHolder();

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.row_participant_list, null);

        holder.avatar = (MXAvatarImageView) v.findViewById(R.id.iv_avatar);
        // The presenter indicator image is set once here, and bindView2 only toggles it through
        // showPresence.
        holder.avatar.setIndicatorImageResource(R.drawable.liveshare_presenter_indicator);
        holder.audioIndicator = (ImageView) v.findViewById(R.id.iv_indicator);
        holder.title = (TextView) v.findViewById(R.id.tv_title);
        holder.subtitle = (TextView) v.findViewById(R.id.tv_subtitle);
        holder.networkIndicator = (ImageView) v.findViewById(R.id.iv_network_indicator);

        v.setTag(holder);

        // Registers the row with this adapter. ParticipantListFragment.onDestroy releases these
        // rows through ViewRecycler.releaseViews.
        ViewRecycler.registerView(this, v);

        return v;
    }
}
