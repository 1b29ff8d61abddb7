/*
 * Runs the form for scheduling a meeting: a topic cell, start and end date-time cells with
 * optional repeat and repeat-end rows, an agenda field, two switches for adding the meet to the
 * device calendar and auto recording, and an invitee list kept by InviteMembersHelper. onCreate
 * settles the start time, creates and initializes the presenter, and in existing-board mode
 * preloads invitees from the arguments. onViewCreated hands the view to the presenter, and
 * updateUI builds the cells and fills them from MeetInfo. Form values are copied into mMeetInfo on
 * pause and saved with Icepick so they survive recreation. The Schedule button checks the dates
 * and passes a new MeetInfo, the invitees and, for a board, its binder to the presenter;
 * addToCalendar writes a device calendar event once WRITE_CALENDAR is granted.
 */
package com.belrazo.binder.ui.calendar;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.IcalFactory;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.share.MXSchemeHandler;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.CalendarUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BizGroupMemberVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserContactVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.uitableview.listener.OnCellClickListener;
import com.belrazo.binder.ui.widget.uitableview.model.AccessoryType;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.ui.widget.uitableview.view.UIDateTimeTableCellView;
import com.belrazo.binder.ui.widget.uitableview.view.UIEditTableCellView;
import com.belrazo.binder.ui.widget.uitableview.view.UIHorizontalTextTableCellView;
import com.belrazo.binder.ui.widget.uitableview.view.UISwitchTableCellView;
import com.belrazo.util.Log;

import icepick.Icepick;
import icepick.State;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.time.DateUtils;
import org.parceler.Parcels;

/**
 * Acts as the view for ScheduleMeetPresenter, as the invite listener for InviteMembersHelper, and
 * as the click handler for the action bar buttons.
 */
