/*
 * Backs a grid of meeting participants, with a fixed invite tile added at construction. Callers
 * fill the list through the base adapter, call sortParticipants to order it, and look rows up with
 * findById or contains. newView builds each cell once, with a holder in its tag and a fixed
 * height. bindView then rewrites the holder's fields for the row's participant, because recycled
 * cells carry the previous row's state. shouldShowHighlight is a static check that reads the
 * meeting state from LiveMeetManager, not from the adapter.
 */
package com.belrazo.binder.livemeet;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.AppContext;
import com.belrazo.binder.R;
import com.belrazo.binder.ThemeConstants;
import com.belrazo.binder.adapter.BaseListAdapter;
import com.belrazo.binder.board.PageTypes.ParticipantStatus;
import com.belrazo.binder.board.Participant;
import com.belrazo.binder.board.Participant.SignalQuality;
import com.belrazo.binder.util.DeviceUtils;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;

import java.net.URI;
import java.util.Comparator;

public class ParticipantGridAdapter extends BaseListAdapter<Participant> {
    /**
     * Caches the child views of one cell, so bindView does not search the layout on every bind.
     */
    private static class GridViewHolder {
        public ImageView avatar;
        public ImageView indicator;
        public TextView title;
        public TextView subtitle;
        public ImageView audioState;
        public View networkIndicator;
        public View bottomBar;
        public TextView responseState;
    }

    // Invite item last, then me, host, presenter, and finally by name
    private static Comparator<Participant> sortComparator = new Comparator<Participant>() {
        @Override
        public int compare(Participant i1, Participant i2) {
            // The invite tile is matched by identity, so only the inviteItem instance sorts last.
            // The comparator reads inviteItem at compare time, so it sees the field even though
            // that field is initialised after this one.
            if ((i1 == inviteItem) && (i2 != inviteItem)) {
                return 1;
            } else if ((i1 != inviteItem) && (i2 == inviteItem)) {
                return -1;
            }

            // Each key gives -1 when only i1 has it and 1 when only i2 has it, and a tie moves on
            // to the next key. Example: a host that is not me, compared against me, gives 1, so me
            // comes first.
            if (i1.isMe() == true && i2.isMe() == false) {
                return -1;
            } else if (i1.isMe() == false && i2.isMe() == true) {
                return 1;
            }

            if (i1.isHost() == true && i2.isHost() == false) {
                return -1;
            } else if (i1.isHost() == false && i2.isHost() == true) {
                return 1;
            }

            if (i1.isPresenter() == true && i2.isPresenter() == false) {
                return -1;
            } else if (i1.isPresenter() == false && i2.isPresenter() == true) {
                return 1;
            }
            String key1 = i1.getName();
            String key2 = i2.getName();
            // A null name sorts after any non-null name. Otherwise String.compareTo orders by
            // character code, so "Zoe" sorts before "adam".
            if (key1 == null || key2 == null) {
                return key1 != null ? -1 : (key2 != null ? 1 : 0);
            }
            return key1.compareTo(key2);
        }
    };

    /**
     * Participant built with null and used as the marker for the invite tile; the grid compares
     * against this exact instance.
     */
    public static final Participant inviteItem = new Participant(null);

    /**
     * Taken only by the scan in findById.
     */
    private Object lock = new Object();

    public ParticipantGridAdapter(Context context) {
        super(context);
        // The invite tile is present from the start, before any participant is added.
        super.add(inviteItem);
    }

    public void sortParticipants() {
        // Reorders the backing list in place with sortComparator, which keeps the invite tile
        // last.
        super.sort(sortComparator);
    }

    public Participant findById(long id) {
        synchronized (lock) {
            Participant participant;
            Participant ret = null;
            int size = super.getCount();
            // Linear scan that returns the first participant whose id matches and skips null
            // entries; it returns null when nothing matches, including on an empty list.
            for (int index = 0; index < size; index++) {
                participant = super.getItem(index);
                if (participant != null) {
                    if (id == participant.getId()) {
                        ret = participant;
                        break;
                    }
                }
            }
            return ret;
        }
    }

