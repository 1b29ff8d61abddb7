/*
 * Edits a meeting that is already scheduled in a binder. It builds a UserBinder and a BinderObject
 * from the fragment arguments and hands the UserBinder to a presenter. Its view methods updateUI
 * and showAttendeeList then fill the form. Edits gather in the meetInfo field and in two invitee
 * change lists. Save compares them through the presenter, then either submits straight away or
 * first asks for confirmation when the meet recurs. The device calendar event is found by a scheme
 * URL built from the binder id, and work blocked on a calendar permission is parked in
 * pendingCalendarBinder or needUpdateCalendar until onRequestPermissionsResult resumes it.
 */
package com.belrazo.binder.ui.flow.meet;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.IcalFactory;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.branding.widget.BrandingSwitch;
import com.belrazo.binder.ui.calendar.InviteMembersHelper;
import com.belrazo.binder.ui.calendar.RepeatEndFragment;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.calendar.RepeatFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.share.MXSchemeHandler;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.CalendarUtils;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.parceler.Parcels;

public class MeetFlowEditFragment extends MvpFragment<MeetFlowEditPresenter> implements View.OnClickListener,
        SimpleBarConfigurationFactory, InviteMembersHelper.ClickEventListener, MeetFlowEditView {
    public static final String TAG = MeetFlowEditFragment.class.getSimpleName();

    /**
     * Request codes that tell the repeat screen's result apart from the repeat-end screen's result
     * in onActivityResult.
     */
    public static final int REQUEST_CODE_REPEAT_OPTION = 1001;
    public static final int REQUEST_CODE_REPEAT_END_OPTION = 1002;

    /**
     * Working copy of the edited fields. The first updateUI call creates it, and the time and
     * end-repeat handlers read it without a null check, so it must exist before those rows are
     * clicked.
     */
    private MeetInfo meetInfo;

    /**
     * Meet waiting to be added to the calendar while WRITE_CALENDAR is requested. addToCalendar
     * clears it after writing, and onDestroy clears it too.
     */
    private UserBinder pendingCalendarBinder;

    /**
     * Flag from the last updateEvent call, kept so that call can be repeated with the same flag
     * once write permission is granted.
     */
    private boolean needUpdateCalendar;
    /**
     * Whether the device calendar had an event at this binder's location when syncCalendarSwitch
     * last ran. Save compares the switch against it, and updateEvent uses it to decide whether to
     * create an event.
     */
    private boolean calendarEventExists;

    /**
     * Identifies the meet only by the item id and object id taken from the arguments; it stays
     * null when there are no arguments.
     */
    private UserBinder userBinder;

    /**
     * Attendee changes still waiting to be sent with the next update. Removing someone invited in
     * this session takes them out of newInvitees rather than adding them to removedMembers.
     */
    private List<ContactInfo<?>> newInvitees = new ArrayList<>();
    private List<BinderMember> removedMembers = new ArrayList<>();

    protected LinearLayout mMemberGroupContainer;
    protected InviteMembersHelper mInviteHelper;
    /**
     * Repeat rule being edited. It is parsed from the meet's RRule in setRepeatOption and turned
     * back into an RRule in readFieldsIntoMeetInfo, both through the ical provider.
     */
    protected RepeatEntity mRepeatEntity = null;

    private EditText meetTitleEditText;
    private EditText agendaEditText;

    private RelativeLayout startTimeLayout;
    private TextView startTimeText;
    private RelativeLayout endTimeLayout;
    private TextView endTimeText;

    private RelativeLayout repeatLayout;
    private TextView repeatText;
    private RelativeLayout endRepeatLayout;
    private TextView endRepeatText;

    private TextView deleteText;

    private BrandingSwitch addToCalendarSwitch;
    private BrandingSwitch autoRecordSwitch;

    private String binderId;
    /**
     * Carries only the object id from the arguments; the privilege alert in saveMeetChanges reads
     * its name.
     */
    private BinderObject binderObject;

    /**
     * Registers on the event bus (onDestroy unregisters) and unwraps the arguments into the binder
     * objects. It creates the presenter even without arguments, in which case it passes a null
     * binder and a null id.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusProvider.getInstance().register(this);
        if (getArguments() != null) {
            UserBinderVO binderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
            userBinder = new UserBinder();
            userBinder.setId(binderVO.getItemId());
            userBinder.setObjectId(binderVO.getObjectId());
            binderId = getArguments().getString("key_binder_id");
            binderObject = new BinderObject();
            binderObject.setObjectId(binderId);
        }
        mPresenter = new MeetFlowEditPresenterImpl();
        mPresenter.initialize(userBinder);
        mPresenter.setOriginalBinderId(binderId);
        // The helper reports invite and remove clicks back to this fragment, which is its
        // listener.
        mInviteHelper = new InviteMembersHelper(getActivity(), 2, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_meet_flow_edit, container, false);
    }

    /**
     * Binds every view and wires click handling before calling the presenter's onViewCreate, so
     * any view method it triggers finds the widgets already set.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        meetTitleEditText = (EditText) view.findViewById(R.id.et_meet_title);
        agendaEditText = (EditText) view.findViewById(R.id.et_meet_agenda);

        startTimeLayout = (RelativeLayout) view.findViewById(R.id.layout_start_time);
        startTimeLayout.setOnClickListener(this);
        startTimeText = (TextView) view.findViewById(R.id.tv_start_time);

        endTimeLayout = (RelativeLayout) view.findViewById(R.id.layout_end_time);
        endTimeLayout.setOnClickListener(this);
        endTimeText = (TextView) view.findViewById(R.id.tv_end_time);

        repeatLayout = (RelativeLayout) view.findViewById(R.id.layout_repeat);
        repeatLayout.setOnClickListener(this);
        repeatText = (TextView) view.findViewById(R.id.tv_repeat);

        endRepeatLayout = (RelativeLayout) view.findViewById(R.id.layout_end_repeat);
        endRepeatLayout.setOnClickListener(this);
        endRepeatText = (TextView) view.findViewById(R.id.tv_end_repeat);

        deleteText = (TextView) view.findViewById(R.id.tv_delete);
        deleteText.setOnClickListener(this);

        addToCalendarSwitch = (BrandingSwitch) view.findViewById(R.id.switch_add_to_calendar);
        autoRecordSwitch = (BrandingSwitch) view.findViewById(R.id.switch_auto_record);

        mMemberGroupContainer = (LinearLayout) view.findViewById(R.id.layout_members);
        mInviteHelper.setRootView(mMemberGroupContainer);
        // Starts with an empty, editable member list until showAttendeeList supplies the real one.
        mInviteHelper.setMemberList(null, true);

        if (mPresenter != null) {
            mPresenter.onViewCreate(this);
        }
    }

    /**
     * Dispatches toolbar, row and delete clicks by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            // The right toolbar button is labelled Close when the meet is not editable (see
            // getBarConfiguration), so its label text decides between closing and saving.
            if (v instanceof TextView
                    && TextUtils.equals(((TextView)v).getText().toString(),getResources().getString(R.string.Close))) {
                onClose();
            } else {
                saveMeetChanges();
            }
        } else if (R.id.btn_left_text == id) {
            onClose();
        } else if (R.id.layout_start_time == id) {
            startTimeClicked();
        } else if (R.id.layout_end_time == id) {
            endTimeClicked();
        } else if (R.id.layout_repeat == id) {
            // The repeat screen gets the current repeat entity, and its result returns under
            // REQUEST_CODE_REPEAT_OPTION.
            Bundle args = new Bundle();
            args.putParcelable("RepeatEntity", Parcels.wrap(mRepeatEntity));
            UIDevice.showAdaptiveUIForResult(getActivity(), this, REQUEST_CODE_REPEAT_OPTION,
                Navigator.getActivity(Navigator.STACK_ACTIVITY), RepeatFragment.class.getName(), args);
        } else if (R.id.layout_end_repeat == id) {
            Bundle args = new Bundle();
            args.putParcelable("RepeatEntity", Parcels.wrap(mRepeatEntity));
            // The meet's start time in millis goes along with the entity to the repeat-end screen.
            args.putLong("extra_schedule_meet_start_time", meetInfo.getStartDate().getTime());
            UIDevice.showAdaptiveUIForResult(getActivity(), this, REQUEST_CODE_REPEAT_END_OPTION,
                    Navigator.getActivity(Navigator.STACK_ACTIVITY), RepeatEndFragment.class.getName(), args);
        } else if (R.id.tv_delete == id) {
            confirmDeleteMeet();
        }
    }

    /**
     * The meet counts as editable only when the presenter allows writing and
     * BinderUtil.canEditMeet agrees. Without a presenter, write access defaults to true. Editable
     * gives Cancel and Save; otherwise only Close is shown.
     */
    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                boolean canWrite = true;
                if (mPresenter != null) {
                    canWrite = mPresenter.canWrite();
                }
                boolean editable = canWrite && BinderUtil.canEditMeet(userBinder);
                if (editable) {
                    actionbar.showLeftButtonAsNormal(R.string.Cancel);
                    actionbar.showRightButtonAsNormal(R.string.Save);
                } else {
                    actionbar.showRightButtonAsNormal(R.string.Close);
                }
                actionbar.setTitle(MeetFlowEditFragment.this.getString(R.string.Edit_meet));
            }
        };
    }

    /**
     * Balances the bus registration in onCreate and drops any calendar add still waiting for
     * permission.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
        pendingCalendarBinder = null;
    }

    /**
     * Only RESULT_OK results are used. Both request codes replace the whole repeat entity with the
     * returned one, then redraw its text.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_CODE_REPEAT_OPTION) {
            mRepeatEntity = Parcels.unwrap(data.getExtras().getParcelable("RepeatEntity"));
            refreshRepeatDisplay();
        } else if (requestCode == REQUEST_CODE_REPEAT_END_OPTION) {
            mRepeatEntity = Parcels.unwrap(data.getExtras().getParcelable("RepeatEntity"));
            refreshRepeatEndDisplay();
        }
    }

    /**
     * A meet that has started but not ended cannot be deleted: a toast is shown instead of a
     * dialog.
     */
    private void confirmDeleteMeet() {
        if (userBinder.isMeetStarted() && !userBinder.isMeetEnded())
            showMeetInProgressToast();
        else
            showDeleteMeetAlertDialog();
    }

    /**
     * A recurring meet that has not ended gets the recurring confirmation; every other case gets
     * the single-meet dialog.
     */
    public void showDeleteMeetAlertDialog() {
        if (userBinder != null && userBinder.isRecurringMeet() && !userBinder.isMeetEnded()) {
            showRecurringDeleteDialog();
        } else {
            showSingleDeleteDialog();
        }
    }

    public void showMeetInProgressToast() {
        UIDevice.showToastMessage(getActivity(), getString(R.string.Meet_In_Progress));
    }

    /**
     * The dialog tag given to showDialog is what onClickPositive matches to decide what the
     * positive button does.
     */
    private void showSingleDeleteDialog() {
        AlertDialogFragment.Builder b = new AlertDialogFragment.Builder(getActivity());
        String msg;

        msg = ApplicationDelegate.getString(R.string.Do_you_want_to_delete_this_scheduled_meeting_);
        b.setMessage(msg);
        b.setPositiveButton(R.string.Delete, this);
        b.setNegativeButton(R.string.Cancel, this);
        this.showDialog(b.create(), "delete_confirm_dlg");
    }

    private void showRecurringDeleteDialog() {
        AlertDialogFragment.Builder b = new AlertDialogFragment.Builder(getActivity());
        String msg;

        msg = ApplicationDelegate.getString(R.string.Msg_delete_recurring_meet);
        b.setMessage(msg);
        b.setPositiveButton(R.string.Confirm, this);
        b.setNegativeButton(R.string.Cancel, this);
        this.showDialog(b.create(), "delete_recurring_meet_confirm_dlg");
    }

    /**
     * Runs in a fixed order: hide the keyboard, check write access, check the repeat end date,
     * copy the fields into meetInfo, then compare.
     */
    private void saveMeetChanges() {
        UIDevice.hideSoftKeyboard(getActivity());

        if (mPresenter == null || !mPresenter.canWrite()) {
            MXAlertDialog.showAlert(getActivity(),
                    getString(R.string.You_do_not_have_required_privileges_to_change_copy_or_share_the_binder,
                            binderObject.getName()), null);
            return;
        }

        // validate
        if(mRepeatEntity!=null && mRepeatEntity.getEndDate() != null &&
                mRepeatEntity.getEndDate().before(meetInfo.getStartDate()) ){
            Log.w(TAG, "Schedule meet end repeat date is before start date.");
            return;
        }
        // Must run before isMeetInfoChanged so the comparison sees the latest typed text and
        // switch states.
        readFieldsIntoMeetInfo();

        boolean isMeetInfoChanged = mPresenter.isMeetInfoChanged(meetInfo);
        // Any field change or pending attendee change leads to an update; a recurring meet first
        // shows a confirmation whose positive button calls submitMeetUpdate.
        if (isMeetInfoChanged || !newInvitees.isEmpty() || !removedMembers.isEmpty()) {
            if (userBinder.isRecurringMeet()) {
                showRecurringUpdateDialog("update_recurring_meet_confirm_dlg");
            } else {
                submitMeetUpdate();
            }
        } else {
            // With nothing else changed, only a flipped calendar switch is acted on. It passes
            // false, so updateEvent deletes the event when the switch was turned off and creates
            // one when it was turned on with no event yet.
            if (calendarEventExists != meetInfo.isAddToCalendarEnabled()) {
                updateEvent(meetInfo, false);
            }
            onClose();
        }
    }

    /**
     * Copies the title, agenda, repeat rule and both switches into meetInfo. The RRule is
     * overwritten only when an ical factory is available, and a missing switch reads as off.
     */
    private void readFieldsIntoMeetInfo() {
        if (meetInfo == null) {
            Log.w(TAG, "doneButtonPressed(), <mMeetInfo> cannot be null!");
            return;
        }

        meetInfo.setTopic(meetTitleEditText.getText().toString());
        meetInfo.setAgenda(agendaEditText.getText().toString());

        IcalFactory icalFactory = ApplicationDelegate.getInstance().getIcalFactory();
        if (icalFactory != null) {
            meetInfo.setRRule(icalFactory.getProvider().toRRule(mRepeatEntity));
        }

        meetInfo.setAddToCalendarEnabled(addToCalendarSwitch != null && addToCalendarSwitch.isChecked());
        meetInfo.setAutoRecordingEnabled(autoRecordSwitch != null && autoRecordSwitch.isChecked());
    }

    @Override
    public void onClose() {
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    /**
     * Opens the invite screen in the adaptive UI with an invite type argument and no request code.
     */
    @Override
    public void clickOnInvite(View v) {
        Bundle args = new Bundle();
        args.putInt("invite_type", 7);
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.INVITE_ACTIVITY), args);
    }

    /**
     * Turns a removed contact into a BinderMember by id and object id. If the same user was
     * invited in this session, only that pending invite is cancelled; otherwise the member is
     * queued for removal. Contacts whose user object is not an EntityBase are ignored.
     */
    @Override
    public void remove(ContactInfo<?> contact) {
        if (contact == null) {
            return;
        }

        Object userObject = contact.getUserObject();
        if (userObject instanceof EntityBase) {
            BinderMember member = new BinderMember();
            member.setObjectId(((EntityBase) userObject).getObjectId());
            member.setId(((EntityBase) userObject).getId());
            for (ContactInfo<?> info : newInvitees) {
                Object obj = info.getUserObject();
                if (obj instanceof UserObject
                        && ((UserObject) obj).getId().equals(member.getId())
                        && ((UserObject) obj).getObjectId().equals(member.getObjectId())) {
                    // Returning right after removing the item from the list being iterated avoids
                    // continuing the for-each loop over a modified ArrayList, which would throw
                    // ConcurrentModificationException.
                    newInvitees.remove(info);
                    return;
                }
            }
            removedMembers.add(member);
        }
    }

    /**
     * Contacts are tracked as new invitees only when the helper accepts them, which is when
     * addMemberList returns true.
     */
    @Override
    public void notifyAttendeeItemsAdded(List<ContactInfo<?>> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        if (mInviteHelper != null && mInviteHelper.addMemberList(list)) {
            newInvitees.addAll(list);
        }
    }

    /**
     * The first call seeds meetInfo from the meet. Later calls keep the edited dates and re-read
     * the title and agenda from the text fields, so typed text survives a refresh.
     */
    @Override
    public void updateUI(UserBinder meet, boolean isAutoRecordingEnabled) {
        if (meet == null)
            return;

        if (meetInfo == null) {
            meetInfo = new MeetInfo();

            long startMeetDate, endMeetDate;
            // Started or future meets show their scheduled times. Any other meet shows its real
            // start and end times.
            if (meet.isMeetStarted() || BinderUtil.isFutureMeet(meet)) {
                startMeetDate = BinderUtil.getMeetStartTime(meet);
                endMeetDate = BinderUtil.getMeetEndTime(meet);
            } else {
                startMeetDate = BinderUtil.getMeetRealStartTime(meet);
                endMeetDate = BinderUtil.getMeetRealEndTime(meet);
            }
            meetInfo.setTopic(meet.getName());
            meetInfo.setStartDate(new Date(startMeetDate));
            meetInfo.setEndDate(new Date(endMeetDate));
            meetInfo.setAgenda(meet.getAgenda());
            meetInfo.setRRule(meet.getRRule());
        } else {
            meetInfo.setTopic(meetTitleEditText.getText().toString());
            meetInfo.setAgenda(agendaEditText.getText().toString());
        }

        showMeetTitle(meetInfo.getTopic());
        showMeetAgenda(meetInfo.getAgenda());
        showMeetStartTime(meetInfo.getStartDate().getTime());
        showMeetEndTime(meetInfo.getEndDate().getTime());

        // Repeat options are loaded only when the recurring-meet flag is on; otherwise
        // mRepeatEntity keeps its current value.
        if (Flaggr.getInstance().isEnabled(R.bool.enable_recurring_meet)) {
            setRepeatOption(meet);
        }

        setAutoRecordingState(isAutoRecordingEnabled);

        // A true result from checkSelfPermission leads to a READ_CALENDAR request, and the switch
        // is then synced in onRequestPermissionsResult once granted. Otherwise the switch is
        // synced right away.
        if (AndroidUtils.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR)) {
            Log.i(TAG, "Request <READ_CALENDAR> permission");
            super.requestPermissions(new String[] { Manifest.permission.READ_CALENDAR }, AppDefs.REQUEST_CODE_READ_CALENDAR_PERMISSION);
        } else {
            syncCalendarSwitch(meet);
        }
        applyEditableState(meet);
    }

    /**
     * Enables the form fields and switches only when the meet is editable. Delete depends on write
     * access alone, so a writer can delete a meet they cannot edit.
     */
    private void applyEditableState(UserBinder meet) {
        boolean canWrite = true;
        if (mPresenter != null) {
            canWrite = mPresenter.canWrite();
        }
        boolean editable = canWrite && BinderUtil.canEditMeet(meet);

        if (meetTitleEditText != null) {
            meetTitleEditText.setEnabled(editable);
        }
        if (agendaEditText != null) {
            agendaEditText.setEnabled(editable);
        }

        if (startTimeLayout != null) {
            startTimeLayout.setEnabled(editable);
        }
        if (endTimeLayout != null) {
            endTimeLayout.setEnabled(editable);
        }

        if (repeatLayout != null) {
            repeatLayout.setEnabled(editable);
        }
        if (endRepeatLayout != null) {
            endRepeatLayout.setEnabled(editable);
        }

        if (addToCalendarSwitch != null) {
            addToCalendarSwitch.setEnabled(editable);
        }
        if (autoRecordSwitch != null) {
            autoRecordSwitch.setEnabled(editable);
        }

        if (deleteText != null) {
            deleteText.setEnabled(canWrite);
        }
    }

    private void showMeetTitle(String topic) {
        Log.i(TAG, "setMeetName");
        if (meetTitleEditText == null) {
            return;
        }

        meetTitleEditText.setText(topic);
    }

    private void showMeetAgenda(String agenda) {
        Log.i(TAG, "setMeetAgenda");
        if (agendaEditText == null) {
            return;
        }

        agendaEditText.setText(agenda);
    }

    /**
     * Shows the time in 12-hour form together with the date and an abbreviated month, formatted by
     * DateUtils for the device locale.
     */
    private void showMeetStartTime(long millis) {
        Log.i(TAG, "setMeetStartTimes");
        if (startTimeText == null) {
            return;
        }

        int formatting = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_ABBREV_MONTH;
        String startDate = DateUtils.formatDateTime(getActivity(), millis, formatting);
        startTimeText.setText(startDate);
    }

    private void showMeetEndTime(long millis) {
        Log.i(TAG, "setMeetEndTimes");
        if (endTimeText == null) {
            return;
        }

        int formatting = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_ABBREV_MONTH;
        String endDate = DateUtils.formatDateTime(getActivity(), millis, formatting);
        endTimeText.setText(endDate);
    }

    /**
     * Parses the meet's RRule into the repeat entity and redraws it. Without an ical factory, the
     * entity and the display are left unchanged.
     */
    protected void setRepeatOption(UserBinder meet) {
        if (meet == null) return;

        IcalFactory icalFactory = ApplicationDelegate.getInstance().getIcalFactory();
        if (icalFactory != null) {
            mRepeatEntity = icalFactory.getProvider().fromRRule(meet.getRRule());
            refreshRepeatDisplay();
        }
    }

    /**
     * A null entity leaves the texts as they are. Frequency "never" hides the end-repeat row; any
     * other frequency shows that row and refreshes its text as well.
     */
    private void refreshRepeatDisplay() {
        if (repeatText == null) return;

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
                refreshRepeatEndDisplay();
            }
            repeatText.setText(description);
        }
    }

    /**
     * End type "never" shows the Never label. Any other end type formats the entity's end date
     * with the year, so those types need a non-null end date.
     */
    private void refreshRepeatEndDisplay() {
        if (mRepeatEntity == null || endRepeatText == null) {
            return;
        }

        if (mRepeatEntity.getEndType() == RepeatEntity.END_TYPE_NEVER) {
            endRepeatText.setText(getString(R.string.Never));
        } else {
            int formatting = DateUtils.FORMAT_SHOW_YEAR |
                    DateUtils.FORMAT_SHOW_DATE |
                    DateUtils.FORMAT_ABBREV_MONTH;
            endRepeatText.setText(DateUtils.formatDateTime(getContext(), mRepeatEntity.getEndDate().getTime(), formatting));
        }
    }

    public void setAutoRecordingState(boolean enabled) {
        if (autoRecordSwitch != null) {
            autoRecordSwitch.setChecked(enabled);
        }
    }

    /**
     * Two-step picker: the date dialog opens the time dialog, and both write into one Calendar
     * seeded from the current start, so seconds and milliseconds carry over. No date before today
     * can be chosen, and on today's date no time before the current time.
     */
    public void startTimeClicked() {
        final Calendar now = Calendar.getInstance();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(meetInfo.getStartDate());
        String TIMEPICKER_TAG = "Timepickerdialog";
        String DATEPICKER_TAG = "Datepickerdialog";
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        calendar.set(year, monthOfYear, dayOfMonth);
                        TimePickerDialog tpd = TimePickerDialog.newInstance(
                                new TimePickerDialog.OnTimeSetListener() {
                                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                        calendar.set(Calendar.MINUTE, minute);
                                        showMeetStartTime(calendar.getTimeInMillis());
                                        if (meetInfo != null) {
                                            meetInfo.setStartDate(calendar.getTime());
                                        }
                                        // Choosing a start also moves the end to one hour later.
                                        // For example, a 14:05 start sets the end to 15:05. This
                                        // runs after setStartDate has taken its Date from
                                        // calendar.getTime(), so adding the hour does not change
                                        // the stored start.
                                        calendar.add(Calendar.HOUR_OF_DAY,1);
                                        showMeetEndTime(calendar.getTimeInMillis());
                                        if (meetInfo != null) {
                                            meetInfo.setEndDate(calendar.getTime());
                                        }
                                    }
                                },
                                calendar.get(Calendar.HOUR_OF_DAY),
                                calendar.get(Calendar.MINUTE),
                                false);
                        tpd.enableSeconds(false);
                        // Hour step 1 and minute step 5 in the time picker.
                        tpd.setTimeInterval(1,5);
                        Calendar time = Calendar.getInstance();
                        if(DateUtils.isToday(calendar.getTimeInMillis())){
                            tpd.setMinTime(time.get(Calendar.HOUR_OF_DAY),time.get(Calendar.MINUTE),time.get(Calendar.SECOND));
                        }else {
                            tpd.setMinTime(0,0,0);
                        }

                        tpd.show(getActivity().getFragmentManager(), TIMEPICKER_TAG);
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        datePickerDialog.setMinDate(now);
        datePickerDialog.show(getActivity().getFragmentManager(), DATEPICKER_TAG);
    }

    /**
     * Changes only the end. The date picker's minimum is the start date. When the chosen day is
     * the start's day, the time picker's minimum is the start's time; on later days any time is
     * allowed.
     */
    public void endTimeClicked() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(meetInfo.getEndDate());
        String TIMEPICKER_TAG = "Timepickerdialog";
        String DATEPICKER_TAG = "Datepickerdialog";
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        calendar.set(year, monthOfYear, dayOfMonth);
                        TimePickerDialog tpd = TimePickerDialog.newInstance(
                                new TimePickerDialog.OnTimeSetListener() {
                                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                        calendar.set(Calendar.MINUTE, minute);
                                        showMeetEndTime(calendar.getTimeInMillis());
                                        if (meetInfo != null) {
                                            meetInfo.setEndDate(calendar.getTime());
                                        }
                                    }
                                },
                                calendar.get(Calendar.HOUR_OF_DAY),
                                calendar.get(Calendar.MINUTE),
                                false);
                        tpd.enableSeconds(false);
                        tpd.setTimeInterval(1,5);
                        Calendar time = Calendar.getInstance();

                        // Here time holds the meet start rather than the current time, because the
                        // end is bounded by the start.
                        time.setTimeInMillis(meetInfo.getStartDate().getTime());

                        if(DateFormatUtil.isSameDay(meetInfo.getStartDate().getTime(),calendar.getTimeInMillis() )){
                            tpd.setMinTime(time.get(Calendar.HOUR_OF_DAY),time.get(Calendar.MINUTE),time.get(Calendar.SECOND));
                        }else {
                            tpd.setMinTime(0,0,0);
                        }
                        tpd.show(getActivity().getFragmentManager(), TIMEPICKER_TAG);
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );

        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(meetInfo.getStartDate().getTime());
        datePickerDialog.setMinDate(startDate);
        datePickerDialog.show(getActivity().getFragmentManager(), DATEPICKER_TAG);
    }

    /**
     * Asks for confirmation before updating a recurring meet; the tag routes the positive button
     * to submitMeetUpdate.
     */
    private void showRecurringUpdateDialog(String tagName) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        String msg = ApplicationDelegate.getString(R.string.Warning_update_recurring_meet);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.Confirm, this);
        builder.setNegativeButton(R.string.Cancel, this);
        showDialog(builder.create(), tagName);
    }

    /**
     * Handles only the positive button, matched by the dialog tag set when the dialog was shown.
     * Both delete tags lead to the same presenter call.
     */
    @Override
    public void onClickPositive(AlertDialogFragment fragment) {
        String tag = fragment.getTag();
        if ("update_recurring_meet_confirm_dlg".equals(tag)) {
            submitMeetUpdate();
        } else if ("delete_confirm_dlg".equals(tag)) {
            if (mPresenter != null) {
                mPresenter.deleteMeet();
            }
        } else if ("delete_recurring_meet_confirm_dlg".equals(tag)) {
            if (mPresenter != null) {
                mPresenter.deleteMeet();
            }
        }
    }

    /**
     * Sends the edited meetInfo with the helper's full invitee list plus the added and removed
     * deltas.
     */
    private void submitMeetUpdate() {
        if (mPresenter != null && meetInfo != null && mInviteHelper != null) {
            mPresenter.updateMeetInfo(meetInfo, mInviteHelper.getInvitees(), newInvitees, removedMembers);
        }
    }

    /**
     * A denied permission does nothing. A read grant syncs the switch for userBinder. A write
     * grant resumes the parked work: a pending addToCalendar comes first, otherwise updateEvent is
     * repeated with the flag saved from the last call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case AppDefs.REQUEST_CODE_READ_CALENDAR_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    syncCalendarSwitch(userBinder);
                }
                break;
            case AppDefs.REQUEST_CODE_WRITE_CALENDAR_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (pendingCalendarBinder != null) {
                        addToCalendar(pendingCalendarBinder);
                    } else {
                        updateEvent(meetInfo, needUpdateCalendar);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the meet before the permission check so the grant can resume the add. The event uses
     * the meet's scheduled times, not meetInfo, and takes its location from the same scheme URL
     * that updateEvent and syncCalendarSwitch use to find it.
     */
    @Override
    public void addToCalendar(UserBinder meet) {
        if (meet == null) {
            Log.w(TAG, "addToCalendar(), <meet> cannot be null!");
            return;
        }

        pendingCalendarBinder = meet;

        if (AndroidUtils.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
            Log.i(TAG, "Request <WRITE_CALENDAR> permission");
            super.requestPermissions(new String[] { Manifest.permission.WRITE_CALENDAR }, AppDefs.REQUEST_CODE_WRITE_CALENDAR_PERMISSION);
            return;
        }

        long startMillis = meet.getScheduledStartTime();
        long endMillis = meet.getScheduledEndTime();
        String url = String.format("%s://?action=meetlist&boardid=%s", MXSchemeHandler.scheme, meet.getBinderId());

        CalendarUtils.updateEvent(
            ApplicationDelegate.getContext(),
            startMillis,
            endMillis,
            meet.getName(),
            meet.getAgenda(),
            url,
                meet.getRRule()
        );

        pendingCalendarBinder = null;
    }

    /**
     * The meetInfo parameter shadows the field.
     */
    @Override
    public void updateEvent(MeetInfo meetInfo, boolean needUpdateCalendar) {
        if (userBinder == null) {
            Log.w(TAG, "updateEvent(), <mUserBinder> cannot be null!");
            return;
        }

        this.needUpdateCalendar = needUpdateCalendar;

        if (AndroidUtils.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
            Log.i(TAG, "Request <WRITE_CALENDAR> permission");
            super.requestPermissions(new String[] { Manifest.permission.WRITE_CALENDAR }, AppDefs.REQUEST_CODE_WRITE_CALENDAR_PERMISSION);
            return;
        }

        String location = String.format("%s://?action=meetlist&boardid=%s",
                MXSchemeHandler.scheme, userBinder.getBinderId());

        // Switch off deletes the event at this location. Switch on writes the event when an update
        // is asked for or none existed. Switch on with an existing event and no update leaves the
        // calendar untouched.
        if (!meetInfo.isAddToCalendarEnabled()) {
            Log.d(TAG, "updateEvent(), delete this event.");
            CalendarUtils.deleteEventByLocation(ApplicationDelegate.getContext(), location);
        } else if (meetInfo.isAddToCalendarEnabled() && (needUpdateCalendar || !calendarEventExists)) {
            Log.d(TAG, "updateEvent(), update this event.");
            CalendarUtils.updateEvent(
                    ApplicationDelegate.getContext(),
                    meetInfo.getStartDate().getTime(),
                    meetInfo.getEndDate().getTime(),
                    meetInfo.getTopic(),
                    meetInfo.getAgenda(),
                    location,
                    meetInfo.getRRule()
            );
        }
    }

    /**
     * Looks the event up by its location URL, where -1 means not found, and records the result as
     * the baseline that saveMeetChanges compares the switch against. A null meet just unchecks the
     * switch.
     */
    private void syncCalendarSwitch(UserBinder meet) {
        if (meet != null) {
            if (addToCalendarSwitch != null) {
                String location = String.format("%s://?action=meetlist&boardid=%s",
                    MXSchemeHandler.scheme, meet.getBinderId());

                long eventID = CalendarUtils.getEventIDByLocation(ApplicationDelegate.getContext(), location);
                calendarEventExists = eventID != -1L;
                addToCalendarSwitch.setChecked(calendarEventExists);
            }
        } else {
            if (addToCalendarSwitch != null) {
                addToCalendarSwitch.setChecked(false);
            }
        }
    }

    /**
     * Wraps each member as a contact. The member area is shown when there are members or the meet
     * is editable, and hidden only when it is both empty and read-only.
     */
    @Override
    public void showAttendeeList(List<BinderMember> members) {
        if (mInviteHelper == null || members == null || userBinder == null) {
            return;
        }

        List<ContactInfo<?>> users = new ArrayList<>();
        if (members != null) {
            for (BinderMember member : members) {
                users.add(new ContactInfo<UserObject>(member));
            }
        }

        boolean canWrite = true;
        if (mPresenter != null) {
            canWrite = mPresenter.canWrite();
        }
        boolean editable = canWrite && BinderUtil.canEditMeet(userBinder);
        if (mMemberGroupContainer != null) {
            if (!members.isEmpty() || editable) {
                mMemberGroupContainer.setVisibility(View.VISIBLE);
                if (mInviteHelper != null) {
                    mInviteHelper.setMemberList(users, editable);
                }
            } else {
                mMemberGroupContainer.setVisibility(View.GONE);
            }
        }
    }
}