public class ScheduleMeetFragment extends MXFragment implements View.OnClickListener, SimpleBarConfigurationFactory,
        InviteMembersHelper.InviteListener, ScheduleMeetView, OnCellClickListener, Observer {
    private static final String TAG = ScheduleMeetFragment.class.getSimpleName();

    //Schedule meet from none
    public static final int SCHEDULE_FROM_NONE = 0;
    //Schedule meet from existing board
    public static final int SCHEDULE_FROM_EXISTING_BOARD = 1;

    /**
     * Request codes for the repeat and repeat-end screens opened from the repeat rows;
     * onActivityResult matches on them, so they must differ.
     */
    public static final int REQUEST_CODE_REPEAT_OPTION = 1001;
    public static final int REQUEST_CODE_REPEAT_END_OPTION = 1002;

    /**
     * Argument keys read in onCreate, getInputTopic and getBinderFromArguments; the invitee keys
     * hold Parceler-wrapped lists.
     */
    public static final String ARG_SCHEDULE_TYPE = "schedule_type";
    public static final String ARG_INVITATION_FEATURE_ENABLED = "invitation_feature_enabled";
    public static final String ARG_INVITEES = "invitees";
    public static final String ARG_LOCAL_INVITEES = "local_invitees";
    public static final String ARG_GOOGLE_INVITEES = "google_invitees";
    public static final String ARG_INPUT_TOPIC = "input_topic";

    public static final String ARG_ORIGINAL_BINDER_ID = "original_binder_id";

    //Schedule time
    public static final String ARG_SCHEDULE_TIME = "schedule_time";

    /**
     * Created in onCreate in a mode that depends on scheduleType; onViewCreated gives it its root
     * view, so it must exist before the view is created.
     */
    protected InviteMembersHelper mInviteHelper;
    protected LinearLayout mMemberGroupContainer;
    protected TextView mInvitedTv;
    protected LinearLayout mTopContainer;
    protected LinearLayout mTopContainer2;
    protected LinearLayout mBottomContainer;
    private ScheduleMeetPresenter presenter;

    protected UIEditTableCellView topicCell;
    protected UIDateTimeTableCellView startTimeCell;
    protected UIDateTimeTableCellView endTimeCell;
    protected EditText etAgenda;
    protected UISwitchTableCellView mAddToCalendarCell;
    protected UISwitchTableCellView mAutoRecordingCell;
    /**
     * Read from the arguments in onCreate and stays 0 when there are none; only
     * SCHEDULE_FROM_EXISTING_BOARD changes how invitees are loaded and whether a binder goes to
     * the presenter.
     */
    private int scheduleType = 0;

    //Repeat
    protected UIHorizontalTextTableCellView mRepeatCell;
    //Repeat End
    protected UIHorizontalTextTableCellView mRepeatEndCell;
    /**
     * Reset to never/never in each onCreate. It is not an Icepick field, so after recreation the
     * repeat settings come back only from mMeetInfo's RRule through setRepeatOption. The repeat
     * screens replace it through onActivityResult.
     */
    protected RepeatEntity mRepeatEntity = null;

    //Invitees list
    protected List<ContactInfo<?>> initialInviteeList = new ArrayList<>();

    // the user first name used for building default topic
    private String userFirstName = "";

    /**
     * Opens the invite screen through the adaptive UI helper and passes an invite_type argument.
     */
    @Override
    public void clickOnInvite(View v) {
        Bundle args = new Bundle();
        args.putInt("invite_type", 7);
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.INVITE_ACTIVITY), args);
    }

    /**
     * Has an empty body, so a removal reported by the helper changes no state in this fragment.
     */
    @Override
    public void remove(final ContactInfo<?> contact) {

    }

    /**
     * Saved and restored by Icepick. It is null only on a first creation, and applyMeetInfo relies
     * on that to choose between building defaults and restoring the user's values.
     */
    @State
    MeetInfo mMeetInfo;
    /**
     * Keeps the meet passed to addToCalendar so the permission callback can run it again once
     * access is granted; onDestroy clears it.
     */
    private UserBinder binder;

    /**
     * Stores the start time only when it is positive. For zero or a negative value the fragment
     * has no arguments at all, so onCreate falls back to the current time and to
     * SCHEDULE_FROM_NONE.
     */
    public static ScheduleMeetFragment newInstance(final long scheduledStartTime) {
        ScheduleMeetFragment fragment = new ScheduleMeetFragment();
        if (scheduledStartTime > 0) {
            Bundle arguments = new Bundle();
            arguments.putLong(ARG_SCHEDULE_TIME, scheduledStartTime);
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the Icepick restore. Each new instance starts with no repeat until a saved
        // RRule or a repeat screen result replaces this value.
        mRepeatEntity = new RepeatEntity(RepeatEntity.FREQUENCY_TYPE_NEVER, RepeatEntity.END_TYPE_NEVER);
        if (super.getArguments() != null) {
            this.scheduleType = super.getArguments().getInt(ARG_SCHEDULE_TYPE);
        }

        long time = 0;
        if (getArguments() != null && getArguments().containsKey(ARG_SCHEDULE_TIME)) {
            time = getArguments().getLong(ARG_SCHEDULE_TIME);
        }
        long now = System.currentTimeMillis();
        // A missing or past time is moved to now. For example, a time one hour in the past becomes
        // the current time, so the start never opens in the past.
        if (time == 0 || time < now) {
            time = now;
        }

        presenter = new ScheduleMeetPresenterImpl();
        presenter.initialize(time);
        // Restores mMeetInfo after the presenter is set up. A non-null result makes applyMeetInfo
        // keep the saved form instead of the defaults.
        Icepick.restoreInstanceState(this, savedInstanceState);

        // The helper mode numbers are passed straight through; only the existing-board branch also
        // reads the invitee lists from the arguments.
        if (this.scheduleType != SCHEDULE_FROM_EXISTING_BOARD) {
            mInviteHelper = new InviteMembersHelper(getActivity(), 1, this);
        } else {
            mInviteHelper = new InviteMembersHelper(getActivity(), 3, true, this);
            // Each known VO type becomes a new entity that carries only its object id and item id,
            // wrapped in a ContactInfo. Elements of other types are skipped without notice.
            ArrayList<Object> invitees = (ArrayList<Object>) Parcels.unwrap(super.getArguments().getParcelable(ARG_INVITEES));
            if (invitees != null) {
                for (Object invitee : invitees) {
                    if (invitee instanceof UserContactVO) {
                        UserContact userContact = new UserContact();
                        userContact.setObjectId(((UserContactVO) invitee).getObjectId());
                        userContact.setId(((UserContactVO) invitee).getItemId());
                        initialInviteeList.add(new ContactInfo(userContact));
                    } else if (invitee instanceof BinderMemberVO) {
                        BinderMember binderMember = new BinderMember();
                        binderMember.setObjectId(((BinderMemberVO) invitee).getObjectId());
                        binderMember.setId(((BinderMemberVO) invitee).getItemId());
                        // Drops the member that is the current user unless it is a team, so the
                        // organizer does not appear in the invitee list.
                        if (binderMember.isTeam() || !binderMember.isMyself()) {// skip myself.
                            initialInviteeList.add(new ContactInfo(binderMember));
                        }
                    } else if (invitee instanceof UserTeamVO) {
                        UserTeam userTeam = new UserTeam();
                        userTeam.setObjectId(((UserTeamVO) invitee).getObjectId());
                        userTeam.setId(((UserTeamVO) invitee).getItemId());
                        initialInviteeList.add(new ContactInfo(userTeam));
                    } else if (invitee instanceof BizGroupMemberVO) {
                        BizGroupMember bizGroupMember = new BizGroupMember();
                        bizGroupMember.setObjectId(((BizGroupMemberVO) invitee).getObjectId());
                        bizGroupMember.setId(((BizGroupMemberVO) invitee).getItemId());
                        initialInviteeList.add(new ContactInfo(bizGroupMember));
                    }
                }
            }

            // Local contacts and then Google contacts are added after the board invitees, in the
            // order they were given.
            ArrayList<Object> localInvitees = (ArrayList<Object>) Parcels.unwrap(super.getArguments().getParcelable(ARG_LOCAL_INVITEES));
            if (localInvitees != null) {
                for (Object invitee : localInvitees) {
                    if (invitee instanceof LocalContact) {
                        LocalContact localContact = (LocalContact) invitee;
                        initialInviteeList.add(new ContactInfo(localContact));
                    }
                }
            }

            ArrayList<Object> googleInvitees = (ArrayList<Object>) Parcels.unwrap(super.getArguments().getParcelable(ARG_GOOGLE_INVITEES));
            if (googleInvitees != null) {
                for (Object invitee : googleInvitees) {
                    if (invitee instanceof GoogleContact) {
                        GoogleContact localContact = (GoogleContact) invitee;
                        initialInviteeList.add(new ContactInfo(localContact));
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //Save meet info
        saveMeetInfo();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //Save meet info
        Icepick.saveInstanceState(this, outState);
    }

    /**
     * Each field is copied only when its cell exists, so before updateUI builds the cells only the
     * RRule is written. The RRule is set only when an iCal factory is available.
     */
    private void saveMeetInfo() {
        if (mMeetInfo == null) {
            mMeetInfo = new MeetInfo();
        }
        if (startTimeCell != null) {
            mMeetInfo.setStartDate(startTimeCell.getDate());
        }
        if (endTimeCell != null) {
            mMeetInfo.setEndDate(endTimeCell.getDate());
        }
        if (topicCell != null) {
            mMeetInfo.setTopic(topicCell.getTitle());
        }
        if (etAgenda != null) {
            mMeetInfo.setAgenda(etAgenda.getText().toString());
        }
        if (mAddToCalendarCell != null) {
            mMeetInfo.setAddToCalendarEnabled(mAddToCalendarCell.isStateOn());
        }
        if (mAutoRecordingCell != null) {
            mMeetInfo.setAutoRecordingEnabled(mAutoRecordingCell.isStateOn());
        }
        IcalFactory icalFactory = ApplicationDelegate.getInstance().getIcalFactory();
        if (icalFactory != null && mRepeatEntity != null) {
            mMeetInfo.setRRule(icalFactory.getProvider().toRRule(mRepeatEntity));
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Returns null when there are no arguments or when the topic key is missing; getTopic then
     * builds a default.
     */
    private String getInputTopic() {
        if (super.getArguments() == null) {
            return null;
        }
        return super.getArguments().getString(ARG_INPUT_TOPIC, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mRootView is inherited from MXFragment.
        mRootView = inflater.inflate(R.layout.fragment_schedule_meet, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMemberGroupContainer = (LinearLayout) view.findViewById(R.id.layout_members);
        mInvitedTv = (TextView) view.findViewById(R.id.tv_invite);
        mTopContainer = (LinearLayout) view.findViewById(R.id.top);
        mTopContainer2 = (LinearLayout) view.findViewById(R.id.top2);
        mBottomContainer = (LinearLayout) view.findViewById(R.id.bottom);
        etAgenda = (EditText) view.findViewById(R.id.tv_agenda);
        // Needs the helper created in onCreate; the invitee rows are drawn into the members
        // container.
        mInviteHelper.setRootView(mMemberGroupContainer);
        if (presenter != null) {
            // The presenter gets the view here, and the form cells are built later, in updateUI.
            presenter.onViewCreate(this);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The cells exist only after updateUI, so the null checks cover a resume that comes before
        // the presenter has filled the form.
        if (startTimeCell != null) {
            startTimeCell.onResume();
        }
        if (endTimeCell != null) {
            endTimeCell.onResume();
        }

    }

    @Override
    public void onDestroyView() {
        // The presenter is detached before the base class tears the view down.
        if (presenter != null) {
            presenter.onViewDestroy();
        }
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cleanup runs once the fragment itself is destroyed. Clearing binder means a late
        // permission result has no meet to write.
        if (presenter != null) {
            presenter.cleanup();
        }
        binder = null;
    }

    /**
     * Adds one topic cell to the top container; count goes into the cell's IndexPath. Existing
     * views are not removed first.
     */
    protected void createGroup1(int count) {
        IndexPath ip = new IndexPath(0, 0, 0, 2, count);
        topicCell = new UIEditTableCellView(getActivity(), ip);
        topicCell.setHint(R.string.Meet_Topic);
        mTopContainer.addView(topicCell);
    }

    /**
     * Rebuilds the whole time group. Replacing the cells loses their values, so callers that
     * rebuild, such as refreshRepeatOption, set the times again. count is 3 with a repeat row and
     * 4 when the repeat-end row is added as well, even if the feature flag later hides those rows.
     */
    protected void createGroup2(boolean isRepeat, boolean isRepeatEnd) {
        //Remove old cells
        mTopContainer2.removeAllViews();

        //Re-create cells
        int count = 2 + (isRepeat ? 1 : 0) + (isRepeatEnd ? 1 : 0);
        int row = 0;
        IndexPath ip = new IndexPath(0, 2, row, 3, count);
        startTimeCell = new UIDateTimeTableCellView(getActivity(), ip);
        // A new start date moves the end to one hour after the start, calls the hook, limits the
        // end to no earlier than the start, and limits the start to now. For example, a start at
        // 10:00 gives an end at 11:00 and a minimum end of 10:00.
        startTimeCell.setOnDateSetListener(new UIDateTimeTableCellView.OnDateSetListener() {
            @Override
            public void onDateSet(final int selectedYear, final int selectedMonth, final int selectedDay) {
                //Default end time is 1 hour after start time
                Calendar cStart = Calendar.getInstance();
                cStart.setTime(startTimeCell.getDate());
                cStart.add(Calendar.HOUR_OF_DAY, 1);
                setScheduledEndTime(cStart.getTimeInMillis());

                //Start date changed hook
                onStartDateChanged();

                //Set the end time's min time.
                cStart.add(Calendar.HOUR_OF_DAY, -1);
                setMinEndTime(cStart.getTime());
                setMinStartTime(new Date());
            }
        });
        // A new start time moves the end to one hour later and makes the start the earliest end.
        // Unlike a date change, it does not call the hook or reset the minimum start.
        startTimeCell.setOnTimeSetListener(new UIDateTimeTableCellView.OnTimeSetListener() {
            @Override
            public void onTimeSet(final int hour, final int minute) {
                //Default end time is 1 hour after start time
                Calendar cStart = Calendar.getInstance();
                cStart.setTime(startTimeCell.getDate());
                cStart.add(Calendar.HOUR_OF_DAY, 1);
                setScheduledEndTime(cStart.getTimeInMillis());

                //Set the end time's min time.
                cStart.add(Calendar.HOUR_OF_DAY, -1);
                setMinEndTime(cStart.getTime());
            }
        });
        startTimeCell.setTitle(R.string.Starts);
        mTopContainer2.addView(startTimeCell);

        row++;
        ip = new IndexPath(0, 2, row, 3, count);
        endTimeCell = new UIDateTimeTableCellView(getActivity(), ip);
        endTimeCell.setOnDateSetListener(new UIDateTimeTableCellView.OnDateSetListener() {
            @Override
            public void onDateSet(final int selectedYear, final int selectedMonth, final int selectedDay) {

                Calendar cStart = Calendar.getInstance();
                cStart.setTime(startTimeCell.getDate());

                // When the chosen end falls before the start, the end is reset to one hour after
                // the start. For example, with a start at 14:00 and an end picked earlier, the end
                // becomes 15:00 and the minimum end becomes 14:00.
                if (endTimeCell.getDate().getTime() < startTimeCell.getDate().getTime()) {
                    //Default end time is 1 hour after start time
                    cStart.add(Calendar.HOUR_OF_DAY, 1);
                    setScheduledEndTime(cStart.getTimeInMillis());
                    //Set the end time's min time.
                    cStart.add(Calendar.HOUR_OF_DAY, -1);
                    setMinEndTime(cStart.getTime());
                } else {
                    if (DateUtils.isSameDay(endTimeCell.getDate(), endTimeCell.getDate())) {
                        setMinEndTime(cStart.getTime());
                    } else {
                        //Zero the start time
                        cStart.set(Calendar.HOUR_OF_DAY, 0);
                        cStart.set(Calendar.MINUTE, 0);
                        cStart.set(Calendar.MINUTE, 0);
                        setMinEndTime(cStart.getTime());
                    }
                }
            }
        });
        // End time changes need no extra work here; the minimum date-time set on this cell already
        // limits them.
        endTimeCell.setOnTimeSetListener(new UIDateTimeTableCellView.OnTimeSetListener() {
            @Override
            public void onTimeSet(final int hour, final int minute) {

            }
        });
        endTimeCell.setTitle(ApplicationDelegate.getString(R.string.Ends));
        mTopContainer2.addView(endTimeCell);

        // The repeat row is added only when requested and when the recurring-meet flag is on.
        // Otherwise mRepeatCell still holds whatever instance it had before.
        if (isRepeat && Flaggr.getInstance().isEnabled(R.bool.enable_recurring_meet)) {
            row++;
            ip = new IndexPath(0, 2, row, 3, count);
            mRepeatCell = new UIHorizontalTextTableCellView(getActivity(), ip);
            mRepeatCell.setTitle(getString(R.string.Repeat));
            mRepeatCell.setTitleTextColor(getResources().getColor(R.color.mxCommon9));
            mRepeatCell.setSubtitleTextColor(getResources().getColor(R.color.mxCommon3));
            mRepeatCell.setAccessory(AccessoryType.DISCLOSURE);
            mRepeatCell.setSubtitle(getString(R.string.Never));
            mRepeatCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Go to repeat option fragment.
                    Bundle args = new Bundle();
                    // Sends the current repeat settings; the result comes back in onActivityResult
                    // under REQUEST_CODE_REPEAT_OPTION.
                    args.putParcelable("RepeatEntity", Parcels.wrap(mRepeatEntity));
                    UIDevice.showAdaptiveUIForResult(getActivity(), ScheduleMeetFragment.this, REQUEST_CODE_REPEAT_OPTION,
                            Navigator.getActivity(Navigator.STACK_ACTIVITY), RepeatFragment.class.getName(), args);
                }
            });
            mTopContainer2.addView(mRepeatCell);
        }

        if (isRepeatEnd && Flaggr.getInstance().isEnabled(R.bool.enable_recurring_meet)) {
            row++;
            ip = new IndexPath(0, 2, row, 3, count);
            mRepeatEndCell = new UIHorizontalTextTableCellView(getActivity(), ip);
            mRepeatEndCell.setTitleTextColor(getResources().getColor(R.color.mxCommon9));
            mRepeatEndCell.setSubtitleTextColor(getResources().getColor(R.color.mxCommon3));
            mRepeatEndCell.setAccessory(AccessoryType.DISCLOSURE);
            mRepeatEndCell.setTitle(getString(R.string.End_Repeat));
            mRepeatEndCell.setSubtitle(getString(R.string.Never));
            mRepeatEndCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Go to repeat end option fragment.
                    Bundle args = new Bundle();
                    args.putParcelable("RepeatEntity", Parcels.wrap(mRepeatEntity));
                    // Also sends the current start time in milliseconds along with the repeat
                    // settings.
                    args.putLong("extra_schedule_meet_start_time", startTimeCell.getDate().getTime());
                    UIDevice.showAdaptiveUIForResult(getActivity(), ScheduleMeetFragment.this, REQUEST_CODE_REPEAT_END_OPTION,
                            Navigator.getActivity(Navigator.STACK_ACTIVITY), RepeatEndFragment.class.getName(), args);
                }
            });
            mTopContainer2.addView(mRepeatEndCell);
        }

    }

    /**
     * Empty hook, called only from the start-date listener after the end time has been moved.
     */
    protected void onStartDateChanged() {

    }

    /**
     * Builds the topic cell and then the time group with a repeat row but no repeat-end row;
     * refreshRepeatOption adds that row when a frequency is set.
     */
    public void createTopContainer() {
        createGroup1(1);
        createGroup2(true, false);
    }

    /**
     * The order matters: the cells must exist before invitees and MeetInfo are applied, because
     * every setter does nothing while its cell is null.
     */
    @Override
    public void updateUI(UserBinder binder, MeetInfo meetInfo, String userFirstName) {
        createTopContainer();
        createBottomContainer();
        refreshInvitees();
        applyMeetInfo(binder, meetInfo, userFirstName);
    }

    /**
     * The helper gets the invitees preloaded in onCreate; they stay empty outside existing-board
     * mode.
     */
    private void refreshInvitees() {
        mInviteHelper.setMemberList(initialInviteeList, true);
    }

    /**
     * On a first run it builds mMeetInfo from defaults: topic from the arguments or the binder,
     * times from the presenter, and add to calendar on. On a restored run it applies the saved
     * agenda and auto-record state. In both cases the topic, times, calendar switch and, when the
     * flag is on, the repeat settings come from mMeetInfo.
     */
    private void applyMeetInfo(UserBinder binder, MeetInfo meetInfo, String userFirstName) {
        if (mMeetInfo == null) {
            mMeetInfo = new MeetInfo();
            mMeetInfo.setTopic(getTopic(binder, userFirstName));
            mMeetInfo.setStartDate(meetInfo.getStartDate());
            mMeetInfo.setEndDate(meetInfo.getEndDate());
            mMeetInfo.setAddToCalendarEnabled(true);
        } else {
            setAgenda(mMeetInfo.getAgenda());
            setAutoRecordingState(mMeetInfo.isAutoRecordingEnabled());
        }

        setAddToCalendarState(mMeetInfo.isAddToCalendarEnabled());
        //Top group view
        setTopic(mMeetInfo.getTopic());
        setScheduledStartTime(mMeetInfo.getStartDate().getTime());
        setScheduledEndTime(mMeetInfo.getEndDate().getTime());
        //Repeat
        if (Flaggr.getInstance().isEnabled(R.bool.enable_recurring_meet)) {
            // Parses the stored RRule and may rebuild the time group, which is why the times above
            // are set again inside refreshRepeatOption.
            setRepeatOption(mMeetInfo);
        }
        this.userFirstName = userFirstName;
    }

    /**
     * Add to calendar starts on and auto record starts off; applyMeetInfo may then override both
     * switches.
     */
    public void createBottomContainer() {
        //Add to calendar
        IndexPath ip = new IndexPath(0, 1, 0, 2, 2);
        mAddToCalendarCell = new UISwitchTableCellView(getActivity(), ip);
        mAddToCalendarCell.setStateOn(true);
        mAddToCalendarCell.setTitle(R.string.Add_to_calendar);

        //Auto recording
        ip = new IndexPath(1, 1, 1, 2, 2);
        mAutoRecordingCell = new UISwitchTableCellView(getActivity(), ip);
        mAutoRecordingCell.setStateOn(false);
        mAutoRecordingCell.setTitle(R.string.Auto_Record_Meet);

        //Add cells
        mBottomContainer.addView(mAddToCalendarCell);
        mBottomContainer.addView(mAutoRecordingCell);
        mBottomContainer.setVisibility(View.VISIBLE);
    }

    /**
     * A non-empty topic from the arguments wins over the default built from the binder.
     */
    public String getTopic(UserBinder binder, String userFirstName) {
        String topic = getInputTopic();
        if (TextUtils.isEmpty(topic)) {
            topic = buildDefaultTopic(binder, userFirstName);
        }
        return topic;
    }

    /**
     * Uses the binder's name unless it is empty or the binder is a conversation; in those cases,
     * and for a null binder, it falls back to the formatted _Meet string with the first name. For
     * example, a non-conversation binder named Design gives the topic Design.
     */
    private String buildDefaultTopic(UserBinder binder, String userFirstName) {
        String topic = null;
        if (binder != null) {
            topic = binder.getName();
        }
        if (TextUtils.isEmpty(topic) || (binder != null && binder.isConversation())) {
            topic = ApplicationDelegate.getString(R.string._Meet, userFirstName);
        }
        return topic;
    }

    public void setTopic(final String text) {
        if (topicCell != null) {
            topicCell.setTitle(text);
        }
    }

    /**
     * Empty text is ignored, so restoring an empty agenda never clears what the field already
     * holds.
     */
    public void setAgenda(String text) {
        if (etAgenda != null && !TextUtils.isEmpty(text)) {
            etAgenda.setText(text);
        }
    }

    /**
     * Also resets the earliest start to now and the earliest end to the new start; the end time
     * itself is left unchanged.
     */
    public void setScheduledStartTime(long timeMs) {
        if (startTimeCell != null) {
            startTimeCell.setTimeInMillis(timeMs, true);
            setMinStartTime(new Date());
            setMinEndTime(new Date(timeMs));
        }
    }

    public void setMinStartTime(final Date dateTime) {
        if (startTimeCell != null) {
            startTimeCell.setMinDateTime(dateTime);
        }
    }

    public void setScheduledEndTime(long timeMs) {
        if (endTimeCell != null) {
            endTimeCell.setTimeInMillis(timeMs, true);
        }
    }

    public void setMinEndTime(final Date dateTime) {
        if (endTimeCell != null) {
            endTimeCell.setMinDateTime(dateTime);
        }
    }

    public void setAddToCalendarState(boolean stateOn) {
        if (mAddToCalendarCell != null) {
            mAddToCalendarCell.setStateOn(stateOn);
        }
    }

    public void setAutoRecordingState(boolean stateOn) {
        if (mAutoRecordingCell != null) {
            mAutoRecordingCell.setStateOn(stateOn);
        }
    }

    /**
     * Shows Cancel on the left and Schedule on the right; onClick tells them apart by their button
     * ids.
     */
    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {

        return new SimpleBarConfiguration() {
            @Override
            public void configure(final ActionBarView actionBar) {
                actionBar.setTitle(R.string.Meet);
                actionBar.showLeftButtonAsNormal(R.string.Cancel);
                actionBar.showRightButtonAsBold(R.string.Schedule);
            }
        };
    }

    @Override
    public void onClick(final View v) {
        final int viewId = v.getId();
        if (R.id.btn_left_text == viewId) {
            onCancel();
        } else if (R.id.btn_right_text == viewId) {
            scheduleMeet();
        }
    }

    protected void onCancel() {
        onClose();
    }

    @Override
    public void onClose() {
        AndroidUtils.hideSoftKeyboard(getActivity(), topicCell);
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    /**
     * Code 112 matches the request made in addToCalendar. A grant runs the calendar write again
     * for the stored meet. A denial, or an empty result when the request is cancelled, does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 112:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    addToCalendar(binder);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns without scheduling, and with only a log line, when the start is already past, the
     * end is before the start, or the repeat end date is before the start. For example, a start
     * one minute ago is rejected.
     */
    private void scheduleMeet() {
        //Hide the soft keyboard firstly.
        UIDevice.hideSoftKeyboard(getActivity());

        Date now = new Date();
        Date startDate = startTimeCell.getDate();
        Date endDate = endTimeCell.getDate();
        if (startDate.before(now)) {
            Log.w(TAG, "Schedule meet start date is before now.");
            return;
        } else if (endDate.before(startDate)) {
            Log.w(TAG, "Schedule meet end date is before start date.");
            return;
        } else if (mRepeatEntity != null && mRepeatEntity.getEndDate() != null && mRepeatEntity.getEndDate().before(startDate)) {
            Log.w(TAG, "Schedule meet end repeat date is before start date.");
            return;
        }

        if (presenter != null) {
            MeetInfo meet = new MeetInfo();
            String topic = topicCell.getTitle();
            // An empty topic falls back to getTopic with no binder, which gives the topic from the
            // arguments or else the formatted first-name string.
            if (TextUtils.isEmpty(topic)) {
                topic = getTopic(null, userFirstName);
            }
            meet.setTopic(topic);
            meet.setAgenda(etAgenda.getText().toString());
            meet.setStartDate(startDate);
            meet.setEndDate(endTimeCell.getDate());
            meet.setAddToCalendarEnabled(mAddToCalendarCell.isStateOn());

            // Stays null when there is no helper, and the presenter receives that null.
            List<ContactInfo<?>> addedAttendees = null;
            if (mInviteHelper != null) {
                addedAttendees = mInviteHelper.getInvitees();
            }
            meet.setAutoRecordingEnabled(mAutoRecordingCell.isStateOn());

            IcalFactory icalFactory = ApplicationDelegate.getInstance().getIcalFactory();
            if (icalFactory != null) {
                meet.setRRule(icalFactory.getProvider().toRRule(mRepeatEntity));
            }

            // Only existing-board mode passes a binder, unwrapped from the UserBinderVO argument.
            if (this.scheduleType == SCHEDULE_FROM_EXISTING_BOARD) {
                presenter.schedule(meet, addedAttendees, getBinderFromArguments());
            } else {
                presenter.schedule(meet, addedAttendees, null);
            }

        }
    }

    /**
     * Null or empty lists are ignored. inviteMembers runs only when the helper reports that it
     * accepted the items.
     */
    @Override
    public void notifyAttendeeItemsAdded(final List<ContactInfo<?>> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        if (mInviteHelper != null && mInviteHelper.addMemberList(items)) {
            inviteMembers(items);
        }
    }


    @Override
    public void notifyAttendeeItemsDeleted(final List<ContactInfo<?>> items) {
    }


    /**
     * Stores the meet before the permission check so onRequestPermissionsResult can call this
     * again with it.
     */
    @Override
    public void addToCalendar(final UserBinder meet) {
        if (meet == null) {
            Log.w(TAG, "addToCalendar(), <meet> cannot be null!");
            return;
        }

        binder = meet;
        // When this check returns true, it requests WRITE_CALENDAR with code 112 and stops; the
        // write happens in the permission callback.
        if (AndroidUtils.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
            Log.i(TAG, "Request <WRITE_CALENDAR> permission");
            super.requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR}, 112);
            return;
        }

        long startMillis = meet.getScheduledStartTime();
        long endMillis = meet.getScheduledEndTime();
        // The event location is a deep link made of the app scheme and the board id, so the
        // calendar entry points back to this board's meet list.
        String location = String.format("%s://?action=meetlist&boardid=%s", MXSchemeHandler.scheme, meet.getBinderId());
        CalendarUtils.updateEvent(ApplicationDelegate.getContext(), startMillis, endMillis, meet.getName(),
                meet.getAgenda(), location, meet.getRRule());
    }

    /**
     * Empty in this class; notifyAttendeeItemsAdded calls it with the newly accepted invitees.
     */
    public void inviteMembers(final List<ContactInfo<?>> items) {
    }

    /**
     * The Observer and cell-click callbacks have empty bodies here.
     */
    @Override
    public void update(Observable observable, Object o) {
    }


    @Override
    public void onCellClick(final View cell, final IndexPath indexPath) {
    }

    /**
     * Returns null without arguments. Otherwise it unwraps the UserBinderVO argument and turns it
     * into a UserBinder.
     */
    private UserBinder getBinderFromArguments() {
        if (getArguments() == null) {
            return null;
        }

        UserBinderVO binderVO = (UserBinderVO) Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        return binderVO.toUserBinder();
    }

    /**
     * Only RESULT_OK is handled, and each result replaces mRepeatEntity entirely. A frequency
     * result rebuilds the time group, while an end result only updates the repeat-end subtitle.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_REPEAT_OPTION) {
                mRepeatEntity = (RepeatEntity) Parcels.unwrap(data.getExtras().getParcelable("RepeatEntity"));
                refreshRepeatOption();
            } else if (requestCode == REQUEST_CODE_REPEAT_END_OPTION) {
                mRepeatEntity = (RepeatEntity) Parcels.unwrap(data.getExtras().getParcelable("RepeatEntity"));
                refreshRepeatEndSubtitle();
            }
        }
    }

    /**
     * Restores the repeat option from the saved meet info's recurrence rule.
     */
    protected void setRepeatOption(MeetInfo meetInfo) {
        // A null argument stops here, but the RRule is read from mMeetInfo, not from the argument.
        // Without an iCal factory the current mRepeatEntity is kept.
        if (meetInfo == null) {
            return;
        }
        IcalFactory icalFactory = ApplicationDelegate.getInstance().getIcalFactory();
        if (icalFactory != null) {
            mRepeatEntity = icalFactory.getProvider().fromRRule(mMeetInfo.getRRule());
        }
        refreshRepeatOption();
    }

    /**
     * A frequency other than never rebuilds the group with a repeat-end row, and never rebuilds it
     * without one. Because the cells are new, the times are set again from mMeetInfo, which only
     * saveMeetInfo and applyMeetInfo update. Frequencies other than daily, weekly or monthly leave
     * the Never subtitle set when the row was created.
     */
    private void refreshRepeatOption() {
        if (mRepeatEntity == null) {
            return;
        }
        if (mRepeatEntity.getFreqType() != RepeatEntity.FREQUENCY_TYPE_NEVER) {
            createGroup2(true, true);

            if (mMeetInfo != null) {
                setScheduledStartTime(mMeetInfo.getStartDate().getTime());
                setScheduledEndTime(mMeetInfo.getEndDate().getTime());
            }
            if (mRepeatEntity.getFreqType() == RepeatEntity.FREQUENCY_TYPE_DAILY) {
                mRepeatCell.setSubtitle(getString(R.string.Daily));
            } else if (mRepeatEntity.getFreqType() == RepeatEntity.FREQUENCY_TYPE_WEEKLY) {
                mRepeatCell.setSubtitle(getString(R.string.Weekly));
            } else if (mRepeatEntity.getFreqType() == RepeatEntity.FREQUENCY_TYPE_MONTHLY) {
                mRepeatCell.setSubtitle(getString(R.string.Monthly));
            }
        } else {
            createGroup2(true, false);

            if (mMeetInfo != null) {
                setScheduledStartTime(mMeetInfo.getStartDate().getTime());
                setScheduledEndTime(mMeetInfo.getEndDate().getTime());
            }

            if (mRepeatCell != null) {
                mRepeatCell.setSubtitle(getString(R.string.Never));
            }
        }

        //Update repeat description
        updateRepeatDescription(mRepeatEntity);

        //Refresh RepeatEnd subtitle
        refreshRepeatEndSubtitle();
    }

    /**
     * Does nothing when there is no repeat-end row. Otherwise it shows Never or the end date,
     * formatted for the device locale.
     */
    private void refreshRepeatEndSubtitle() {
        if (mRepeatEntity == null || mRepeatEndCell == null) {
            return;
        }

        if (mRepeatEntity.getEndType() == RepeatEntity.END_TYPE_NEVER) {
            mRepeatEndCell.setSubtitle(getString(R.string.Never));
        } else {
            // abbreviated month, date and year, plus abbreviated weekday
            int repeatEndFlag = 65556;
            repeatEndFlag |= 0x8002;
            mRepeatEndCell.setSubtitle(android.text.format.DateUtils.formatDateTime(getContext(),
                    mRepeatEntity.getEndDate().getTime(), repeatEndFlag));
        }
    }

    /**
     * A null or empty description from BinderUtil clears any description shown before.
     */
    private void updateRepeatDescription(RepeatEntity lastRepeatEntity) {
        if (mRepeatCell == null) {
            return;
        }
        String statement = BinderUtil.getRepeatMeetFrequencyDescription(lastRepeatEntity);
        if (!TextUtils.isEmpty(statement)) {
            mRepeatCell.setDescription(statement);
        } else {
            mRepeatCell.setDescription("");
        }
    }
}
