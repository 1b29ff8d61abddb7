/*
 * Binds meets to list rows. Each row shows the title, host, start time and a state indicator, a
 * line with the duration and participant count, and at most one action button chosen from the
 * meet's state. The action button carries an ActionTag holding an action code and the meet, and
 * the reject button carries the meet itself. Both buttons use the click listener passed to the
 * constructor, which reads those tags. sort() orders the items by effective start time, where a
 * zero session start falls back to the scheduled start.
 */
package com.belrazo.binder.meet;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.adapter.FilterableArrayAdapter;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.DurationFormatter;

import java.util.ArrayList;
import java.util.Comparator;

public class MeetListAdapter extends FilterableArrayAdapter<BoardItem3> {

    /**
     * Shared by the action and reject buttons of every row.
     */
    private final View.OnClickListener clickListener;

    /**
     * Set as the action button's tag on every row that shows the button, so the listener can read
     * both the chosen action and its meet.
     */
    public static class ActionTag {
        /** 0: start, 1: join, 2: accept, 3: play, 4: return */
        public int action;
        public BoardItem3 meet;
    }

    /**
     * Created once per row view in newView(), so bindView() needs no view lookups.
     */
    private static class ViewHolder {
        public ImageView indicatorView;
        public TextView titleView;
        public TextView hostView;
        public TextView timeView;

        public TextView subtitleView;
        public Button actionButton;
        public ImageButton rejectButton;
    }

    public MeetListAdapter(Context context, View.OnClickListener clickListener) {
        super(context, new ArrayList<BoardItem3>());
        this.clickListener = clickListener;
    }

    /**
     * Orders the items by ascending effective start time through startTimeComparator.
     */
    public void sort() {
        super.sort(startTimeComparator);
    }

    private Comparator<BoardItem3> startTimeComparator = new Comparator<BoardItem3>() {

        @Override
        public int compare(BoardItem3 lhs, BoardItem3 rhs) {
            return this.compareByStartTime(lhs, rhs);
        }

        /**
         * Compares two BoardItem3 objects to determine their relative order, by
         * comparing the start times of the two meetings. Returns a negative integer,
         * zero, or a positive integer as the first argument is less than, equal to, or
         * greater than the second.
         *
         * @param lhs the first object to compare
         * @param rhs the second object to compare
         * @return a negative integer, zero, or a positive integer for the relative order
         *         of the objects
         */
        private int compareByStartTime(final BoardItem3 lhs, final BoardItem3 rhs) {

            // A zero start time counts as unset, and getScheduledStartTime() is used in its place.
            // For example, a start of 0 with getScheduledStartTime() of 1,000,000 sorts as 1,000,000.
            long lhsStartTime = lhs.getSessionStartTime();
            if (lhsStartTime == 0) {
                lhsStartTime = lhs.getScheduledStartTime();
            }

            long rhsStartTime = rhs.getSessionStartTime();
            if (rhsStartTime == 0) {
                rhsStartTime = rhs.getScheduledStartTime();
            }

            // Explicit comparison rather than subtracting the longs, so a large difference cannot
            // overflow an int result; for example, 1,000,000 against 4,600,000 returns -1.
            return lhsStartTime < rhsStartTime ? -1 : (lhsStartTime == rhsStartTime ? 0 : 1);
        }
    };

