/*
 * Binds one meeting into a calendar list row. Past meetings are greyed out. The row shows the
 * start time and either the scheduled end time or the recorded duration. It sets up the
 * Start/Join/Return button and the play controls, and draws up to three overlapping member avatars
 * with a "+N" count for the rest. The constructor looks up all child views once. onBindViewHolder
 * runs on every bind and rewrites every piece of row state it touches, because recycled rows keep
 * whatever the previous meeting left. It finishes with loadAvatars, which calls addAvatar once per
 * shown member.
 */
package com.belrazo.binder.ui.calendar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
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

public class MeetListChildViewHolder extends RecyclerView.ViewHolder {
    public static final int MAX_SHOW_AVATAR_COUNT = 3;
    public static final int ACTION_START = 0;
    public static final int ACTION_JOIN = 1;
    public static final int ACTION_RETURN = 2;

    /**
     * Tag payload that lets the one shared click listener tell which meeting and which action a
     * click belongs to. The play icon and play text get an Action whose actionId stays at its
     * default 0, the same value as ACTION_START.
     */
    public static class Action {
        public int actionId;
        public UserBinder meet;
    }

    /**
     * Avatar edge length in dp; addAvatar multiplies it by screen density to get pixels.
     */
    public final int AVATAR_SIZE = 25;
    public Context mContext;
    public View mRootView;
    public TextView mStartTimeTv;
    public TextView mEndTimeTv;
    public TextView mMeetTopicTv;
    public TextView mMeetHostTv;
    public TextView mPlayTv;
    public TextView mMembersCountTv;
    public ImageView mPlayIv;
    public FrameLayout mAvatarLayout;
    public LinearLayout mRecordingLayout;
    public Button mActionBtn;
    public View mDivideView;
    /**
     * Shared by the row, the action button and both play views. The row's tag is the UserBinder
     * itself, while the other views carry an Action.
     */
    private final View.OnClickListener actionListener;
    /**
     * Position of the next avatar within mAvatarLayout. loadAvatars resets it to 0, and addAvatar
     * uses it for both the left margin and the child index.
     */
    private int avatarIndex = 0;

    public MeetListChildViewHolder(Context context, View rootView,
            View.OnClickListener actionButtonClickListener) {
        super(rootView);
        this.mContext = context;
        this.mRootView = rootView;
        this.actionListener = actionButtonClickListener;
        mStartTimeTv = (TextView) rootView.findViewById(R.id.tv_start_time);
        mEndTimeTv = (TextView) rootView.findViewById(R.id.tv_end_time);
        mMeetTopicTv = (TextView) rootView.findViewById(R.id.tv_meet_topic);
        mMeetHostTv = (TextView) rootView.findViewById(R.id.tv_meet_host);
        mMembersCountTv = (TextView) rootView.findViewById(R.id.tv_meet_members_count);
        mPlayTv = (TextView) rootView.findViewById(R.id.tv_play);
        mPlayIv = (ImageView) rootView.findViewById(R.id.iv_play);
        mAvatarLayout = (FrameLayout) rootView.findViewById(R.id.layout_avatar);
        mRecordingLayout = (LinearLayout) rootView.findViewById(R.id.layout_meet_recording);
        mActionBtn = (Button) rootView.findViewById(R.id.btn_action);
        mDivideView = rootView.findViewById(R.id.view_divide_line);
    }