    public boolean contains(Participant participant) {
        // indexOf returns -1 when the participant is absent.
        return (super.indexOf(participant) != -1);
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        final Participant item = super.getItem(position);
        GridViewHolder holder = (GridViewHolder) view.getTag();
        // The invite tile hides every status view and returns early. Other rows restore the bottom
        // bar colour in the else branch, because a recycled cell may have shown the invite tile.
        if (item == inviteItem) {
            holder.bottomBar.setBackgroundColor(Color.TRANSPARENT);
            holder.title.setText(R.string.Invite_Attendees);
            holder.subtitle.setVisibility(View.GONE);
            holder.audioState.setVisibility(View.GONE);
            holder.indicator.setVisibility(View.GONE);
            ImageLoader.loadResource(holder.avatar, R.drawable.liveshare_invite_attendee);
            holder.responseState.setVisibility(View.GONE);
            holder.networkIndicator.setVisibility(View.GONE);
            return;
        } else {
            holder.bottomBar.setBackgroundColor(AppContext.getColor(R.color.translucent_black));
        }
        String username = item.getName();
        if (TextUtils.isEmpty(username) == false) {
            // Host and me are tested together first, so a participant who is both gets "(Host,
            // Me)" instead of just one label.
            if (item.isHost() == true && item.isMe() == true) {
                holder.title.setText(username);
                holder.subtitle.setText(String.format("(%s, %s)", AppContext.getString(R.string.Host),
                        AppContext.getString(R.string.Me)));
                holder.subtitle.setVisibility(View.VISIBLE);
            } else if (item.isHost() == true) {
                holder.title.setText(username);
                holder.subtitle.setText(String.format("(%s)", AppContext.getString(R.string.Host)));
                holder.subtitle.setVisibility(View.VISIBLE);
            } else if (item.isMe() == true) {
                holder.title.setText(username);
                holder.subtitle.setText(String.format("(%s)", AppContext.getString(R.string.Me)));
                holder.subtitle.setVisibility(View.VISIBLE);
            } else {
                holder.title.setText(username);
                holder.subtitle.setVisibility(View.GONE);
            }
        } else {
            // A null or empty name shows the Unknown string in the title.
            holder.title.setText(R.string.Unknown);
        }

        ParticipantStatus status = item.getStatus();
        boolean AudioOrCall = false;
        // Waiting and no-response rows show the absent avatar and a response text instead of the
        // audio icon. AudioOrCall stays false for them, so the network indicator below is hidden.
        if (status == ParticipantStatus.WAIT_FOR_RESPONSE) {
            ImageLoader.loadResource(holder.avatar, R.drawable.liveshare_participant_absented);
            holder.audioState.setVisibility(View.INVISIBLE);
            holder.responseState.setVisibility(View.VISIBLE);
            holder.responseState.setText(R.string.Waiting_to_join);
        } else if (status == ParticipantStatus.NO_RESPONSE) {
            ImageLoader.loadResource(holder.avatar, R.drawable.liveshare_participant_absented);
            holder.audioState.setVisibility(View.INVISIBLE);
            holder.responseState.setVisibility(View.VISIBLE);
            holder.responseState.setText(R.string.No_Response);
        } else {
            URI uri = item.getAvatarUri();
            // A missing URI calls fetchAvatarUri, but its return value is not used, so this bind
            // passes a null url to loadAvatar.
            if (uri == null) {
                item.fetchAvatarUri();
            }

            String url = (uri == null ? null : uri.getPath());

            ImageLoader.loadAvatar(holder.avatar, url);

            holder.audioState.setVisibility(View.VISIBLE);
            // Phone is tested before audio, so a participant with both on shows the phone icon.
            if (item.isPhoneOn()) {
                AudioOrCall = true;
                holder.audioState.setImageResource(R.drawable.phone_state_on);
            } else if (item.isAudioOn()) {
                AudioOrCall = true;
                if (item.isAudioMuted()) {
                    holder.audioState.setImageResource(R.drawable.audio_state_muted);
                } else {
                    holder.audioState.setImageResource(R.drawable.audio_state_unmuted);
                }
            } else {
                holder.audioState.setImageResource(R.drawable.audio_state_none);
            }
            holder.responseState.setVisibility(View.GONE);
        }

        // Each branch sets both visibility and image, and the image is cleared with 0, so a
        // recycled cell does not keep an old presenter badge.
        if (item.isPresenter() == true) {
            holder.indicator.setVisibility(View.VISIBLE);
            holder.indicator.setImageResource(R.drawable.meet_presenter_indicator);
        } else {
            holder.indicator.setVisibility(View.INVISIBLE);
            holder.indicator.setImageResource(0);
        }

        // If participant has audio or phone on and has bad signal quality, then
        // show network indicator.
        boolean hideIndicator = !AudioOrCall || item.getSignalQuality() != SignalQuality.Bad;
        // Example: audio on with SignalQuality.Bad gives hideIndicator false, so the indicator is
        // VISIBLE. With audio and phone both off it is GONE whatever the quality.
        holder.networkIndicator.setVisibility(hideIndicator ? View.GONE : View.VISIBLE);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int type) {
        GridViewHolder holder = new GridViewHolder();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the view gets no layout params from the grid; applyRowLayout
        // sets them afterwards.
        View view = inflater.inflate(R.layout.row_participant_grid, null);
        holder.bottomBar = view.findViewById(R.id.bottom_bar);
        holder.avatar = (ImageView) view.findViewById(R.id.iv_avatar);
        holder.audioState = (ImageView) view.findViewById(R.id.iv_audio_state);
        holder.title = (TextView) view.findViewById(R.id.tv_username);
        holder.subtitle = (TextView) view.findViewById(R.id.tv_subtitle);
        holder.indicator = (ImageView) view.findViewById(R.id.iv_indicator);
        holder.networkIndicator = view.findViewById(R.id.iv_network_indicator);
        holder.responseState = (TextView) view.findViewById(R.id.tv_response_state);

        CalligraphyUtils.applyFontToTextView(context, holder.title, "fonts/ProximaNova-Reg.otf");

        CalligraphyUtils.applyFontToTextView(context, holder.subtitle, "fonts/ProximaNova-Reg.otf");

        CalligraphyUtils.applyFontToTextView(context, holder.responseState, "fonts/ProximaNova-Reg.otf");

        // bindView reads the holder back from this tag.
        view.setTag(holder);
        // Registers the cell against this adapter with ViewRecycler.
        ViewRecycler.addViewRef(this, view);

        applyRowLayout(context, view);

        return view;
    }