    /**
     * Fills a recycled row. The button visibility, background and text color are reset before a
     * branch is chosen, so a reused row does not keep the previous meet's button.
     */
    @Override
    protected void bindView(View view, Context context, int position) {
        ViewHolder holder = (ViewHolder) view.getTag();
        BoardItem3 meet = getItem(position);

        if (meet.isCurrentSessionStarted() || BinderDisplayUtils.isBeforeSessionEnd(meet)) {
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        holder.titleView.setText(meet.getBoardName());
        holder.hostView.setText(ApplicationDelegate.getFormattedString(R.string.Host_,
                hostName(meet.getOwner())));
        // Same zero fallback as the comparator, so the displayed times and the sort order agree.
        long startTime = meet.getSessionStartTime();
        if (startTime == 0) {
            startTime = meet.getScheduledStartTime();
        }
        holder.timeView.setText(DateUtils.formatDateTime(ApplicationDelegate.getContext(),
                startTime, DateUtils.FORMAT_SHOW_TIME));

        // Gray indicator and dark gray text by default; a started session, or one before its
        // session end, switches to the active indicator and orange text.
        int textColor = ApplicationDelegate.getColor2(R.color.belrazo_darkgray);
        holder.indicatorView.setImageResource(R.drawable.meetlist_indicator_gray);
        if (meet.isCurrentSessionStarted() || BinderDisplayUtils.isBeforeSessionEnd(meet)) {
            holder.indicatorView.setImageResource(R.drawable.meetlist_indicator);
            textColor = ApplicationDelegate.getColor2(R.color.orange2);
        }
        holder.titleView.setTextColor(textColor);
        holder.timeView.setTextColor(textColor);

        holder.subtitleView.setText(meetTimeText(meet));

        holder.actionButton.setVisibility(View.GONE);
        holder.rejectButton.setVisibility(View.GONE);
        holder.actionButton.setBackgroundResource(R.drawable.topiclist_approve_background);
        holder.actionButton.setTextColor(Color.WHITE);
        // The branches are checked in order: join or return, then start, then accept with reject,
        // then play when a recording exists. A meet that matches none of them shows no button.
        if (BinderDisplayUtils.canJoinSession(meet)) {
            // "Join" or "Return" button
            holder.actionButton.setVisibility(View.VISIBLE);

            final ActionTag actionTag = new ActionTag();
            actionTag.meet = meet;
            holder.actionButton.setTag(actionTag);
            // Return (4) replaces Join (1) when this session token belongs to the meet already
            // running in MeetManager.
            if (MeetManager.isCurrentMeet(meet.getSessionToken())) {
                actionTag.action = 4;
                holder.actionButton.setText(R.string.Return);
            } else {
                actionTag.action = 1;
                holder.actionButton.setText(R.string.Join);
            }
        } else if (BinderDisplayUtils.canStartSession(meet)) {
            // "Start" button
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setText(R.string.Start);

            final ActionTag actionTag = new ActionTag();
            actionTag.action = 0;
            actionTag.meet = meet;
            holder.actionButton.setTag(actionTag);
        } else if (BinderDisplayUtils.isPendingInvitation(meet)) {
            // "Accept" button
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setText(R.string.Accept);

            final ActionTag actionTag = new ActionTag();
            actionTag.action = 2;
            actionTag.meet = meet;
            holder.actionButton.setTag(actionTag);

            // Reject button
            holder.rejectButton.setVisibility(View.VISIBLE);
            holder.rejectButton.setTag(meet);
        } else {
            if (meet.getMeeting() != null) {
                // the meeting has a recording
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setText(R.string.Play);
                holder.actionButton.setBackgroundResource(R.drawable.play_button_gray);
                holder.actionButton.setTextColor(Color.BLACK);

                final ActionTag actionTag = new ActionTag();
                actionTag.action = 3;
                actionTag.meet = meet;
                holder.actionButton.setTag(actionTag);
            }
        }
    }

    /**
     * Never returns null: a missing host or an empty full name gives an empty string.
     */
    private String hostName(UserProfile host) {
        if (host == null) {
            return "";
        }
        String name = host.getFullName();
        return TextUtils.isEmpty(name) ? "" : name;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewHolderType) {
        View v = LayoutInflater.from(context).inflate(R.layout.row_meet_list, null);

        ViewHolder vh = new ViewHolder();
        vh.indicatorView = (ImageView) v.findViewById(R.id.iv_indicator);
        vh.titleView = (TextView) v.findViewById(R.id.text2);
        vh.hostView = (TextView) v.findViewById(R.id.text);
        vh.timeView = (TextView) v.findViewById(R.id.time);

        vh.subtitleView = (TextView) v.findViewById(R.id.tv_subtitle);
        vh.actionButton = (Button) v.findViewById(R.id.btn_action);
        // Both buttons get the shared listener once here; bindView() only changes their tags and
        // visibility.
        vh.actionButton.setOnClickListener(clickListener);
        vh.rejectButton = (ImageButton) v.findViewById(R.id.btn_reject);
        vh.rejectButton.setOnClickListener(clickListener);

        v.setTag(vh);
        return v;
    }

    /**
     * A started session shows Now; any other meet shows a formatted duration. For example, Now
     * with 3 members becomes Now, a spaced bullet, and the plural participants text for 3.
     */
    private String meetTimeText(BoardItem3 meet) {
        if (meet == null) {
            return "";
        }

        String timeText = "";
        if (meet.isCurrentSessionStarted()) {
            timeText = ApplicationDelegate.getString(R.string.Now);
        } else {
            long startTime = meet.getSessionStartTime();
            long endTime = meet.getSessionEndTime();
            // If either recorded time is zero or the session has ended, the duration is
            // getScheduledEndTime() minus getScheduledStartTime(). For example, 1,000,000 and
            // 4,600,000 give 3,600,000 ms.
            if (startTime == 0 || endTime == 0 || meet.isCurrentSessionEnded()) {
                // use scheduled time
                startTime = meet.getScheduledStartTime();
                endTime = meet.getScheduledEndTime();
            }
            timeText = DurationFormatter.format(endTime - startTime);
        }

        // The member count is the participant count. Zero or less adds no suffix, and
        // the singular string is used only for exactly 1.
        int participantCount = (int) meet.getMemberCount();
        if (participantCount > 1) {
            timeText = String.format("%s  \u2022  %s", timeText,
                    ApplicationDelegate.getFormattedString(R.string.Percent_Participants,
                    participantCount));
        } else if (participantCount == 1) {
            timeText = String.format("%s  \u2022  %s", timeText,
                    ApplicationDelegate.getFormattedString(R.string.Percent_Participant,
                    participantCount));
        }
        return timeText;
    }
}
