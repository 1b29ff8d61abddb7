/*
 * Backs a list of meeting participants, using the same sort keys as the grid adapter but no invite
 * row. newView inflates each row once, stores a holder in its tag and sets the avatar's presenter
 * badge image. bindView then rewrites name, colours, subtitle and indicators for the row's
 * participant; each branch resets the values the other branches set, because rows are recycled.
 * sortParticipants and findById work on the adapter's backing list.
 */
package com.belrazo.binder.livemeet;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.AppContext;
import com.belrazo.binder.R;
import com.belrazo.binder.adapter.BaseListAdapter;
import com.belrazo.binder.board.PageTypes.ParticipantStatus;
import com.belrazo.binder.board.Participant;
import com.belrazo.binder.board.Participant.SignalQuality;
import com.belrazo.binder.contacts.ContactHelper;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.MXMeetAvatarImageView;

import java.net.URI;
import java.util.Comparator;

public class ParticipantListAdapter extends BaseListAdapter<Participant> {
    /**
     * Cached child views of one row, read back from the view tag in bindView.
     */
    private static class ListViewHolder {
        public MXMeetAvatarImageView avatar;
        public ImageView indicator;
        public TextView title;
        public TextView subtitle;
        public ImageView networkIndicator;
    }

    // Me first, then host, presenter, and finally by name
    private static Comparator<Participant> sortComparator = new Comparator<Participant>() {
        @Override
        public int compare(Participant i1, Participant i2) {
            // Each key returns -1 when only i1 has it and 1 when only i2 has it, and on a tie the
            // next key decides. Example: two hosts who are not me fall through to presenter and
            // then to name.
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
            // A null name sorts after any non-null name. Otherwise the order is case-sensitive
            // String.compareTo.
            if (key1 == null || key2 == null) {
                return key1 != null ? -1 : (key2 != null ? 1 : 0);
            }
            return key1.compareTo(key2);
        }
    };

    /**
     * Taken only by findById.
     */
    private Object lock = new Object();

    public ParticipantListAdapter(Context context) {
        super(context);
    }

    public void sortParticipants() {
        // Sorts the backing list in place with sortComparator.
        super.sort(sortComparator);
    }

    public Participant findById(long id) {
        synchronized (lock) {
            Participant participant;
            Participant ret = null;
            int size = super.getCount();
            // Returns the first participant whose id matches and skips null entries; it returns
            // null when none matches or the list is empty.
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

    @Override
    protected void bindView(View view, Context context, int position) {
        Participant item = super.getItem(position);
        ListViewHolder holder = (ListViewHolder) view.getTag();
        // set avatar
        URI uri = item.fetchAvatarUri();
        // The avatar URI is fetched on every bind and its path is used. A null URI passes a null
        // url, and setAvatar also gets a placeholder built for the participant.
        String url = (uri == null ? null : uri.getPath());
        holder.avatar.setAvatar(url, ContactHelper.getAvatarPlaceholder(item));
        // set name
        String username = item.getName();
        if (TextUtils.isEmpty(username) == false) {
            holder.title.setText(username);
        } else {
            holder.title.setText(R.string.Unknown);
        }

        // Both text colours and the avatar badge are set in each branch, so a recycled presenter
        // row does not keep orange text.
        if (item.isPresenter() == true) {
            holder.title.setTextColor(context.getResources().getColor(R.color.belrazo_orange));
            holder.subtitle.setTextColor(context.getResources().getColor(R.color.belrazo_orange));
            holder.avatar.setIndicatorVisible(true);
        } else {
            holder.title.setTextColor(Color.BLACK);
            holder.subtitle.setTextColor(Color.BLACK);
            holder.avatar.setIndicatorVisible(false);
        }

        // set status
        ParticipantStatus status = item.getStatus();
        // Waiting and no-response rows replace the role subtitle with the response text and hide
        // the audio indicator.
        if (status == ParticipantStatus.WAIT_FOR_RESPONSE) {
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText(R.string.Waiting_to_join);
            holder.indicator.setVisibility(View.GONE);
            // Don't change the network indicator visibility
        } else if (status == ParticipantStatus.NO_RESPONSE) {
            // As in the waiting branch, the network indicator keeps the visibility the row already
            // had.
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText(R.string.No_Response);
            holder.indicator.setVisibility(View.GONE);
        } else {
            // Host and me are tested together first, giving "(Host, Me)" for a participant who is
            // both.
            if (item.isHost() == true && item.isMe() == true) {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(String.format("(%s, %s)", AppContext.getString(R.string.Host),
                        AppContext.getString(R.string.Me)));
            } else if (item.isHost() == true) {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(String.format("(%s)", AppContext.getString(R.string.Host)));
            } else if (item.isMe() == true) {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(String.format("(%s)", AppContext.getString(R.string.Me)));
            } else {
                holder.subtitle.setVisibility(View.GONE);
            }

            boolean AudioOrCall = false;
            holder.indicator.setVisibility(View.VISIBLE);
            // Audio is tested before phone, so a participant with both on shows the audio icon;
            // the grid adapter uses the reverse order.
            if (item.isAudioOn() == true) {
                AudioOrCall = true;
                if (item.isAudioMuted() == true) {
                    holder.indicator.setImageResource(R.drawable.participant_audio_muted);
                } else {
                    holder.indicator.setImageResource(R.drawable.participant_audio_on);
                }
            } else if (item.isPhoneOn()) {
                AudioOrCall = true;
                holder.indicator.setImageResource(R.drawable.participant_phone_on);
            } else {
                AudioOrCall = false;
                holder.indicator.setImageResource(R.drawable.participant_audio_off);
            }

            // If participant has audio or phone on and has bad signal quality, then
            // show network indicator.
            boolean hideIndicator = !AudioOrCall || item.getSignalQuality() != SignalQuality.Bad;
            // Example: phone on with SignalQuality.Bad shows the network indicator. With audio and
            // phone both off it is hidden whatever the quality.
            holder.networkIndicator.setVisibility(hideIndicator ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int type) {

        ListViewHolder holder = new ListViewHolder();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent; the row is tagged with its holder below.
        View view = inflater.inflate(R.layout.row_participant_list, null);

        holder.avatar = (MXMeetAvatarImageView) view.findViewById(R.id.iv_avatar);
        // The presenter badge image is set once per row here; bindView only switches its
        // visibility.
        holder.avatar.setIndicatorImageResource(R.drawable.liveshare_presenter_indicator);
        holder.indicator = (ImageView) view.findViewById(R.id.iv_indicator);
        holder.title = (TextView) view.findViewById(R.id.tv_title);
        holder.subtitle = (TextView) view.findViewById(R.id.tv_subtitle);
        holder.networkIndicator = (ImageView) view.findViewById(R.id.iv_network_indicator);

        CalligraphyUtils.applyFontToTextView(context, holder.title, "fonts/ProximaNova-Reg.otf");

        CalligraphyUtils.applyFontToTextView(context, holder.subtitle, "fonts/ProximaNova-Reg.otf");

        view.setTag(holder);
        // Registers the row against this adapter with ViewRecycler.
        ViewRecycler.addViewRef(this, view);

        return view;
    }

}
