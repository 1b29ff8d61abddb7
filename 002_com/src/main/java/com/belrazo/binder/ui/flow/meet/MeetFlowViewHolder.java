/*
 * Binds one meeting (a UserBinder) into a flow detail card: title, created time, agenda, time
 * range with duration, recurrence text, meeting link, recording row, participant avatars and the
 * start/join, edit and delete buttons. onBindViewHolder lets the base class bind first, then
 * bindMeet fills the fixed fields from mBaseObject and finishes with button state. setCreatorName,
 * setMeetRecord and showParticipantItem are not called by bindMeet; their views change only when
 * they are invoked from outside. Button visibility depends on the base class's mCanWrite, and
 * updateViewsAfterRoleChange re-applies it. Clicks on buttons, recording icons and the share icon
 * go to OnMeetFlowListener, and other ids go to the base class.
 */
package com.belrazo.binder.ui.flow.meet;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.IcalFactory;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.BrandingBadgeTextView;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.flow.BaseFlowDetailsViewHolder;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.DurationUtils;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.widget.ExpandableTextView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.util.Log;

import java.util.List;

public class MeetFlowViewHolder extends BaseFlowDetailsViewHolder<UserBinder>
        implements View.OnClickListener {

    private static final String TAG = MeetFlowViewHolder.class.getSimpleName();

    /**
     * updateButtons stores one of these as the start button's tag, so the listener can read the
     * view passed to onStartMeetClick and tell start from join.
     */
    public static final int TYPE_START  = 1;
    public static final int TYPE_JOIN = 2;

    // UI define
    private TextView titleView;
    private TextView createdTimeView;
    private TextView creatorNameView;
    private RelativeLayout agendaLayout;
    private ExpandableTextView agendaView;
    private TextView dateView;
    private TextView repeatView;
    private TextView linkView;
    private ImageView shareLinkView;
    private LinearLayout recordLayout;
    private TextView recordInfoView;
    private ImageView playView;
    private ImageView recordMoreView;
    private Button editButton;
    private Button startButton;
    private Button deleteButton;
    private RelativeLayout avatarContainer;
    private LinearLayout attachmentContainer;

    /**
     * max show avatar count
     */
    public static final int MAX_SHOW_AVATAR_COUNT = 3;
    /**
     * Size in dp. initViews multiplies it by the display density to get pixels for both the avatar
     * square and the overlap offset.
     */
    public final int AVATAR_SIZE = 25;
    /**
     * Holds the index of the next child in avatarContainer and the multiplier for its right
     * margin. Each avatar rebuild resets it to zero.
     */
    private int avatarCount = 0;

    private OnMeetFlowListener listener;

    /**
     * updateButtons reads mCanWrite, so the buttons are evaluated again after the base class has
     * handled the role change.
     */
    @Override
    public void updateViewsAfterRoleChange(boolean isCanWrite) {
        super.updateViewsAfterRoleChange(isCanWrite);
        bindActionButtons();
    }

    private void bindActionButtons() {
        // bind action buttons
        updateButtons(mBaseObject);
    }

    /**
     * Looks up every view once. The three action buttons get this class as their click listener
     * here. The share, play and more icons get it only when they are bound. The meet listener may
     * be null, and every forward checks for that.
     */
    public MeetFlowViewHolder(final Context context, final View itemView,
                              final OnItemClickListener onItemClickListener, OnMeetFlowListener meetFlowListener) {
        super(context, itemView, onItemClickListener);

        titleView = (TextView) itemView.findViewById(R.id.tv_meet_title);
        createdTimeView = (TextView) itemView.findViewById(R.id.tv_date_time);
        creatorNameView = (TextView) itemView.findViewById(R.id.tv_actor_name);
        agendaLayout = (RelativeLayout) itemView.findViewById(R.id.layout_agenda_info);
        agendaView = (ExpandableTextView) itemView.findViewById(R.id.tv_meet_des);
        agendaLayout.setLongClickable(false);
        dateView = (TextView) itemView.findViewById(R.id.tv_meet_date);
        repeatView = (TextView) itemView.findViewById(R.id.tv_meet_repeat);

        linkView = (TextView) itemView.findViewById(R.id.tv_url_link);
        shareLinkView = (ImageView) itemView.findViewById(R.id.iv_share_link);

        recordLayout = (LinearLayout) itemView.findViewById(R.id.layout_record);
        recordInfoView = (TextView) itemView.findViewById(R.id.tv_record_info);
        playView = (ImageView) itemView.findViewById(R.id.iv_play);
        recordMoreView = (ImageView) itemView.findViewById(R.id.iv_record_more);

        editButton = (Button) itemView.findViewById(R.id.btn_edit_meet);
        editButton.setOnClickListener(this);
        startButton = (Button) itemView.findViewById(R.id.btn_start_meet);
        startButton.setOnClickListener(this);
        deleteButton = (Button) itemView.findViewById(R.id.btn_delete_meet);
        deleteButton.setOnClickListener(this);

        attachmentContainer = (LinearLayout) itemView.findViewById(R.id.layout_attachment_container);

        avatarContainer = (RelativeLayout) itemView.findViewById(R.id.layout_flow_avatar);

        listener = meetFlowListener;
    }

    @Override
    public void onBindViewHolder(int position) {
        super.onBindViewHolder(position);
        // Runs after the base binding so that mBaseObject holds the current item.
        bindMeet(mBaseObject);
    }

    @Override
    public void onItemClick(View view, int position) {

    }

    // show info
    private void bindMeet(UserBinder meet) {
        // A null meet returns before any view is touched, so a recycled card keeps whatever the
        // previous binding wrote.
        if (meet == null) {
            return;
        }

        setMeetName(meet);

        setCreatedTime(meet);

        setMeetAgenda(meet);

        setMeetTimes(meet);

        setMeetLink(meet);

        updateButtons(meet);

    }

    private void setMeetName(UserBinder meet) {
        Log.i(TAG, "setMeetName");
        if (titleView != null) {
            titleView.setText(meet.getName());
        }
    }

    private void setCreatedTime(UserBinder meet) {
        Log.i(TAG, "setCreatedTime");
        // An empty formatted string is shown as blank text.
        String strCreatedTime = DateFormatUtil.formatTime(meet.getCreatedTime());
        if (createdTimeView != null) {
            createdTimeView.setText(TextUtils.isEmpty(strCreatedTime) ? "" : strCreatedTime);
        }
    }

    /**
     * A null creator clears the name. Otherwise the full actor name is inserted into the by_whom
     * string resource.
     */
    public void setCreatorName(BinderMember creator) {
        Log.i(TAG, "setCreatorName");

        if (creator == null) {
            if (creatorNameView != null) {
                creatorNameView.setText("");
            }
        } else {
            if (creatorNameView != null) {
                String actorName = UserNameUtil.getActorFullName(creator);
                creatorNameView.setText(ApplicationDelegate.getString(R.string.by_whom, actorName));
            }
        }
    }

    private void setMeetAgenda(UserBinder meet) {
        Log.i(TAG, "setMeetAgenda");
        String agenda = meet.getAgenda();
        if (agendaView != null) {
            agendaView.setText(TextUtils.isEmpty(agenda) ? "" : agenda);
            // The whole agenda block is hidden when the agenda is null or empty, not just left
            // blank.
            agendaLayout.setVisibility(TextUtils.isEmpty(agenda) ? View.GONE : View.VISIBLE);
        }
    }

    private void setMeetTimes(UserBinder meet) {
        Log.i(TAG, "setMeetTimes");

        long lStartTime;
        long lEndTime;
        // Live and future meetings show their scheduled times. A meeting that has neither started
        // nor is still ahead shows its recorded real start and end.
        if (meet.isMeetStarted() || BinderUtil.isFutureMeet(meet)) {// live meet or future meet
            lStartTime = BinderUtil.getMeetStartTime(meet);
            lEndTime = BinderUtil.getMeetEndTime(meet);
        } else { // past meet
            lStartTime = BinderUtil.getMeetRealStartTime(meet);
            lEndTime = BinderUtil.getMeetRealEndTime(meet);
        }

        // Each endpoint is truncated to whole seconds before subtracting. For example, start 1500
        // ms and end 4200 ms give (4 - 1) * 1000 = 3000 ms rather than 2700.
        long duration = (lEndTime / 1000 - lStartTime / 1000) * 1000;
        String durationStr = DurationUtils.format(mContext, duration);

        if (dateView != null) {
            // Builds the schedule date, two spaces, the start time, " - ", the end time and the
            // duration in parentheses. Both times use DateUtils with the 12-hour flag.
            dateView.setText(DateFormatUtil.formatScheduleMeetDate(lStartTime)
                    + "  "
                    +
                    DateUtils.formatDateTime(mContext, lStartTime,
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR)
                    + " - "
                    + DateUtils
                    .formatDateTime(mContext, lEndTime,
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR)
                    + "(" + durationStr + ")"

            );
        }

        if (repeatView != null) {
            // Cleared first, so a recycled card shows no stale recurrence when the iCal factory is
            // missing or the RRULE yields no entity.
            repeatView.setText("");
        }
        IcalFactory factory = ApplicationDelegate.getInstance().getIcalFactory();
        // Without an iCal factory, the repeat text stays empty.
        if (factory == null) {
            return;
        }

        RepeatEntity repeatEntity = factory.getProvider()
                .fromRRule(meet.getRRule());
        // An RRULE that yields no repeat entity also leaves the repeat text empty.
        if (repeatEntity != null) {
            String repeat = BinderUtil.getRepeatMeetFrequencyDescriptionForFlow(repeatEntity);
            // When the recurrence has an end, a second line is appended with the end date. That
            // date shows the year, an abbreviated month and an abbreviated weekday.
            if (repeatEntity.getEndType() != RepeatEntity.END_TYPE_NEVER) {
                int dateFlag = DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
                dateFlag |= DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY;
                String strEndRepeat = mContext.getString(R.string.Flow_Msg_End_Repeat,
                        DateUtils.formatDateTime(mContext, repeatEntity.getEndDate().getTime(),
                                dateFlag));
                repeat = repeat + " \n" + strEndRepeat;
            }
            if (repeatView != null) {
                repeatView.setText(repeat);
            }
        }
    }

    private void setMeetLink(UserBinder meet) {
        Log.i(TAG, "setMeetLink");
        if (linkView != null) {
            linkView.setText(meet.getMeetUrl());
        }

        if (shareLinkView != null) {
            // The URL is kept as the icon's tag, so onShareLinkClick can read it from the view it
            // receives.
            shareLinkView.setTag(meet.getMeetUrl());
            shareLinkView.setOnClickListener(this);
        }
    }

    /**
     * When the binder has a recording resource, the row shows its name in the branding color along
     * with the play and more icons. Without one, both icons are hidden and the row stays visible
     * only when isAutoRecording is true. A null binder is treated as having no recording.
     */
    public void setMeetRecord(UserBinder binder, boolean isAutoRecording) {
        BinderResource rec = null;
        if(binder != null)
            rec = binder.getMeetRecordResource();
        if (rec != null) {
            recordInfoView.setText(rec.getName());
            recordInfoView.setTextColor(OrgBranding.getInstance().getBrandingColor());
            playView.setVisibility(View.VISIBLE);
            playView.setOnClickListener(this);
            recordMoreView.setVisibility(View.VISIBLE);
            recordMoreView.setOnClickListener(this);
            recordLayout.setVisibility(View.VISIBLE);
        } else {
            playView.setVisibility(View.GONE);
            recordMoreView.setVisibility(View.GONE);
            if (recordLayout != null) {
                if (isAutoRecording) {
                    recordLayout.setVisibility(View.VISIBLE);
                } else {
                    recordLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns early if any button view or the meet is missing. Join takes precedence over start. A
     * visible edit button suppresses delete, so delete can appear only when edit is not offered
     * and canDeleteMeet allows it.
     */
    private void updateButtons(UserBinder meet) {
        if (startButton == null || editButton == null || deleteButton == null || meet == null) {
            return;
        }

        //============ update buttons according meet status =======================
        boolean isStartShow = false;
        boolean isDeleteShow = true;
        if (mCanWrite) {
            // ========= show or hide start button  =========== //
            //can join meet.
            if (BinderUtil.canJoinMeet(meet, true)) {
                startButton.setVisibility(View.VISIBLE);
                startButton.setText(R.string.Join_Meet);
                startButton.setTag(TYPE_JOIN);
                isStartShow = true;
            } else if (BinderUtil.canStartMeet(meet)) {
                startButton.setVisibility(View.VISIBLE);
                startButton.setText(R.string.Start_Meet);
                startButton.setTag(TYPE_START);
                isStartShow = true;
            } else {
                startButton.setVisibility(View.GONE);
                isStartShow = false;
            }

            // ========= show or hide edit button  =========== //
            if (BinderUtil.canEditMeet(meet)) {
                editButton.setVisibility(View.VISIBLE);
                editButton.setEnabled(true);
                // Edit and delete are never shown together by this branch.
                isDeleteShow = false;
            } else {
                // owner keeps the edit button, disabled, while start/join is shown
                if (meet.isOwner() && isStartShow) {
                    // Only the enabled state is set here, so the edit button keeps whatever
                    // visibility it had before.
                    editButton.setEnabled(false);
                } else {
                    editButton.setVisibility(View.GONE);
                }
            }

            // ========= show or hide delete button  =========== //
            deleteButton.setVisibility((isDeleteShow && BinderUtil.canDeleteMeet(mBaseObject)) ? View.VISIBLE : View.GONE);
        } else {
            // Without write permission, all three actions are hidden regardless of meeting state.
            startButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null or empty list returns without clearing the avatar row or its click listener, so
     * earlier content stays. A tap anywhere on the row goes to onParticipantCellClick.
     */
    protected void showParticipantItem(final List<BinderMember> members) {
        if (members == null || members.isEmpty()) {
            return;
        }

        if (avatarContainer != null) {
            avatarContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onParticipantCellClick();
                    }
                }
            });
        }

        showAvatars(members);
    }


    private void showAvatars(final List<BinderMember> members) {
        if (members == null || members.isEmpty()) {
            return;
        }

        // The rebuild is posted to the container's queue, so it runs later on the UI thread and
        // reads the list as it is at that moment.
        avatarContainer.post(new Runnable() {
            @Override
            public void run() {
                // Resetting the counter and removing all children makes repeated calls replace the
                // row instead of appending to it.
                avatarCount = 0;
                avatarContainer.removeAllViews();
                int memberCount = members.size();
                int count = memberCount;
                // With 5 members, count becomes 3. A "+2" badge is added first at index 0, on the
                // far right, then three avatars follow at indexes 1 to 3. With 3 or fewer members
                // there is no badge and every member gets an avatar.
                if (memberCount > MAX_SHOW_AVATAR_COUNT) {
                    count = MAX_SHOW_AVATAR_COUNT;
                    BrandingBadgeTextView badge = new BrandingBadgeTextView(mContext);
                    badge.setText("+" + String.valueOf(memberCount - count));
                    badge.setBackgroundResource(R.drawable.badge_blue_bg);
                    badge.setGravity(Gravity.CENTER);

                    initViews(badge);
                }

                if (members != null && !members.isEmpty()) {
                    for (int index = 0; index < count; index++) {
                        if (index < members.size()) {
                            initViews(createAvatarView(members.get(index)));
                        }
                    }
                }
            }
        });

    }

    /**
     * Builds a 2-pixel-bordered avatar with presence hidden. Team and org members get the fixed
     * team drawable. Other members get their picture path, with initials for the image view to
     * use.
     */
    private View createAvatarView(BinderMember member) {
        MXAvatarImageView avatarImageView = new MXAvatarImageView(mContext);

        String avatar_path = null;
        if (member != null) {
            avatar_path = member.getPicture();
        }

        avatarImageView.setBorderWidth(2);
        if (member.isTeam() || member.isOrg()) {
            avatarImageView.setAvatarPictureResource(R.drawable.mx_team_avatar);
        } else {
            avatarImageView.setAvatarPicture(avatar_path, UserNameUtil.getInitials(member));
        }

        avatarImageView.showPresence(false);
        return avatarImageView;
    }

    /**
     * Adds a view to the avatar row, each one shifted further from the right edge.
     *
     * @param view - avatar or badge view
     */
    private void initViews(View view) {
        // The view is sized AVATAR_SIZE dp square and aligned right. Its right margin is
        // avatarCount times 80% of that size. At density 2 this gives 50 px views, and the third
        // view (avatarCount 2) gets a margin of 2 * 25 * 2 * 0.8 = 80 px, so each view covers 20%
        // of the one before it.
        Context context = avatarContainer.getContext();
        float ratio = context.getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int) (AVATAR_SIZE * ratio), (int) (AVATAR_SIZE * ratio));
        rlp.rightMargin = (int) (avatarCount * AVATAR_SIZE * ratio * 0.8);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        view.setLayoutParams(rlp);
        // Children are inserted in call order and the counter advances, so the next view is offset
        // one step further left.
        avatarContainer.addView(view, avatarCount++);
    }

    /**
     * Dispatches by view id to the matching listener callback and passes on the clicked view,
     * whose tag may carry the start type or the meeting URL. Ids not handled here fall through to
     * the base class.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_start_meet) {
            if (listener != null) {
                listener.onStartMeetClick(v);
            }
        } else if (id == R.id.btn_edit_meet) {
            if (listener != null) {
                listener.onEditMeetClick(v);
            }
        } else if (id == R.id.btn_delete_meet) {
            if (listener != null) {
                listener.onDeleteMeetClick(v);
            }
        } else if (id == R.id.iv_play) {
            if (listener != null) {
                listener.onPlayRecord(v);
            }
        } else if (id == R.id.iv_record_more) {
            if (listener != null) {
                listener.onMoreClick(v);
            }
            // After the listener is told, a long click is also fired on the whole card, even when
            // no listener is set.
            itemView.performLongClick();
        } else if (id == R.id.iv_share_link) {
            if (listener != null) {
                listener.onShareLinkClick(v);
            }
        } else {
            super.onClick(v);
        }
    }


    /**
     * Receives the card's actions. Every callback except onParticipantCellClick gets the clicked
     * view, so it can read the tags set during binding.
     */
    public interface OnMeetFlowListener {
        public void onParticipantCellClick();

        public void onStartMeetClick(View view);

        public void onEditMeetClick(View view);

        public void onDeleteMeetClick(View view);

        public void onPlayRecord(View view);

        public void onMoreClick(View view);

        public void onShareLinkClick(View view);
    }

}
