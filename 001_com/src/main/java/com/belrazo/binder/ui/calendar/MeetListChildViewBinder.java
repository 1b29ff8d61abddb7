/*
 * Renders one meet row of a sticky-header list from the UserBinder inside a MeetListChildItem.
 * bindView picks colors by meet state, builds the time texts, and chooses whether the action
 * button reads Join, Return or Start. It also shows or hides the recording marker, then calls
 * updateAvatars, which calls addAvatarView once per drawn member. One shared click listener is
 * attached to the row, the action button and both play controls. The views' tags tell those clicks
 * apart: the row carries the UserBinder itself, while the button and play controls carry Action
 * objects holding the meet and an actionId.
 */
package com.belrazo.binder.ui.calendar;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.DurationUtils;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.MeetListChildItem;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.util.List;

import tellh.com.stickyheaderview_rv.a.e;
import tellh.com.stickyheaderview_rv.a.f;

public class MeetListChildViewBinder extends f<MeetListChildItem,
        MeetListChildViewBinder.MeetListChildViewHolder> {

    /**
     * Adds no members; instances are used only as view tags so the shared click listener can read
     * the meet and actionId.
     */
    public static class Action extends com.belrazo.binder.ui.calendar.MeetListChildViewHolder.Action {
    }

    /**
     * Looks up every child view once per inflated row so that rebinding a recycled row needs no
     * further findViewById calls.
     */
    static class MeetListChildViewHolder extends f.a {
        public TextView startTimeView;
        public TextView endTimeView;
        public TextView topicView;
        public TextView hostView;
        public TextView membersCountView;

        public TextView playView;
        public ImageView playIconView;
        public FrameLayout avatarLayout;

        public Button actionButton;
        public View dividerView;
        public View itemView;

        public LinearLayout recordingLayout;

        public MeetListChildViewHolder(View rootView) {
            super(rootView);
            this.itemView = rootView;
            this.startTimeView = (TextView) rootView.findViewById(R.id.tv_start_time);
            this.endTimeView = (TextView) rootView.findViewById(R.id.tv_end_time);
            this.topicView = (TextView) rootView.findViewById(R.id.tv_meet_topic);
            this.hostView = (TextView) rootView.findViewById(R.id.tv_meet_host);
            this.membersCountView = (TextView) rootView.findViewById(R.id.tv_meet_members_count);
            this.playView = (TextView) rootView.findViewById(R.id.tv_play);
            this.playIconView = (ImageView) rootView.findViewById(R.id.iv_play);
            this.avatarLayout = (FrameLayout) rootView.findViewById(R.id.layout_avatar);
            this.recordingLayout = (LinearLayout) rootView.findViewById(R.id.layout_meet_recording);
            this.actionButton = (Button) rootView.findViewById(R.id.btn_action);
            this.dividerView = rootView.findViewById(R.id.view_divide_line);
        }
    }

    /**
     * Values stored in Action.actionId on the action button's tag, telling the click listener
     * whether the button starts, joins or returns to the meet.
     */
    public static final int ACTION_START = 0;
    public static final int ACTION_JOIN = 1;
    public static final int ACTION_RETURN = 2;

    /**
     * Most avatars drawn per row; any members beyond this are shown as a "+n" count instead.
     */
    public static final int MAX_SHOW_AVATAR_COUNT = 3;

    /**
     * Avatar edge length in dp; addAvatarView multiplies it by screen density to get pixels.
     */
    public final int AVATAR_SIZE = 25;
    /**
     * Belongs to the binder rather than a holder: updateAvatars resets it to zero for each row,
     * and addAvatarView uses it as both the child index and the margin multiplier, then increments
     * it.
     */
    private int avatarCount = 0;

    /**
     * The same listener instance serves the row, the action button and both play controls.
     */
    private final View.OnClickListener actionClickListener;

    private Context context;

    public MeetListChildViewBinder(Context context, View.OnClickListener actionButtonClickListener) {
        this.context = context;
        this.actionClickListener = actionButtonClickListener;
    }

    @Override
    public MeetListChildViewHolder provideViewHolder(View itemView) {
        return new MeetListChildViewHolder(itemView);
    }

    @Override
    public void bindView(e adapter, MeetListChildViewHolder holder,
                         int position, MeetListChildItem entity) {
        if (holder == null || entity == null) {
            return;
        }

        UserBinder meet = entity.getUserBinder();
        if (meet == null) {
            return;
        }

        // Scheduled times, which the ended-meet branch below replaces with the real start and end
        // times.
        long lStartTime = BinderUtil.getMeetStartTime(meet);
        long lEndTime = BinderUtil.getMeetEndTime(meet);

        // Running or upcoming meets get the normal colors and a branding-colored divider; all
        // other meets are greyed out.
        if (meet.isMeetStarted() || BinderUtil.isFutureMeet(meet)) {
            holder.startTimeView.setTextColor(context.getResources().getColor(
                    R.color.calendar_meet_normal_color));
            holder.endTimeView.setTextColor(context.getResources().getColor(
                    R.color.calendar_meet_normal_color));
            holder.topicView.setTextColor(context.getResources().getColor(
                    R.color.calendar_meet_normal_color));
            holder.hostView.setTextColor(context.getResources().getColor(
                    R.color.calendar_meet_host_color));
            holder.membersCountView.setTextColor(context.getResources().getColor(
                    R.color.mxCommon3));
            holder.dividerView.setBackgroundColor(
                    OrgBranding.getInstance().getBrandingColor());
        } else {
            holder.startTimeView.setTextColor(context.getResources().getColor(R.color
                    .calendar_meet_disable_color));
            holder.endTimeView.setTextColor(context.getResources().getColor(R.color
                    .calendar_meet_disable_color));
            holder.topicView.setTextColor(context.getResources().getColor(R.color
                    .calendar_meet_disable_color));
            holder.hostView.setTextColor(context.getResources().getColor(R.color
                    .calendar_meet_disable_color));
            holder.membersCountView.setTextColor(context.getResources().getColor(R.color
                    .calendar_meet_disable_color));
            holder.dividerView.setBackgroundColor(context.getResources().getColor(
                    R.color.calendar_meet_disable_color));
        }

        String endTime;
        // An ended meet that is neither running nor in the future shows its real duration instead
        // of an end clock time. Each timestamp is cut to whole seconds before subtracting: for a
        // start of 10500 ms and an end of 70900 ms, the duration is (70 - 10) * 1000 = 60000 ms,
        // not 60400.
        if ((!meet.isMeetStarted() && !BinderUtil.isFutureMeet(meet)) && meet.isMeetEnded()) {
            lStartTime = BinderUtil.getMeetRealStartTime(meet);
            lEndTime = BinderUtil.getMeetRealEndTime(meet);
            long duration = ((lEndTime / 1000) - (lStartTime / 1000)) * 1000;
            endTime = DurationUtils.format(context, duration);
        } else {
            // The leading "-" makes the row read as a range after the start time, e.g. "2:00 PM"
            // then "-3:00 PM".
            endTime = "-" + DateUtils.formatDateTime(
                    context, lEndTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR);
        }

        holder.topicView.setText(meet.getName());
        holder.hostView.setText(
                context.getResources().getString(R.string.Hosted_by, meet.getOwner().getName()));
        holder.startTimeView.setText(
                DateUtils.formatDateTime(context, lStartTime,
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR));

        holder.endTimeView.setText(endTime);

        // The row's tag is the UserBinder itself, unlike the Action objects tagged on the button
        // and the play controls.
        holder.itemView.setOnClickListener(actionClickListener);
        holder.itemView.setTag(meet);

        // reset Join button.
        holder.actionButton.setVisibility(View.GONE);
        // A recycled row may still have a visible button from an earlier meet. The button stays
        // hidden unless one of the branches below makes it visible.
        holder.actionButton.setOnClickListener(actionClickListener);

        holder.playIconView.setOnClickListener(actionClickListener);
        holder.playView.setOnClickListener(actionClickListener);

        // Both play controls share this single Action. Only its meet is set here; its actionId is
        // not assigned.
        Action command = new Action();
        command.meet = meet;
        holder.playIconView.setTag(command);
        holder.playView.setTag(command);
        holder.playView.setText(context.getString(R.string.Play).toUpperCase());
        // The join check comes before the start check, so if both are true the button offers Join
        // or Return, never Start. It says Return when LiveMeetManager reports the meet's session
        // as already running.
        if (BinderUtil.canJoinMeet(meet, false)) {
            holder.actionButton.setVisibility(View.VISIBLE);
            // Building a fresh Action keeps the button's tag separate from the play controls' tag,
            // so setting actionId below does not change what the play controls carry.
            command = new Action();
            command.meet = meet;
            holder.actionButton.setTag(command);
            if (LiveMeetManager.isMeetRunning(meet.getSessionKey())) {
                command.actionId = ACTION_RETURN;
                holder.actionButton.setText(R.string.RETURN);
            } else {
                command.actionId = ACTION_JOIN;
                holder.actionButton.setText(R.string.Join);
            }
        } else if (BinderUtil.canStartMeet(meet)) {
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setText(R.string.Start);
            command = new Action();
            command.actionId = ACTION_START;
            command.meet = meet;
            holder.actionButton.setTag(command);
        }

        BinderResource rec = meet.getMeetRecordResource();
        // The recording layout is shown only when the meet has a record resource. It is set both
        // ways so that a recycled row does not keep the previous meet's state.
        if (rec != null) {
            holder.recordingLayout.setVisibility(View.VISIBLE);
        } else {
            holder.recordingLayout.setVisibility(View.GONE);
        }

        updateAvatars(holder, meet);
    }

    /**
     * Takes the total from getMemberCount and caps it at MAX_SHOW_AVATAR_COUNT. It then draws the
     * first members of the inner binder's member list, up to the smaller of that cap and the list
     * size. With 5 members, the count view reads "+2" and three avatars are drawn. With 2 members,
     * the count view is hidden and two avatars are drawn.
     */
    private void updateAvatars(MeetListChildViewHolder holder, UserBinder meet) {
        avatarCount = 0;
        int count = meet.getMemberCount();
        if (count > MAX_SHOW_AVATAR_COUNT) {
            holder.membersCountView.setText("+" + (count - MAX_SHOW_AVATAR_COUNT));
            count = MAX_SHOW_AVATAR_COUNT;
            holder.membersCountView.setVisibility(View.VISIBLE);
        } else {
            holder.membersCountView.setVisibility(View.GONE);
        }

        // Old avatars are cleared before the empty-list return, so a recycled row never keeps the
        // previous meet's faces.
        holder.avatarLayout.removeAllViews();
        List<BinderMember> members = meet.getInnerBinder().getMembers();
        if (members == null || members.isEmpty()) {
            return;
        }
        for (int i = 0; i < count; i++) {
            // Skips indices past the end of the member list when it holds fewer entries than
            // getMemberCount reports.
            if (i < members.size()) {
                BinderMember member = members.get(i);
                addAvatarView(holder, member);
            }
        }
    }

    /**
     * Each avatar is a square of AVATAR_SIZE dp, offset left by 60% of that size per earlier
     * avatar, so the avatars overlap. At density 2 each avatar is 50 px and the left margins are
     * 0, 30 and 60 px.
     */
    private void addAvatarView(MeetListChildViewHolder holder, BinderMember member) {
        Context context = holder.avatarLayout.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        MXAvatarImageView imageView = new MXAvatarImageView(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                (int) (density * AVATAR_SIZE), (int) (density * AVATAR_SIZE));
        layoutParams.leftMargin = (int) (avatarCount * AVATAR_SIZE * density * 0.6);
        imageView.setLayoutParams(layoutParams);
        String avatar_path = null;
        if (null != member) {
            avatar_path = member.getPicture();
        }
        imageView.setBorderWidth(2);

        // Team and org members get the fixed team drawable; every other member gets the picture
        // path with their initials.
        if (member.isTeam() || member.isOrg()) {
            imageView.setAvatarPictureResource(R.drawable.mx_team_avatar);
        } else {
            imageView.setAvatarPicture(avatar_path, UserNameUtil.getInitials(member));
        }
        imageView.showPresence(false);
        // Adding at index avatarCount puts each avatar after the earlier ones, so the FrameLayout
        // draws it on top of them.
        holder.avatarLayout.addView(imageView, avatarCount++);
    }

    @Override
    public int getItemLayoutId(e adapter) {
        return R.layout.mx_meet_list_item;
    }
}