    public void onBindViewHolder(Object item) {
        MeetListChildItem childItem = (MeetListChildItem) item;
        UserBinder meet = childItem.getUserBinder();
        // A null meeting hides the row instead of removing it, so the else branch must make a
        // recycled row visible again.
        if (meet == null) {
            mRootView.setVisibility(View.GONE);
            return;
        } else {
            mRootView.setVisibility(View.VISIBLE);
        }

        long startTime = BinderUtil.getMeetStartTime(meet);
        long endTime = BinderUtil.getMeetEndTime(meet);

        // UI show
        if (meet.isMeetStarted() || BinderUtil.isFutureMeet(meet)) {
            mStartTimeTv.setTextColor(mContext.getResources().getColor(
                    R.color.calendar_meet_normal_color));
            mEndTimeTv.setTextColor(mContext.getResources().getColor(
                    R.color.calendar_meet_normal_color));
            mMeetTopicTv.setTextColor(mContext.getResources().getColor(
                    R.color.calendar_meet_normal_color));
            mMeetHostTv.setTextColor(mContext.getResources().getColor(
                    R.color.calendar_meet_host_color));
            mMembersCountTv.setTextColor(mContext.getResources().getColor(R.color.mxCommon3));
            mDivideView.setBackgroundColor(OrgBranding.getInstance().getBrandingColor());
        } else {
            mStartTimeTv.setTextColor(mContext.getResources().getColor(
                    R.color.calendar_meet_disable_color));
            mEndTimeTv.setTextColor(mContext.getResources().getColor(
                    R.color.calendar_meet_disable_color));
            mMeetTopicTv.setTextColor(mContext.getResources().getColor(
                    R.color.calendar_meet_disable_color));
            mMeetHostTv.setTextColor(mContext.getResources().getColor(
                    R.color.calendar_meet_disable_color));
            mMembersCountTv.setTextColor(mContext.getResources().getColor(
                    R.color.calendar_meet_disable_color));
            mDivideView.setBackgroundColor(mContext.getResources().getColor(
                    R.color.calendar_meet_disable_color));
        }

        String recordingTime = null;
        long realStartTime = startTime;
        // For a past meeting that has ended, the start column shows the actual start and the end
        // column shows the recorded length. Both times are truncated to whole seconds before
        // subtracting: a real start of 10,000,900 ms and a real end of 10,061,100 ms give (10061 -
        // 10000) * 1000 = 61,000 ms. Every other case shows a dash followed by the scheduled end
        // time.
        if (!meet.isMeetStarted() && !BinderUtil.isFutureMeet(meet) && meet.isMeetEnded()) {
            realStartTime = BinderUtil.getMeetRealStartTime(meet);
            long realEndTime = BinderUtil.getMeetRealEndTime(meet);
            long duration = ((realEndTime / 1000) - (realStartTime / 1000)) * 1000;
            recordingTime = DurationUtils.format(mContext, duration);
        } else {
            recordingTime = "-"
                    + DateUtils.formatDateTime(mContext, endTime, DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_12HOUR);
        }
        mMeetTopicTv.setText(meet.getName());
        mMeetHostTv.setText(mContext.getResources().getString(R.string.Hosted_by,
                meet.getOwner().getName()));
        mStartTimeTv.setText(DateUtils.formatDateTime(mContext, realStartTime,
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR));
        mEndTimeTv.setText(recordingTime);
        // A click on the row reaches the shared listener with the UserBinder as the tag, set on
        // the next line.
        mRootView.setOnClickListener(actionListener);
        mRootView.setTag(meet);

        // Hidden by default so a recycled row does not keep a stale button; only the join or start
        // branch below shows it again.
        mActionBtn.setVisibility(View.GONE);

        mActionBtn.setOnClickListener(actionListener);
        mPlayIv.setOnClickListener(actionListener);
        mPlayTv.setOnClickListener(actionListener);
        Action command = new Action();
        command.meet = meet;
        mPlayIv.setTag(command);
        mPlayTv.setTag(command);
        mPlayTv.setText(mContext.getString(R.string.Play).toUpperCase());

        // Join is checked before start, so a meeting that allows both gets Join. If
        // LiveMeetManager reports this session as already running, the button becomes Return.
        if (BinderUtil.canJoinMeet(meet, false)) {
            mActionBtn.setVisibility(View.VISIBLE);
            Action joinCommand = new Action();
            joinCommand.meet = meet;
            mActionBtn.setTag(joinCommand);
            if (LiveMeetManager.isMeetRunning(meet.getSessionKey())) {
                joinCommand.actionId = ACTION_RETURN;
                mActionBtn.setText(R.string.RETURN);
            } else {
                joinCommand.actionId = ACTION_JOIN;
                mActionBtn.setText(R.string.Join);
            }
        } else if (BinderUtil.canStartMeet(meet)) {
            mActionBtn.setVisibility(View.VISIBLE);
            mActionBtn.setText(R.string.Start);
            Action startCommand = new Action();
            startCommand.actionId = ACTION_START;
            startCommand.meet = meet;
            mActionBtn.setTag(startCommand);
        }

        // Meet recording info
        BinderResource recordResource = meet.getMeetRecordResource();
        // The recording section is shown only when the meeting has a recording resource.
        if (recordResource != null) {
            mRecordingLayout.setVisibility(View.VISIBLE);
        } else {
            mRecordingLayout.setVisibility(View.GONE);
        }

        loadAvatars(meet);
    }

    /**
     * Caps the avatars at MAX_SHOW_AVATAR_COUNT. With 7 members, the count view shows "+4" and
     * three avatars are drawn. The cap comes from getMemberCount, but avatars come from the inner
     * binder's member list, so a shorter list yields fewer avatars.
     */
    private void loadAvatars(UserBinder binder) {
        avatarIndex = 0;
        int memberCount = binder.getMemberCount();
        if (memberCount > MAX_SHOW_AVATAR_COUNT) {
            mMembersCountTv.setText("+" + (memberCount - MAX_SHOW_AVATAR_COUNT));
            memberCount = MAX_SHOW_AVATAR_COUNT;
            mMembersCountTv.setVisibility(View.VISIBLE);
        } else {
            mMembersCountTv.setVisibility(View.GONE);
        }

        // Clears avatars left over from the previous bind before new ones are added.
        mAvatarLayout.removeAllViews();
        List<BinderMember> members = binder.getInnerBinder().getMembers();
        if (members == null || members.isEmpty()) {
            return;
        }
        for (int i = 0; i < memberCount; i++) {
            if (i < members.size()) {
                addAvatar(members.get(i));
            }
        }
    }

    private void addAvatar(BinderMember member) {
        Context context = mAvatarLayout.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        MXAvatarImageView avatar = new MXAvatarImageView(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (AVATAR_SIZE * density),
                (int) (AVATAR_SIZE * density));
        // avatars overlap, each shifted by 60% of the avatar size
        lp.leftMargin = (int) (avatarIndex * AVATAR_SIZE * density * 0.6);
        avatar.setLayoutParams(lp);
        String url = null;
        if (member != null) {
            url = member.getPicture();
        }
        avatar.setBorderWidth(2);
        // Team and org members get the fixed team drawable. Other members use their picture URL,
        // with their initials as a fallback.
        if (member.isTeam() || member.isOrg()) {
            avatar.setAvatarPictureResource(R.drawable.mx_team_avatar);
        } else {
            avatar.setAvatarPicture(url, UserNameUtil.getInitials(member));
        }
        avatar.showPresence(false);
        // Adds the avatar at the current index, then advances it; FrameLayout draws later children
        // on top, so each avatar overlaps the one before it.
        mAvatarLayout.addView(avatar, avatarIndex++);
    }
}
