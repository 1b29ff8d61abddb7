/*
 * Lets the user set up a new meeting (topic, agenda, start and end time, repeat rule,
 * add-to-calendar and auto-record switches, invitees) and passes it to a ScheduleMeetPresenter to
 * schedule. onCreate reads the arguments: it clamps the start time to now or later, reads the
 * schedule type, turns any passed invitees into ContactInfo entries, and builds the presenter and
 * an InviteMembersHelper. onViewCreated binds the views and then hands this view to the presenter,
 * whose updateUI fills the form from mMeetInfo. The date/time pickers and the repeat screens write
 * into mMeetInfo and mRepeatEntity as the user edits. The Schedule button reads the form back into
 * mMeetInfo, checks the dates and calls presenter.schedule. The ScheduleMeetView callbacks add the
 * resulting meet to the device calendar or show a success or error toast.
 */
package com.belrazo.binder.ui.calendar;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.belrazo.binder.ui.branding.widget.BrandingSwitch;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.share.MXSchemeHandler;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.CalendarUtils;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BizGroupMemberVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserContactVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import icepick.Icepick;
import icepick.State;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.parceler.Parcels;

/**
 * Displays a single schedule meet edit UI.
 */
public class ScheduleMeetFragment extends MXFragment
        implements View.OnClickListener,
        SimpleBarConfigurationFactory,
        InviteMembersHelper.ClickEventListener,
        ScheduleMeetView {

    private static final String logTag = ScheduleMeetFragment.class.getSimpleName();

    /**
     * Schedule types read from ARG_SCHEDULE_TYPE. Only SCHEDULE_FROM_EXISTING_BOARD changes
     * behaviour: it selects the invite helper mode, loads the initial invitees from the arguments,
     * and passes the board from the arguments to presenter.schedule.
     */
    public static final int SCHEDULE_FROM_NONE = 0;
    public static final int SCHEDULE_FROM_EXISTING_BOARD = 1;

    /**
     * Request codes that onActivityResult uses to tell the repeat-frequency result apart from the
     * repeat-end result.
     */
    public static final int REQUEST_CODE_REPEAT_OPTION = 1001;
    public static final int REQUEST_CODE_REPEAT_END_OPTION = 1002;

    /**
     * Read with getInt in onCreate. When the key is missing the value is 0, which is
     * SCHEDULE_FROM_NONE.
     */
    public static final String ARG_SCHEDULE_TYPE = "schedule_type";
    public static final String ARG_INVITATION_FEATURE_ENABLED = "invitation_feature_enabled";
    /**
     * The three invitee keys hold Parceler-wrapped lists. They are only read when the schedule
     * type is SCHEDULE_FROM_EXISTING_BOARD.
     */
    public static final String ARG_INVITEES = "invitees";
    public static final String ARG_LOCAL_INVITEES = "local_invitees";
    public static final String ARG_GOOGLE_INVITEES = "google_invitees";
    /**
     * getTopic uses this only when the title field is left blank at submit time.
     */
    public static final String ARG_INPUT_TOPIC = "input_topic"; // Topic for the scheduled meet
    public static final String ARG_ORIGINAL_BINDER_ID = "original_binder_id";
    /**
     * Start time in epoch milliseconds. newInstance stores it only when it is positive.
     */
    public static final String ARG_SCHEDULE_TIME = "schedule_time"; // schedule time

    /**
     * Created in onCreate. It is told about the view in onViewCreated, and released in
     * onDestroyView and onDestroy.
     */
    private ScheduleMeetPresenter presenter;
    private int scheduleType = SCHEDULE_FROM_NONE;

    /**
     * Reference {@link View} that represents the invitee list.
     */
    protected LinearLayout mMemberGroupContainer;
    /**
     * Built in onCreate, before any view exists. Its root view is attached later in onViewCreated.
     */
    protected InviteMembersHelper mInviteHelper;
    /**
     * Working repeat rule for the form. It starts as never/never and is replaced from mMeetInfo's
     * RRule in setRepeatOption and by the results of the repeat screens. At submit it is converted
     * back to an RRule.
     */
    protected RepeatEntity mRepeatEntity = null;
    /**
     * Filled once in onCreate from the arguments. It is pushed into the invite helper on every
     * updateUI.
     */
    protected List<ContactInfo<?>> initialInviteeList = new ArrayList<>();

    /**
     * Cached from updateUI so the default topic can be built at submit time.
     */
    private String userFirstName = "";

    /**
     * Saved and restored by Icepick, so edits survive recreation. It stays null until the first
     * updateUI, unless a saved copy was restored.
     */
    @State
    MeetInfo mMeetInfo;
    private EditText meetTitleEdit;
    private EditText meetAgendaEdit;
    private RelativeLayout startTimeLayout;
    private TextView startTimeText;
    private RelativeLayout endTimeLayout;
    private TextView endTimeText;
    private RelativeLayout repeatLayout;
    private TextView repeatText;
    private RelativeLayout endRepeatLayout;
    private TextView endRepeatText;
    private BrandingSwitch addToCalendarSwitch;
    private BrandingSwitch autoRecordSwitch;

    /**
     * Holds the meet while the calendar permission request is pending, so
     * onRequestPermissionsResult can retry with it.
     */
    private UserBinder pendingBinder;

    public static ScheduleMeetFragment newInstance(long scheduledStartTime) {
        ScheduleMeetFragment fragment = new ScheduleMeetFragment();

        // For a zero or negative time no arguments bundle is set at all. onCreate then falls back
        // to the current time and SCHEDULE_FROM_NONE.
        if (scheduledStartTime > 0) {
            Bundle args = new Bundle();
            args.putLong(ARG_SCHEDULE_TIME, scheduledStartTime);
            fragment.setArguments(args);
        }

        return fragment;
    }

    /*****************************
     * Member Functions
     ******************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset to a non-repeating rule before anything else. Without the recurring-meet flag it
        // stays this way.
        mRepeatEntity = new RepeatEntity(RepeatEntity.FREQUENCY_TYPE_NEVER, RepeatEntity.END_TYPE_NEVER);

        if (super.getArguments() != null) {
            scheduleType = super.getArguments().getInt(ARG_SCHEDULE_TYPE);
        }

        long time = 0;
        if (getArguments() != null && getArguments().containsKey(ARG_SCHEDULE_TIME)) {
            time = getArguments().getLong(ARG_SCHEDULE_TIME);
        }
        long now = System.currentTimeMillis();
        // A missing or past time becomes the current time, because submitSchedule rejects a start
        // before now. For example, an argument one hour in the past is replaced by now.
        if (time == 0 || time < now) {
            time = now;
        }

        presenter = new ScheduleMeetPresenterImpl();
        presenter.initialize(time);

        // Restores mMeetInfo after the presenter is built. If a saved copy exists, updateUiState
        // keeps it and ignores the presenter's start and end dates.
        Icepick.restoreInstanceState(this, savedInstanceState);

        // the invite target differs when scheduling from an existing board
        if (scheduleType != SCHEDULE_FROM_EXISTING_BOARD) {
            // The helper is created in a different mode depending on the schedule type. The last
            // argument registers this fragment for the helper's click callbacks.
            mInviteHelper = new InviteMembersHelper(getActivity(), 1,
                    true, this);
        } else {
            mInviteHelper = new InviteMembersHelper(getActivity(), 3,
                    true, this);

            // Arguments cannot be null here, because the schedule type could only have been read
            // as SCHEDULE_FROM_EXISTING_BOARD from them.
            ArrayList<Object> invitees = (ArrayList<Object>) Parcels.unwrap(super.getArguments().getParcelable(ARG_INVITEES));
            if (invitees != null) {
                // Each value object is rebuilt as an entity with only its object id and item id
                // copied. Element types not listed here are skipped.
                for (Object invitee : invitees) {
                    if (invitee instanceof UserContactVO) {
                        UserContact userContact = new UserContact();
                        userContact.setObjectId(((UserContactVO) invitee).getObjectId());
                        userContact.setId(((UserContactVO) invitee).getItemId());
                        initialInviteeList.add(new ContactInfo<>(userContact));
                    } else if (invitee instanceof BinderMemberVO) {
                        BinderMember binderMember = new BinderMember();
                        binderMember.setObjectId(((BinderMemberVO) invitee).getObjectId());
                        binderMember.setId(((BinderMemberVO) invitee).getItemId());
                        // A board member is kept if it is a team, or if it is not the current
                        // user. The user's own member entry is therefore never in the initial
                        // list.
                        if (binderMember.isTeam() || !binderMember.isMyself()) {
                            initialInviteeList.add(new ContactInfo<>(binderMember));
                        }
                    } else if (invitee instanceof UserTeamVO) {
                        UserTeam userTeam = new UserTeam();
                        userTeam.setObjectId(((UserTeamVO) invitee).getObjectId());
                        userTeam.setId(((UserTeamVO) invitee).getItemId());
                        initialInviteeList.add(new ContactInfo<>(userTeam));
                    } else if (invitee instanceof BizGroupMemberVO) {
                        BizGroupMember bizGroupMember = new BizGroupMember();
                        bizGroupMember.setObjectId(((BizGroupMemberVO) invitee).getObjectId());
                        bizGroupMember.setId(((BizGroupMemberVO) invitee).getItemId());
                        initialInviteeList.add(new ContactInfo<>(bizGroupMember));
                    }
                }
            }

            // Local contacts and then Google contacts are appended after the board entries, so the
            // initial list keeps that order.
            ArrayList<Object> localInvitees = (ArrayList<Object>) Parcels.unwrap(super.getArguments().getParcelable(ARG_LOCAL_INVITEES));
            if (localInvitees != null) {
                for (Object invitee : localInvitees) {
                    if (invitee instanceof LocalContact) {
                        LocalContact localContact = (LocalContact) invitee;
                        initialInviteeList.add(new ContactInfo<>(localContact));
                    }
                }
            }

            ArrayList<Object> googleInvitees = (ArrayList<Object>) Parcels.unwrap(super.getArguments().getParcelable(ARG_GOOGLE_INVITEES));
            if (googleInvitees != null) {
                for (Object invitee : googleInvitees) {
                    if (invitee instanceof GoogleContact) {
                        GoogleContact localContact = (GoogleContact) invitee;
                        initialInviteeList.add(new ContactInfo<>(localContact));
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        onPauseCleanup();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the @State field mMeetInfo into the bundle for Icepick to restore in onCreate.
        Icepick.saveInstanceState(this, outState);
    }

    private void onPauseCleanup() {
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
     * Returns null when there are no arguments or the key is absent.
     */
    private String getInputTopic() {
        if (super.getArguments() == null) {
            return null;
        }
        return super.getArguments().getString(ARG_INPUT_TOPIC, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_meet_flow_edit, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the layout's agenda label. The agenda hint is set on the edit field instead.
        view.findViewById(R.id.tv_agenda).setVisibility(View.GONE);
        meetTitleEdit = (EditText) view.findViewById(R.id.et_meet_title);
        meetAgendaEdit = (EditText) view.findViewById(R.id.et_meet_agenda);
        meetAgendaEdit.setHint(getString(R.string.Agenda));

        startTimeLayout = (RelativeLayout) view.findViewById(R.id.layout_start_time);
        startTimeLayout.setOnClickListener(this);
        startTimeText = (TextView) view.findViewById(R.id.tv_start_time);
        endTimeLayout = (RelativeLayout) view.findViewById(R.id.layout_end_time);
        endTimeLayout.setOnClickListener(this);
        endTimeText = (TextView) view.findViewById(R.id.tv_end_time);

        // Repeat
        repeatLayout = (RelativeLayout) view.findViewById(R.id.layout_repeat);
        repeatLayout.setOnClickListener(this);
        repeatText = (TextView) view.findViewById(R.id.tv_repeat);

        // End repeat
        endRepeatLayout = (RelativeLayout) view.findViewById(R.id.layout_end_repeat);
        endRepeatLayout.setOnClickListener(this);
        endRepeatText = (TextView) view.findViewById(R.id.tv_end_repeat);
        // The shared layout's delete entry is not used on this screen.
        view.findViewById(R.id.tv_delete).setVisibility(View.GONE);

        addToCalendarSwitch = (BrandingSwitch) view.findViewById(R.id.switch_add_to_calendar);
        autoRecordSwitch = (BrandingSwitch) view.findViewById(R.id.switch_auto_record);

        // invitee list sections
        mMemberGroupContainer = (LinearLayout) view.findViewById(R.id.layout_members);
        // Needs the helper created in onCreate. The helper draws the invitee sections inside this
        // container.
        mInviteHelper.setRootView(mMemberGroupContainer);

        if (presenter != null) {
            // Called last so every view field is already bound before the presenter uses this
            // view.
            presenter.onViewCreate(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Tells the presenter before the view hierarchy goes away, so it stops using this view
        // first.
        if (presenter != null) {
            presenter.onViewDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.cleanup();
        }
        // Drops the meet held for a calendar permission request that never completed.
        pendingBinder = null;
    }

    @Override
    public void updateUI(MeetInfo meetInfo, String userFirstName) {
        updateUiState(meetInfo, userFirstName);
    }

    private void applyInitialInvitees() {
        // Called on every UI update, so the helper's member list is reset to the argument invitees
        // each time.
        mInviteHelper.setMemberList(initialInviteeList, true);
    }

    private void updateUiState(MeetInfo meetInfo, String userFirstName) {
        applyInitialInvitees();

        // On first display nothing was restored. The meet is seeded from the presenter's start and
        // end dates, with an empty topic and add-to-calendar on. The empty topic leaves the title
        // blank, so the default topic is applied at submit.
        if (mMeetInfo == null) {
            mMeetInfo = new MeetInfo();
            mMeetInfo.setTopic("");
            mMeetInfo.setStartDate(meetInfo.getStartDate());
            mMeetInfo.setEndDate(meetInfo.getEndDate());
            mMeetInfo.setAddToCalendarEnabled(true);
        }
        setMeetTopic(mMeetInfo.getTopic());
        setMeetAgenda(mMeetInfo.getAgenda());
        setMeetStartTime(mMeetInfo.getStartDate().getTime());
        setMeetEndTime(mMeetInfo.getEndDate().getTime());
        setAutoRecordingState(mMeetInfo.isAutoRecordingEnabled());
        setAddToCalendarState(mMeetInfo.isAddToCalendarEnabled());
        // Without the recurring-meet flag, mRepeatEntity stays never/never and the repeat label is
        // not filled.
        if (Flaggr.getInstance().isEnabled(R.bool.enable_recurring_meet)) {
            setRepeatOption(mMeetInfo);
        }

        // cache user first name and use it when we create a meeting
        this.userFirstName = userFirstName;
    }

    /**
     * An argument topic always wins. Otherwise the default topic is the _Meet string formatted
     * with the given first name.
     */
    public String getTopic(String userFirstName) {
        // Use the topic specified via the argument if any
        String topic = getInputTopic();
        if (TextUtils.isEmpty(topic)) {
            topic = buildDefaultTopic(userFirstName);
        }
        return topic;
    }

    private String buildDefaultTopic(String userFirstName) {
        return ApplicationDelegate.getString(R.string._Meet, userFirstName);
    }

    private void setMeetTopic(String topic) {
        Log.i(logTag, "setMeetName");
        if (meetTitleEdit != null) {
            meetTitleEdit.setText(topic);
        }
    }

    private void setMeetAgenda(String agenda) {
        Log.i(logTag, "setMeetAgenda");
        if (meetAgendaEdit != null) {
            meetAgendaEdit.setText(agenda);
        }
    }

    private void setMeetStartTime(long millis) {
        Log.i(logTag, "setMeetStartTimes");
        // Abbreviated month, day, 12-hour time
        if (startTimeText != null) {
            // Shows an abbreviated month, the day and a 12-hour time. The date/time pickers call
            // this again with each new value.
            String time = DateUtils.formatDateTime(getActivity(), millis,
                    DateUtils.FORMAT_ABBREV_MONTH
                            | DateUtils.FORMAT_12HOUR
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_TIME);
            startTimeText.setText(time);
        }
    }

    private void setMeetEndTime(long millis) {
        Log.i(logTag, "setMeetEndTimes");
        // Abbreviated month, day, 12-hour time
        if (endTimeText != null) {
            String time = DateUtils.formatDateTime(getActivity(), millis,
                    DateUtils.FORMAT_ABBREV_MONTH
                            | DateUtils.FORMAT_12HOUR
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_TIME);
            endTimeText.setText(time);
        }
    }


    /**
     * Parses the RRule of mMeetInfo, not of the argument; the argument is only checked for null.
     * When no ical factory exists, the current mRepeatEntity is kept and only the label is
     * refreshed.
     */
    protected void setRepeatOption(MeetInfo meetInfo) {
        if (meetInfo == null) {
            return;
        }

        IcalFactory factory = ApplicationDelegate.getInstance().getIcalFactory();
        if (null != factory) {
            mRepeatEntity = factory.getProvider().fromRRule(mMeetInfo.getRRule());
        }
        updateRepeatLabel();
    }

    /**
     * For a non-repeating rule the label reads Never and the end-repeat row is hidden. Otherwise
     * the row is shown and its date is refreshed as well.
     */
    private void updateRepeatLabel() {
        if (repeatText == null) {
            return;
        }

        if (mRepeatEntity != null) {
            String description;

            if (mRepeatEntity.getFreqType() == RepeatEntity.FREQUENCY_TYPE_NEVER) {
                description = getString(R.string.Never);
                if (endRepeatLayout != null) {
                    endRepeatLayout.setVisibility(View.GONE);
                }
            } else {
                description = BinderUtil.getRepeatMeetFrequencyDescription(mRepeatEntity);
                if (endRepeatLayout != null) {
                    endRepeatLayout.setVisibility(View.VISIBLE);
                }
                // show end date
                updateRepeatEndLabel();
            }

            repeatText.setText(description);
        }
    }

    private void updateRepeatEndLabel() {
        if (mRepeatEntity == null || endRepeatText == null) {
            return;
        }

        // An end type of never shows Never. Any other end type shows the end date as month, day
        // and year, with no time.
        if (mRepeatEntity.getEndType() == RepeatEntity.END_TYPE_NEVER) {
            endRepeatText.setText(getString(R.string.Never));
        } else {
            int dateFlag = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_YEAR;
            endRepeatText.setText(
                    DateUtils.formatDateTime(getContext(),
                            mRepeatEntity.getEndDate().getTime(), dateFlag));
        }
    }

    /**
     * The null check allows calls before onViewCreated has bound the switch. The same holds for
     * the calendar switch below.
     */
    public void setAutoRecordingState(boolean on) {
        if (autoRecordSwitch != null) {
            autoRecordSwitch.setChecked(on);
        }
    }

    public void setAddToCalendarState(boolean on) {
        if (addToCalendarSwitch != null) {
            addToCalendarSwitch.setChecked(on);
        }
    }

    /*********************************
     * Navigation bar operations
     ***********************************/
    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        // Cancel on the left and a bold Schedule on the right. onClick dispatches them by the ids
        // btn_left_text and btn_right_text.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Meet);
                actionbar.showLeftButtonAsNormal(R.string.Cancel);
                actionbar.showRightButtonAsBold(R.string.Schedule);
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (R.id.btn_left_text == id) {
            onClose();
        } else if (R.id.btn_right_text == id) {
            submitSchedule();
        } else if (R.id.layout_start_time == id) {
            startTimeClicked();
        } else if (R.id.layout_end_time == id) {
            endTimeClicked();
        } else if (R.id.layout_repeat == id) {
            // The repeat screen receives the current rule under the key RepeatEntity.
            // onActivityResult reads its result back under the same key.
            Bundle args = new Bundle();
            args.putParcelable("RepeatEntity", Parcels.wrap(mRepeatEntity));

            UIDevice.showAdaptiveUIForResult(getActivity(),
                    ScheduleMeetFragment.this, REQUEST_CODE_REPEAT_OPTION,
                    Navigator.getActivity(Navigator.STACK_ACTIVITY),
                    RepeatFragment.class.getName(),
                    args);
        } else if (R.id.layout_end_repeat == id) {

            Bundle args = new Bundle();
            args.putParcelable("RepeatEntity", Parcels.wrap(mRepeatEntity));
            // The end-repeat screen also receives the meeting's start time in milliseconds, along
            // with the current rule.
            args.putLong("extra_schedule_meet_start_time", mMeetInfo.getStartDate().getTime());

            UIDevice.showAdaptiveUIForResult(getActivity(),
                    ScheduleMeetFragment.this,
                    REQUEST_CODE_REPEAT_END_OPTION,
                    Navigator.getActivity(Navigator.STACK_ACTIVITY),
                    RepeatEndFragment.class.getName(),
                    args);
        }
    }

    @Override
    public void onClose() {
        // Hide soft input if any
        AndroidUtils.hideSoftKeyboard(getActivity(), meetTitleEdit);
        // Hides the keyboard first so it does not stay open after the adaptive UI is closed.
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    /**
     * Copies the editable fields into mMeetInfo. Start and end dates are not read here, because
     * the pickers already wrote them. A blank title falls back to getTopic. The RRule is only
     * rewritten when an ical factory exists. A missing switch counts as off.
     */
    private void readFormIntoMeetInfo() {
        if (mMeetInfo == null) {
            Log.w(logTag, "doneButtonPressed(), <mMeetInfo> cannot be null!");
            return;
        }
        String topic = meetTitleEdit.getText().toString();
        if (TextUtils.isEmpty(topic)) {
            topic = getTopic(userFirstName);
        }
        mMeetInfo.setTopic(topic);
        mMeetInfo.setAgenda(meetAgendaEdit.getText().toString());
        IcalFactory factory = ApplicationDelegate.getInstance().getIcalFactory();
        if (null != factory) {
            mMeetInfo.setRRule(factory.getProvider().toRRule(mRepeatEntity));
        }

        mMeetInfo.setAddToCalendarEnabled(null != addToCalendarSwitch && addToCalendarSwitch.isChecked());
        mMeetInfo.setAutoRecordingEnabled(null != autoRecordSwitch && autoRecordSwitch.isChecked());
    }

    private void submitSchedule() {
        // Each failed check only logs and returns, so the form stays open with no message to the
        // user. The start is compared with the time of submit: a start picked for 10:00 and
        // submitted at 10:01 is rejected.
        UIDevice.hideSoftKeyboard(getActivity());

        //read data into MeetInfo
        readFormIntoMeetInfo();

        //check the time
        Date now = new Date();
        Date startDate = mMeetInfo.getStartDate();
        Date endDate = mMeetInfo.getEndDate();
        if(startDate.before(now)){
            Log.w(logTag, "Schedule meet start date is before now.");
            return;
        } else if(endDate.before(startDate)){
            Log.w(logTag, "Schedule meet end date is before start date.");
            return;
        } else {
            // A rule that never ends has no end date and passes this check. Only an explicit
            // repeat end earlier than the start is rejected.
            if (mRepeatEntity != null &&
                    mRepeatEntity.getEndDate() != null &&
                    mRepeatEntity.getEndDate().before(startDate)) {
                Log.w(logTag, "Schedule meet end repeat date is before start date.");
                return;
            }
        }

        //do the rest work
        if (presenter != null) {
            // Invitees stay null if no helper exists. Otherwise they are the helper's current
            // list, including the initial argument invitees.
            List<ContactInfo<?>> invitees = null;
            if (mInviteHelper != null) {
                invitees = mInviteHelper.getInvitees();
            }
            // Only meets scheduled from an existing board pass the board rebuilt from the
            // UserBinderVO argument.
            if (scheduleType == SCHEDULE_FROM_EXISTING_BOARD) {
                presenter.schedule(mMeetInfo, invitees, getUserBinderArg());
            } else {
                presenter.schedule(mMeetInfo, invitees, null);
            }
        }
    }

    @Override
    public void notifyAttendeeItemsAdded(List<ContactInfo<?>> items) {
        // Null or empty lists are ignored. Other additions are forwarded to the invite helper.
        if (items == null || items.isEmpty()) {
            return;
        }

        if (mInviteHelper != null) {
            if (mInviteHelper.addMemberList(items)) {
            }
        }
    }

    @Override
    public void notifyAttendeeItemsDeleted(List<ContactInfo<?>> items) {

    }

    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A granted WRITE_CALENDAR retries addToCalendar with the held meet. Denied or cancelled
        // requests close the screen without adding a calendar event.
        switch (requestCode) {
            case AppDefs.REQUEST_CODE_WRITE_CALENDAR_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    addToCalendar(pendingBinder);
                } else {
                    onClose();
                }
                break;
            }
        }
    }

    /**
     * Add meet info to calendar
     *
     * @param meet the UserBinder object that will be added to the calendar
     */
    @Override
    public void addToCalendar(UserBinder meet) {
        // A null meet is logged and ignored, and the screen stays open.
        if (meet == null) {
            Log.w(logTag, "addToCalendar(), <meet> cannot be null!");
            return;
        }

        pendingBinder = meet;
        // When AndroidUtils.checkSelfPermission returns true, the calendar permission is requested
        // and the meet waits in pendingBinder. Otherwise the event is written and the screen
        // closes.
        if (AndroidUtils.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
            Log.i(logTag, "Request <WRITE_CALENDAR> permission");
            super.requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR}, AppDefs.REQUEST_CODE_WRITE_CALENDAR_PERMISSION);
        } else {
            long startMillis = meet.getScheduledStartTime();
            long endMillis = meet.getScheduledEndTime();
            String location = String.format("%s://?action=meetlist&boardid=%s", MXSchemeHandler.scheme, meet.getBinderId());
            // Passes the meet's start and end times, name, agenda and RRule to
            // CalendarUtils.updateEvent, so a repeating meet also repeats in the device calendar.
            CalendarUtils.updateEvent(ApplicationDelegate.getContext(), startMillis, endMillis, meet.getName(), meet.getAgenda(), location, meet.getRRule());
            onClose();
        }
    }

    @Override
    public void onScheduleSuccess() {
        UIDevice.showToastMessage(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Schedule_Meet_successfully));
    }

    @Override
    public void onScheduleFailed(int errorCode, String errorMessage) {
        // When checkMeetLimitationErrorCode returns true, no toast is shown here. For any other
        // code the given error message is shown.
        if (!UserCapUtil.checkMeetLimitationErrorCode(errorCode))
            UIDevice.showToastMessage(ApplicationDelegate.getContext(), errorMessage);
    }

    private UserBinder getUserBinderArg() {
        if (getArguments() == null) {
            return null;
        }
        // Reads the board passed under the UserBinderVO key and converts it to a UserBinder.
        UserBinderVO vo = (UserBinderVO) Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        UserBinder userBinder = vo.toUserBinder();

        return userBinder;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored. Both request codes replace the whole mRepeatEntity with
        // the returned rule. The repeat result refreshes both labels, while the end result only
        // refreshes the end label.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_REPEAT_OPTION:
                    mRepeatEntity = (RepeatEntity) Parcels.unwrap(data.getExtras().getParcelable("RepeatEntity"));
                    updateRepeatLabel();
                    break;

                case REQUEST_CODE_REPEAT_END_OPTION:
                    mRepeatEntity = (RepeatEntity) Parcels.unwrap(data.getExtras().getParcelable("RepeatEntity"));
                    updateRepeatEndLabel();
                    break;
            }
        }
    }

    @Override
    public void clickOnInvite(View v) {
        Bundle args = new Bundle();
        // Opens the invite screen with a fixed invite_type. There is no request code, so nothing
        // comes back through onActivityResult.
        args.putInt("invite_type", 7);
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.INVITE_ACTIVITY), args);
    }

    @Override
    public void remove(ContactInfo<?> contactInfo) {

    }

    /**
     * Chains a date picker into a time picker. Both write into one shared Calendar that starts at
     * the current meeting start. Dates before today cannot be picked. Setting a start also moves
     * the end to one hour later, replacing any end chosen before.
     */
    public void startTimeClicked() {
        Calendar minDate = Calendar.getInstance();

        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(mMeetInfo.getStartDate());
        final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                // Only the date fields change here. The previous hour and minute stay and become
                // the time picker's initial values.
                calendar.set(year, monthOfYear, dayOfMonth);
                final TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        setMeetStartTime(calendar.getTimeInMillis());
                        if (mMeetInfo != null) {
                            mMeetInfo.setStartDate(calendar.getTime());
                        }

                        // The start Date was already stored, and Calendar.getTime returns a new
                        // Date, so adding an hour does not change it. For example, a start of
                        // 14:05 gives an end of 15:05.
                        calendar.add(Calendar.HOUR_OF_DAY, +1);
                        setMeetEndTime(calendar.getTimeInMillis());
                        if (mMeetInfo != null) {
                            mMeetInfo.setEndDate(calendar.getTime());
                        }
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                timePickerDialog.enableSeconds(false);
                // Hour steps of one and minute steps of five.
                timePickerDialog.setTimeInterval(1, 5);
                Calendar minTime = Calendar.getInstance();
                // On today the earliest selectable time is the current time. On later days it is
                // midnight.
                if (DateUtils.isToday(calendar.getTimeInMillis())) {
                    timePickerDialog.setMinTime(minTime.get(Calendar.HOUR_OF_DAY), minTime.get(Calendar.MINUTE), minTime.get(Calendar.SECOND));
                } else {
                    timePickerDialog.setMinTime(0, 0, 0);
                }
                timePickerDialog.show(getActivity().getFragmentManager(), "Timepickerdialog");
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.setMinDate(minDate);
        datePickerDialog.show(getActivity().getFragmentManager(), "Datepickerdialog");
    }

    /**
     * Same date-then-time chain for the end, starting from the current end. The start is never
     * changed here. The pickers keep the end no earlier than the start, and submitSchedule checks
     * the order again.
     */
    public void endTimeClicked() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(mMeetInfo.getEndDate());
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(year, monthOfYear, dayOfMonth);
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        setMeetEndTime(calendar.getTimeInMillis());
                        if (mMeetInfo != null) {
                            mMeetInfo.setEndDate(calendar.getTime());
                        }
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                timePickerDialog.enableSeconds(false);
                timePickerDialog.setTimeInterval(1, 5);
                Calendar minTime = Calendar.getInstance();
                minTime.setTimeInMillis(mMeetInfo.getStartDate().getTime());
                // When the picked end day is the start's day, times before the start time are
                // blocked. On later days any time from midnight is allowed.
                if (DateFormatUtil.isSameDay(mMeetInfo.getStartDate().getTime(), calendar.getTimeInMillis())) {
                    timePickerDialog.setMinTime(minTime.get(Calendar.HOUR_OF_DAY), minTime.get(Calendar.MINUTE), minTime.get(Calendar.SECOND));
                } else {
                    timePickerDialog.setMinTime(0, 0, 0);
                }
                timePickerDialog.show(getActivity().getFragmentManager(), "Timepickerdialog");
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        Calendar minDate = Calendar.getInstance();
        minDate.setTimeInMillis(mMeetInfo.getStartDate().getTime());
        // Days before the start date cannot be picked for the end.
        datePickerDialog.setMinDate(minDate);
        datePickerDialog.show(getActivity().getFragmentManager(), "Datepickerdialog");
    }
}