    private void applyRowLayout(Context context, View view) {
        float density = UiUtils.getDensity(context);

        int heightDp;
        // The height holds a pixel value: the second entry of a theme ratio times the screen
        // density, truncated to int. Tablets use the badge ratio and phones the avatar ratio.
        // Example: a ratio entry of 90 at density 2.0 gives 180 px.
        if (DeviceUtils.isTablet(context)) {
            // Tablet
            heightDp = (int) (ThemeConstants.badgeRatio[1] * density);
        } else {
            // Phone
            heightDp = (int) (ThemeConstants.avatarRatio[1] * density);
        }

        // The width fills the grid column; a cell of an AbsListView takes
        // AbsListView.LayoutParams.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                heightDp);
        view.setLayoutParams(params);
    }

    /**
     * Indicate high light
     */
    public static boolean shouldShowHighlight(Participant participant) {
        // A null participant is never highlighted.
        if (participant == null) {
            return false;
        }

        boolean other1 = false;
        boolean other1TalkToMe = false;
        boolean other1TalkToOther1 = false;
        boolean other1TalkToAll = false;
        boolean meTalkingToOther1 = false;
        boolean meNotTalkingToOther1 = false;
        boolean meAppliedLastPage = false;
        boolean isLiveSession = false;

        // The meeting counts as live when it was either started or joined.
        isLiveSession = LiveMeetManager.isSessionStarted() || LiveMeetManager.isSessionJoined();

        boolean isMe = participant.isMe();
        Participant organizer = LiveMeetManager.getOrganizer();
        // Set for me whenever the organizer exists and has audio on. Unlike the other flags, the
        // not-joined branch below does not clear it.
        boolean bMeTalkingToAll = (isMe && (organizer != null && organizer.isAudioOn()));

        // Inside a live session, a non-presenter is highlighted through other1. Any participant is
        // highlighted through other1TalkToAll while the organizer has audio on.
        if (isLiveSession) {
            if (!participant.isPresenter()) {
                other1 = true;
            }
            if (participant.isAudioOn() && !participant.isAudioMuted() && !isMe && organizer != null
                    && organizer.isAudioOn()) {
                other1TalkToOther1 = true;
            }
            if (organizer != null && organizer.isAudioOn()) {
                other1TalkToAll = true;
            }
        }

        // Whether or not a session is live, me gets one of these two flags whenever an organizer
        // exists, whatever the organizer's audio state.
        if (isMe && (organizer != null && organizer.isAudioOn())) {
            meTalkingToOther1 = true;
        }
        if (isMe && (organizer != null && !organizer.isAudioOn())) {
            meNotTalkingToOther1 = true;
        }

        // A participant who has not joined loses every flag except bMeTalkingToAll. It is then
        // highlighted through meAppliedLastPage only when its status is NO_RESPONSE.
        if (participant != null && !participant.isJoined()) {
            other1 = false;
            other1TalkToOther1 = false;
            other1TalkToAll = false;
            meTalkingToOther1 = false;
            meNotTalkingToOther1 = false;
            meAppliedLastPage = (participant.getStatus() == ParticipantStatus.NO_RESPONSE);
        }

        // Example: a joined non-presenter in a live session has other1 set and returns true. A
        // participant who has not joined, is not me and is waiting for a response has every flag
        // false and returns false.
        if (!other1 && !other1TalkToOther1 && !bMeTalkingToAll && !other1TalkToAll && !meTalkingToOther1
                && !meNotTalkingToOther1 && !meAppliedLastPage) {
            return false;
        }

        return true;
    }
}
