/*
 * Shows and edits one scheduled meeting. It extends ScheduleMeetFragment and serves as the
 * MeetInfoView for a MeetInfoPresenter. onCreate rebuilds a minimal UserBinder from the
 * "UserBinderVO" argument and initializes the presenter, and onViewCreated binds the views and
 * attaches them to it. updateUI rebuilds the cell containers, copies the meet data into the shared
 * mMeetInfo and enables cells by edit rights. Invitee additions and removals collect in two lists
 * until Done or Start Meet checks the dates, snapshots the cells into mMeetInfo and hands
 * everything to the presenter, asking for confirmation first on recurring meets. Device calendar
 * entries are found, written and deleted through a location string derived from the binder id.
 */
package com.belrazo.binder.ui.calendar;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.IcalFactory;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.branding.widget.BrandingStateButton;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.share.MXSchemeHandler;
import com.belrazo.binder.ui.share.ShareMenuHelper;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.CalendarUtils;
import com.belrazo.binder.ui.util.FastClickUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.ui.widget.uitableview.view.UICenterTextTableCellView;
import com.belrazo.binder.ui.widget.uitableview.view.UISwitchTableCellView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.parceler.Parcels;

public class MeetInfoFragment extends ScheduleMeetFragment implements MeetInfoView {
    /**
     * Used as the log tag for every log line in this fragment.
     */
    public static final String TAG = "meet_info_fragment";

    /**
     * Matched in onRequestPermissionsResult so a granted WRITE_CALENDAR retries the pending
     * updateEvent call.
     */
    private static final int REQUEST_CODE_WRITE_CALENDAR_PERMISSION = 112;
    /**
     * Matched in onRequestPermissionsResult so a granted READ_CALENDAR reruns the add-to-calendar
     * state check.
     */
    private static final int REQUEST_CODE_READ_CALENDAR_PERMISSION = 113;

    private LinearLayout meetRecordingLayout;
    private ImageView moreView;
    private TextView shareMeetLinkView;
    private BrandingStateButton startMeetButton;
    private TextView recordTitleView;
    private UICenterTextTableCellView deleteMeetCell;
    /**
     * Built in onCreate with only id and objectId set, and null when the fragment has no
     * arguments. updateUI receives its own UserBinder parameter, so both objects are in play.
     */
    private UserBinder userBinder = null;
    /**
     * Holds the last URL delivered by onPublicViewUrlSuccess.
     */
    private String publicViewUrl;
    /**
     * Whether the device calendar already has an event at this meet's location string, as found by
     * updateAddToCalendarState. It is compared with the switch state to decide whether a calendar
     * write is needed when nothing else changed.
     */
    private boolean addedToCalendar;
    /**
     * Set when the more icon is first registered for a context menu, so onDestroy unregisters only
     * in that case.
     */
    private boolean contextMenuRegistered;
    /**
     * Keeps the syncEvent flag of the last updateEvent call, so the retry after a permission grant
     * uses the same flag.
     */
    private boolean needUpdateCalendar;

    private MeetInfoPresenter presenter;

    /**
     * Contacts added through inviteMembers and not yet sent. remove() cancels a matching entry
     * here instead of recording a removal.
     */
    private List<ContactInfo<?>> pendingInvitees = new ArrayList<>();
    /**
     * Members removed from the list, each holding only id and objectId. Sent to the presenter
     * together with pendingInvitees.
     */
    private List<BinderMember> removedMembers = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays null when there are no arguments, and the presenter is then initialized with null.
        UserBinderVO userBinderVO = null;
        if (super.getArguments() != null) {
            // When arguments exist, a "UserBinderVO" parcelable is expected. Its item id and
            // object id become the local UserBinder.
            userBinderVO = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            userBinder = new UserBinder();
            userBinder.setId(userBinderVO.getItemId());
            userBinder.setObjectId(userBinderVO.getObjectId());
        }
        // The invite helper type is set before showAttendeeList hands the helper any member list.
        mInviteHelper.setType(2);
        presenter = new MeetInfoPresenterImpl();
        presenter.initialize(userBinderVO);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        shareMeetLinkView = (TextView)view.findViewById(R.id.tv_share_meet_link);
        startMeetButton = (BrandingStateButton)view.findViewById(R.id.btn_start_meet);
        // Clicks on this button and the other views below all go to onClick, which dispatches on
        // the view id.
        startMeetButton.setOnClickListener(this);
        startMeetButton.setNormalStyle();
        startMeetButton.setText(ApplicationDelegate.getString(R.string.Start_Meet));

        meetRecordingLayout = (LinearLayout)view.findViewById(R.id.layout_meet_recording);
        recordTitleView = (TextView)view.findViewById(R.id.tv_record_title);
        // The play icon and the play label both start playback through the same onClick branch.
        view.findViewById(R.id.iv_play).setOnClickListener(this);
        view.findViewById(R.id.tv_play).setOnClickListener(this);
        ((TextView)view.findViewById(R.id.tv_play)).setText(getString(R.string.Play).toUpperCase());

        moreView = (ImageView)view.findViewById(R.id.iv_more);
        moreView.setOnClickListener(this);

        // The presenter receives this view only once every field it may drive through callbacks
        // has been bound.
        if (presenter != null) {
            presenter.onViewCreate(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The presenter is detached before the superclass tears down the views.
        if (presenter != null) {
            presenter.onViewDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // Falls through to nothing on denial, so the add-to-calendar choice is not written to
            // the device calendar. On grant, it replays updateEvent with the current mMeetInfo and
            // the stored needUpdateCalendar flag.
            case REQUEST_CODE_WRITE_CALENDAR_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updateEvent(mMeetInfo, needUpdateCalendar);
                }
            }
            break;
            case REQUEST_CODE_READ_CALENDAR_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the field userBinder, not the binder last passed to updateUI.
                    updateAddToCalendarState(userBinder);
                }
            }
            break;
        }
    }

    @Override
    public void showAttendeeList(List<BinderMember> attendees) {
        // Leaves the member section untouched when the helper, the list or the binder is missing.
        if (mInviteHelper == null || attendees == null || userBinder == null) {
            return;
        }

        List<ContactInfo<?>> convertedAttendeeList = new ArrayList<>();
        if (attendees != null) {
            for (BinderMember attendeeObj : attendees) {
                convertedAttendeeList.add(new ContactInfo(attendeeObj));
            }
        }

        // Editors get an editable member list. Non-editors get a read-only list plus the
        // mInvitedTv label.
        boolean shouldEnable = BinderUtil.canEditMeet(userBinder);
        if (mMemberGroupContainer != null) {
            // The section is hidden only when there are no attendees and the user cannot edit.
            // Editors always see it so they can add invitees.
            if (attendees.isEmpty() && !shouldEnable) {
                mMemberGroupContainer.setVisibility(View.GONE);
            } else {
                mMemberGroupContainer.setVisibility(View.VISIBLE);
                if (mInviteHelper != null) {
                    mInviteHelper.setMemberList(convertedAttendeeList, shouldEnable);
                }

                if (shouldEnable) {
                    mInvitedTv.setVisibility(View.GONE);
                } else {
                    mInvitedTv.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void inviteMembers(List<ContactInfo<?>> pendingList) {
        // Null or empty lists are ignored. Other lists are appended as they are, with no check for
        // duplicates.
        if (pendingList == null || pendingList.isEmpty()) {
            return;
        }

        pendingInvitees.addAll(pendingList);
    }

    @Override
    public void updateUI(UserBinder userBinder, MeetInfo meetInfo, String binderTitle) {
        if (userBinder == null) return;

        // Containers are built first so that setValues writes into cells that exist and
        // updateViews can enable or disable them.
        createTopContainer(userBinder);

        createBottomContainer(userBinder);

        setValues(userBinder, meetInfo);

        updateViews(userBinder);
    }

    public void createTopContainer(UserBinder userBinder) {
        // Both containers are cleared so repeated updateUI calls rebuild the rows instead of
        // stacking them.
        mTopContainer.removeAllViews();
        mTopContainer2.removeAllViews();

        super.createGroup1(1);

        // Start Meet visibility is decided from the field userBinder, while the rest of this
        // method uses the parameter.
        updateStartMeetLayout(this.userBinder);

        shareMeetLinkView.setVisibility(View.VISIBLE);
        shareMeetLinkView.setOnClickListener(this);

        BinderResource resource = userBinder.getMeetRecordResource();
        // The recording row is only ever made visible here. Without a record resource it keeps its
        // prior visibility.
        if (resource != null) {
            meetRecordingLayout.setVisibility(View.VISIBLE);
        }

        super.createGroup2(false, false);
    }

    public void createBottomContainer(UserBinder userBinder) {
        mBottomContainer.removeAllViews();

        int mRowCount = 0;
        boolean editable = BinderUtil.canEditMeet(userBinder);

        // mRowCount becomes 2 for editors and stays 0 otherwise. It is passed into each IndexPath
        // of the switch rows.
        if (editable) {
            mRowCount += 2;   //Add to Calendar & Auto Record Meet
        }

        boolean canDeleteMeet = BinderUtil.canDeleteMeet(userBinder);

        int row = 0;

        if (editable) {
            IndexPath indexPathAddToCalendar = new IndexPath(0, 1, row, 2, mRowCount);
            mAddToCalendarCell = new UISwitchTableCellView(getActivity(), indexPathAddToCalendar);
            // Starts switched on. updateAddToCalendarState later sets it from what the device
            // calendar actually holds.
            mAddToCalendarCell.setStateOn(true);
            mAddToCalendarCell.setTitle(R.string.Add_to_calendar);
            mBottomContainer.addView(mAddToCalendarCell);
            row += 1;

            IndexPath indexPathAutoRecordingMeet = new IndexPath(0, 1, row, 2, mRowCount);
            mAutoRecordingCell = new UISwitchTableCellView(getActivity(), indexPathAutoRecordingMeet);
            // Starts switched on. setValues then applies the auto-recording flag from mMeetInfo.
            mAutoRecordingCell.setStateOn(true);
            mAutoRecordingCell.setTitle(R.string.Auto_Record_Meet);
            mBottomContainer.addView(mAutoRecordingCell);
        }

        float bottomSpacing = 10.0F;
        Space space;
        // The delete row appears only when canDeleteMeet allows it, preceded by a 10 dp spacer
        // converted with dip2px.
        if (canDeleteMeet) {
            space = new Space(getActivity());
            space.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIDevice.dip2px(getActivity(), bottomSpacing)));
            mBottomContainer.addView(space);

            IndexPath indexPathDeleteMeet = new IndexPath(0, 2, 0, 3, 1);
            deleteMeetCell = new UICenterTextTableCellView(getActivity(), indexPathDeleteMeet);
            // Clicks on this cell reach onCellClick, which consumes index paths reporting group 2,
            // row 0.
            deleteMeetCell.setOnCellClickListener(this);
            deleteMeetCell.setTitle(R.string.Delete_Meet);
            deleteMeetCell.setTitleTextColor(getResources().getColor(R.color.mxColorDanger));
            deleteMeetCell.setSubtitle(0);
            mBottomContainer.addView(deleteMeetCell);

            // Once the meet has started, the delete row stays visible but greyed out and
            // unclickable.
            if (userBinder != null && userBinder.isMeetStarted()) {
                deleteMeetCell.setEnabled(false);
                deleteMeetCell.setClickable(false);
                deleteMeetCell.setTitleTextColor(Color.GRAY);
            }
        }
        mBottomContainer.setVisibility(View.VISIBLE);
    }

    protected void setValues(UserBinder userBinder, MeetInfo meetInfo) {
        if (userBinder != null) {
            // mMeetInfo is built from the binder only the first time. Later calls keep the user's
            // edits and only push the add-to-calendar flag back into the switch.
            if (mMeetInfo == null) {
                mMeetInfo = new MeetInfo();
                long startDate, endDate;
                // Started or future meets show their scheduled times, while past meets show their
                // real start and end times.
                if (userBinder.isMeetStarted() || BinderUtil.isFutureMeet(userBinder)) {
                    startDate = BinderUtil.getMeetStartTime(userBinder);
                    endDate = BinderUtil.getMeetEndTime(userBinder);
                } else {
                    startDate = BinderUtil.getMeetRealStartTime(userBinder);
                    endDate = BinderUtil.getMeetRealEndTime(userBinder);
                }

                mMeetInfo.setTopic(userBinder.getName());
                mMeetInfo.setStartDate(new Date(startDate));
                mMeetInfo.setEndDate(new Date(endDate));
                mMeetInfo.setAgenda(userBinder.getAgenda());
                mMeetInfo.setRRule(userBinder.getRRule());
                // The auto-recording flag is copied only when a MeetInfo is supplied. Otherwise
                // the MeetInfo default stays.
                if (meetInfo != null) {
                    mMeetInfo.setAutoRecordingEnabled(meetInfo.isAutoRecordingEnabled());
                }
            } else {
                setAddToCalendarState(mMeetInfo.isAddToCalendarEnabled());
            }

            // Both branches end by filling every cell from mMeetInfo, so the UI always reflects
            // the snapshot, not the binder directly.
            setTopic(mMeetInfo.getTopic());
            setScheduledStartTime(mMeetInfo.getStartDate().getTime());
            setScheduledEndTime(mMeetInfo.getEndDate().getTime());
            setAutoRecordingState(mMeetInfo.isAutoRecordingEnabled());
            setMeetAgenda(mMeetInfo.getAgenda(), userBinder.isOwner(), userBinder.isMeetStarted());
            updateRecordTitle(userBinder);
            setMeetLink(userBinder.getMeetUrl());
            setRepeatOption(mMeetInfo);
        }
    }

    public void updateViews(UserBinder userBinder) {
        boolean editable = BinderUtil.canEditMeet(userBinder);

        if (topicCell != null) {
            if (!editable) {
                // Removing the key listener blocks typing in the topic, in addition to disabling
                // the cell.
                topicCell.getTitleView().setKeyListener(null);
            }
            topicCell.setEnabled(editable);
        }

        if (startTimeCell != null) {
            startTimeCell.setEnabled(editable);
        }

        if (endTimeCell != null) {
            endTimeCell.setEnabled(editable);
        }

        if (mRepeatCell != null) {
            mRepeatCell.setEnabled(editable);
        }

        if (mRepeatEndCell != null) {
            mRepeatEndCell.setEnabled(editable);
        }

        if (mAutoRecordingCell != null) {
            mAutoRecordingCell.setEnabled(editable);
        }

        if (etAgenda != null) {
            etAgenda.setEnabled(editable);
        }

        // When this check returns true, READ_CALENDAR is requested and the switch is set later in
        // onRequestPermissionsResult. Otherwise the calendar is read right away.
        if (AndroidUtils.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR)) {
            Log.i(TAG, "Request <READ_CALENDAR> permission");
            MeetInfoFragment.super.requestPermissions(new String[]{Manifest.permission.READ_CALENDAR},
                    REQUEST_CODE_READ_CALENDAR_PERMISSION);
        } else {
            updateAddToCalendarState(userBinder);
        }

        if (mAutoRecordingCell != null) {
            mAutoRecordingCell.setEnabled(editable);
        }
    }

    @Override
    public void setTopic(String topic) {
        super.setTopic(topic);
    }

    private void updateAddToCalendarState(UserBinder userBinder) {
        if (userBinder != null) {
            long startDate;
            // A scheduled start of 0 counts as unset, and the meet start time is used instead.
            if (userBinder.getScheduledStartTime() != 0) {
                startDate = userBinder.getScheduledStartTime();
            } else {
                startDate = userBinder.getMeetStartTime();
            }

            Date scheduledStartTime = new Date(startDate);
            if (mAddToCalendarCell != null) {
                // The switch can be toggled only while the start lies in the future. For example,
                // a start one hour ago gives compareTo < 0 and the switch is disabled.
                mAddToCalendarCell.setEnabled(scheduledStartTime.compareTo(new Date()) > 0);
                // Builds a binder-specific location string, the scheme followed by
                // "://?action=meetlist&boardid=" and the binder id. updateEvent builds the same
                // string, so events are matched by location rather than by a stored event id.
                String uniqueEventLocation = String.format("%s://?action=meetlist&boardid=%s", MXSchemeHandler.scheme, userBinder.getBinderId());
                long eventID = CalendarUtils.getEventIDByLocation(ApplicationDelegate.getContext(), uniqueEventLocation);
                // getEventIDByLocation returns -1 when no event matches, so any other id means the
                // meet is already in the calendar.
                addedToCalendar = eventID != -1;
                mAddToCalendarCell.setStateOn(addedToCalendar);
            }
        } else {
            // Without a binder, the switch is forced off and locked.
            if (mAddToCalendarCell != null) {
                mAddToCalendarCell.setEnabled(false);
                mAddToCalendarCell.setStateOn(false);
            }
        }
    }

    private void updateRecordTitle(UserBinder userBinder) {
        BinderResource resource = getRecordResource(userBinder);
        // Without a record resource, the title view keeps whatever text it had.
        if (resource == null) return;
        if (recordTitleView != null) {
            recordTitleView.setText(resource.getName());
        }
    }

    private BinderResource getRecordResource(UserBinder userBinder) {
        BinderResource resource = null;
        if (userBinder != null) {
            resource = userBinder.getMeetRecordResource();
        }
        return resource;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is cleaned up and nulled. Every later presenter call in this fragment is
        // guarded by a null check.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        if (contextMenuRegistered) {
            // Unregisters only when onClick registered the more icon, keeping registration and
            // unregistration paired.
            super.unregisterForContextMenu(moreView);
            contextMenuRegistered = false;
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        if (v == moreView) {
            // Share is offered only to users with write access, while Copy to is always offered.
            // Both items use group 11, which onContextItemSelected filters on.
            if (userBinder != null && userBinder.canWrite()) {
                menu.add(11, 1, 0, R.string.Share /* 1 */);
            }
            menu.add(11, 2, 0, R.string.Copy_to /* 2 */);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int groupId = item.getGroupId();
        // Items from other groups fall straight through to the superclass.
        if (groupId == 11) {
            int id = item.getItemId();
            switch (id) {
                case 0: //Play Record
                    if (presenter != null) {
                        presenter.playRecord();
                    }
                    break;
                case 1: //Share Record
                    if (presenter != null) {
                        presenter.shareRecordUrl();
                    }
                    break;
                case 2: //Copy Record to binder
                    // Opens CopyRecordToBinderFragment with the same UserBinderVO parcelable this
                    // fragment was created with. This assumes the arguments are present.
                    Bundle bundle = new Bundle();
                    bundle.putInt("action_id", 107);
                    bundle.putBoolean("show_current_binder", false);
                    bundle.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
                    UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), CopyRecordToBinderFragment.class.getName(), bundle, "copy_record_to_binder_fragment");
                    break;
            }
        }

        // Returns the superclass result even when an item was handled above.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        // Sets the action bar title to Meet Info, with Cancel on the left and Done on the right.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Meet_Info);
                actionbar.showLeftButtonAsNormal(R.string.Cancel);
                actionbar.showRightButtonAsNormal(R.string.Done);
            }
        };
    }

    public void updateStartMeetLayout(UserBinder userBinder) {
        boolean canStartMeet = BinderUtil.canStartMeet(userBinder);

        // The listener is attached again here only when the meet can be started. Visibility alone
        // hides the button otherwise.
        if (canStartMeet && startMeetButton != null) {
            startMeetButton.setOnClickListener(this);
        }

        if (startMeetButton != null) {
            startMeetButton.setVisibility(canStartMeet ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that come too soon after the previous one are dropped before any id dispatch.
        if (FastClickUtils.isFastClick()) {
            return;
        }

        int id = v.getId();
        // If scheduleMeet Start Time exceed repeat EndTime, then the Done button will not take effect.
        if (id == R.id.btn_right_text) {
            // The keyboard is closed before reading the cells, so pending text edits are not left
            // open.
            UIDevice.hideSoftKeyboard(getActivity());//close soft keyboard
            getInputTopic();
        } else if (id == R.id.btn_start_meet) {
            UIDevice.hideSoftKeyboard(getActivity());//close soft keyboard
            scheduleMeet();
        } else if (id == R.id.tv_share_meet_link) {
            if (shareMeetLinkView != null) {
                shareMeetLink((String) shareMeetLinkView.getTag());
            }
        } else if (id == R.id.iv_play || id == R.id.tv_play) {
            if (presenter != null) {
                presenter.playRecord();
            }
        } else if (id == R.id.iv_more) {
            // The more icon is registered for a context menu lazily on first tap and the menu is
            // shown at once. The flag lets onDestroy undo the registration.
            contextMenuRegistered = true;
            super.registerForContextMenu(v);
            v.showContextMenu();
        } else {
            // Any id not handled here, such as the cells built by the superclass, is passed to
            // ScheduleMeetFragment.
            super.onClick(v);
        }
    }

    private void saveMeetInfo() {
        // Returns early without a snapshot, because setValues has not built mMeetInfo yet.
        if (mMeetInfo == null) {
            Log.w(TAG, "doneButtonPressed(), <mMeetInfo> cannot be null!");
            return;
        }
        // Copies the topic, times and agenda straight from the cells, which must exist by now.
        mMeetInfo.setTopic(topicCell.getTitle());
        mMeetInfo.setStartDate(startTimeCell.getDate());
        mMeetInfo.setEndDate(endTimeCell.getDate());
        mMeetInfo.setAgenda(etAgenda.getText().toString());
        IcalFactory factory = ApplicationDelegate.getInstance().getIcalFactory();
        // Without an IcalFactory the previous RRULE in mMeetInfo is kept unchanged.
        if (factory != null) {
            String rrule = factory.getProvider().toRRule(mRepeatEntity);
            mMeetInfo.setRRule(rrule);
        }
        // Missing switches, as for non-editors, store false for both flags.
        mMeetInfo.setAddToCalendarEnabled(mAddToCalendarCell != null && mAddToCalendarCell.isStateOn());
        mMeetInfo.setAutoRecordingEnabled(mAutoRecordingCell != null && mAutoRecordingCell.isStateOn());
    }

    private void getInputTopic() {
        // Non-editors only close the screen, and nothing is saved.
        if (BinderUtil.canEditMeet(userBinder)) {
            Date now = new Date();
            Date startDate = startTimeCell.getDate();
            Date endDate = endTimeCell.getDate();
            if (mRepeatEntity != null) {
                if (mRepeatEntity.getEndDate() != null) {
                    // A repeat end before the start aborts silently, with only a log line, and the
                    // screen stays open.
                    if (mRepeatEntity.getEndDate().before(startDate)) {
                        Log.w(TAG, "Schedule meet end repeat date is before start date.");
                        return;
                    }
                }
            }

            saveMeetInfo();

            // Any change to the meet data or to invitees goes to the presenter, behind a
            // confirmation dialog for recurring meets. The screen is not closed on this path.
            if ((presenter != null && presenter.isMeetInfoChanged(mMeetInfo)) || !pendingInvitees.isEmpty() || !removedMembers.isEmpty()) {
                if (userBinder.isRecurringMeet()) {
                    showRecurringConfirmDialog("update_recurring_meet_confirm_dlg");
                } else {
                    refreshInvitees();
                }
            } else {
                // With no other change, only a toggled calendar switch triggers a calendar write.
                // For example, turning the switch off while an event exists (addedToCalendar true,
                // flag false) makes updateEvent delete that event.
                if (addedToCalendar != mMeetInfo.isAddToCalendarEnabled()) {
                    updateEvent(mMeetInfo, false);
                }
                this.onClose();
            }
        } else {
            this.onClose();
        }
    }

    @Override
    public void onClose() {
        super.onClose();
    }

    private void refreshInvitees() {
        if (presenter != null && mMeetInfo != null && mInviteHelper != null) {
            // Passes the helper's full invitee list along with the pending additions and removals.
            // The false argument differs from the start-meet path.
            presenter.updateMeetInfo(mMeetInfo, mInviteHelper.getInvitees(), false, pendingInvitees, removedMembers);
        }
    }

    private void scheduleMeet() {
        Date now = new Date();
        Date startDate = startTimeCell.getDate();
        Date endDate = endTimeCell.getDate();
        // A start in the past or an end before the start aborts the start without any dialog,
        // logging only.
        if (startDate.before(now)) {
            Log.w(TAG, "Schedule meet start date is before now.");
            return;
        }
        if (endDate.before(startDate)) {
            Log.w(TAG, "Schedule meet end date is before start date.");
            return;
        }
        if (mRepeatEntity != null) {
            if (mRepeatEntity.getEndDate() != null) {
                if (mRepeatEntity.getEndDate().before(startDate)) {
                    Log.w(TAG, "Schedule meet end repeat date is before start date.");
                    return;
                }
            }
        }

        saveMeetInfo();

        if (presenter != null) {
            // The same change detection as in getInputTopic decides between updating and starting,
            // or only starting.
            if (presenter.isMeetInfoChanged(mMeetInfo) || !pendingInvitees.isEmpty() || !removedMembers.isEmpty()) {
                if (userBinder.isRecurringMeet()) {
                    showRecurringConfirmDialog("start_recurring_meet_confirm_dlg");
                } else {
                    updateAndStartMeet();
                }
            } else {
                if (addedToCalendar != mMeetInfo.isAddToCalendarEnabled()) {
                    updateEvent(mMeetInfo, false);
                }
                // Nothing changed, so the meet is started as it is, after any calendar sync the
                // switch calls for.
                presenter.startScheduledMeet();
            }
        }
    }

    private void updateAndStartMeet() {
        if (presenter != null && mMeetInfo != null && mInviteHelper != null) {
            // Updates the meet with the snapshot and invitee changes, then starts it in one
            // presenter call.
            presenter.updateAndStartScheduledMeet(mMeetInfo, mInviteHelper.getInvitees(), pendingInvitees, removedMembers);
        }
    }

    @Override
    public void onCellClick(View view, IndexPath indexPath) {
        boolean doFinish = false;

        // Index paths reporting group 2, row 0 are handled here and never reach the superclass.
        // All other cells go to ScheduleMeetFragment.
        switch (indexPath.getGroup()) {
            case 2:
                switch (indexPath.getRow()) {
                    case 0:
                        doFinish = true;
                        refreshRepeatOption();
                        break;
                }
                break;
        }

        if (!doFinish) {
            super.onCellClick(view, indexPath);
        }
    }

    public void shareMeetLink(String uri) {
        // The URI comes from the view tag set in setMeetLink. Null or empty values share nothing.
        if (!TextUtils.isEmpty(uri)) {
            ShareMenuHelper.sharePlainText(uri);
        }
    }

    private void refreshRepeatOption() {
        if (presenter != null) {
            // Only forwards the click to the presenter's clickCancelMeet.
            presenter.clickCancelMeet();
        }
    }

    @Override
    public void showMeetInProgressToast() {
        UIDevice.showToastMessage(getActivity(), getString(R.string.Meet_In_Progress));
    }

    @Override
    public void showDeleteMeetAlertDialog() {
        // Recurring meets that have not ended get the recurring warning. All others get the plain
        // delete confirmation.
        if (userBinder != null && userBinder.isRecurringMeet() && !userBinder.isMeetEnded()) {
            showDeleteRecurringConfirmDialog();
        } else {
            refreshRepeatEndSubtitle();
        }
    }

    private void refreshRepeatEndSubtitle() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        String msgString = ApplicationDelegate.getString(R.string.Do_you_want_to_delete_this_scheduled_meeting_);
        builder.setMessage(msgString);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);
        // The dialog tag "delete_confirm_dlg" is what onClickPositive matches to run the delete.
        super.showDialog(builder.create(), "delete_confirm_dlg");
    }

    private void showDeleteRecurringConfirmDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        String msgString = ApplicationDelegate.getString(R.string.Warning_delete_recurring_meet);
        builder.setMessage(msgString);
        builder.setPositiveButton(R.string.Confirm, this);
        builder.setNegativeButton(R.string.Cancel, this);
        // Tagged "delete_recurring_meet_confirm_dlg", which also leads to deleteMeet on confirm.
        super.showDialog(builder.create(), "delete_recurring_meet_confirm_dlg");
    }

    /**
     * Shared by the Done and Start Meet paths. The caller's tag tells onClickPositive whether to
     * update only or to update and start.
     */
    private void showRecurringConfirmDialog(String tag) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        String msgString = ApplicationDelegate.getString(R.string.Warning_update_recurring_meet);
        builder.setMessage(msgString);
        builder.setPositiveButton(R.string.Confirm, this);
        builder.setNegativeButton(R.string.Cancel, this);
        super.showDialog(builder.create(), tag);
    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        // Dispatches on the dialog tag string, so tags must match those passed to showDialog.
        // Cancel is not handled here and leaves everything as it was.
        String tag = dialog.getTag();
        if ("delete_confirm_dlg".equals(tag)) {
            if (presenter != null) {
                presenter.deleteMeet();
            }
        } else if ("delete_recurring_meet_confirm_dlg".equals(tag)) {
            if (presenter != null) {
                presenter.deleteMeet();
            }
        } else if ("update_recurring_meet_confirm_dlg".equals(tag)) {
            refreshInvitees();
        } else if ("start_recurring_meet_confirm_dlg".equals(tag)) {
            updateAndStartMeet();
        }
    }

    @Override
    public void remove(ContactInfo<?> contact) {
        if (contact == null) {
            return;
        }

        Object value = contact.getUserObject();
        // Only contacts backed by an EntityBase are tracked, and others are ignored.
        if (value instanceof EntityBase) {
            BinderMember userObject = new BinderMember();
            userObject.setObjectId(((EntityBase) value).getObjectId());
            userObject.setId(((EntityBase) value).getId());

            // A contact that was added in this session and then removed cancels out: it is taken
            // from pendingInvitees and no removal is recorded. Returning right after the remove
            // keeps the loop from continuing over the modified list.
            for (ContactInfo<?> c : pendingInvitees) {
                Object userObj = c.getUserObject();
                if (userObj instanceof UserObject) {
                    if (((UserObject) userObj).getId().equals(userObject.getId()) && ((UserObject) userObj).getObjectId().equals(userObject.getObjectId())) {
                        pendingInvitees.remove(c);
                        return;
                    }
                }
            }
            // Existing members are recorded for removal by id and objectId only.
            removedMembers.add(userObject);
        }
    }

    @Override
    protected void onStartDateChanged() {

    }

    public void setMeetAgenda(String agenda, boolean isOwner, boolean isMeetStarted) {
        // A non-null agenda is shown as text. Otherwise the hint is Agenda for the owner before
        // the meet starts, and Notes in every other case.
        if (etAgenda != null && agenda != null) {
            etAgenda.setText(agenda);
        } else if (isOwner && !isMeetStarted) {
            etAgenda.setHint(R.string.Agenda);
        } else {
            etAgenda.setHint(R.string.Notes);
        }
    }

    public void setMeetLink(String meetUrl) {
        // The URL is stored as the view tag for onClick to share. A null URL leaves the previous
        // tag in place.
        if (shareMeetLinkView != null && meetUrl != null) {
            shareMeetLinkView.setTag(meetUrl);
        }
    }

    @Override
    public void playRecord() {
        if (userBinder == null) {
            Log.e(TAG, "binder object is null, cannot play this record.");
            return;
        }
        BinderResource resource = userBinder.getMeetRecordResource();
        // Playback needs both a record resource and a non-empty URL. Each missing piece is only
        // logged.
        if (resource != null) {
            String url = resource.getUrl();
            if (!TextUtils.isEmpty(url)) {
                UIDevice.playVideo(ApplicationDelegate.getContext(), url);
            } else {
                Log.e(TAG, "url is null, cannot play this record.");
            }
        } else {
            Log.e(TAG, "binder object is null, cannot play this record.");
        }
    }

    @Override
    public void showProgressWithMsg() {
        // The copying HUD is shown only while the fragment is still attached.
        if (!super.isDetached()) {
            MXProgressHUD.show(getActivity(), ApplicationDelegate.getString(R.string.Copying));
        }
    }

    @Override
    public void onCopyBoardResourceSuccess() {
        UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);
    }

    @Override
    public void onCopyBoardResourceFailed(int code, String errorMsg) {
        // Code 110 gets the page-limit message, and any other failure code gets the generic
        // forward-failure message.
        if (code == 110) {
            UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.You_have_reached_the_limit_on_the_number_of_pages_allowed_in_a_binder);
        } else {
            UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Failed_to_forward);
        }
    }

    @Override
    public void onPublicViewUrlSuccess(String url) {
        // Dismisses the HUD, keeps the URL and opens a share sheet whose text embeds the URL
        // through the string resource.
        MXProgressHUD.dismiss();
        this.publicViewUrl = url;
        String subject = ApplicationDelegate.getString(R.string.Meet_Record);
        String text = ApplicationDelegate.getString(R.string.I_would_like_to_share_a_Meet_Record_with_you, publicViewUrl);
        UIDevice.shareText(ApplicationDelegate.getContext(), subject, text);
    }

    @Override
    public void onPublicViewUrlFailed() {
        MXProgressHUD.dismiss();
        UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Public_share_link_is_not_ready_yet_please_try_later);
    }

    @Override
    public void updateAutoRecordingState(boolean enabled) {
        setAutoRecordingState(enabled);
    }

    @Override
    public void updateEvent(final MeetInfo mMeetInfo, boolean syncEvent) {
        if (userBinder == null) {
            Log.w(TAG, "updateEvent(), <mUserBinder> cannot be null!");
            return;
        }
        // The flag is saved before the permission check so the grant callback can replay this call
        // with it.
        needUpdateCalendar = syncEvent;
        // When this check returns true, WRITE_CALENDAR is requested and the write happens only
        // after the grant. No retry is made on denial.
        if (AndroidUtils.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
            Log.i(TAG, "Request <WRITE_CALENDAR> permission");
            MeetInfoFragment.super.requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR},
                    REQUEST_CODE_WRITE_CALENDAR_PERMISSION);
        } else {
            String uniqueEventLocation = String.format("%s://?action=meetlist&boardid=%s", MXSchemeHandler.scheme, userBinder.getBinderId());
            // With the switch off, any event at this meet's location is deleted, whether or not
            // one exists.
            if (!mMeetInfo.isAddToCalendarEnabled()) {
                Log.d(TAG, "updateEvent(), delete this event.");
                CalendarUtils.deleteEventByLocation(ApplicationDelegate.getContext(), uniqueEventLocation);
            } else {
                // Writes the event when asked to sync or when none exists yet. For example, switch
                // on, an existing event and syncEvent false means no write.
                if (mMeetInfo.isAddToCalendarEnabled() && (syncEvent || !addedToCalendar)) {
                    Log.d(TAG, "updateEvent(), update this event.");
                    CalendarUtils.updateEvent(ApplicationDelegate.getContext(), mMeetInfo.getStartDate().getTime(), mMeetInfo.getEndDate().getTime(), mMeetInfo.getTopic(), mMeetInfo.getAgenda(), uniqueEventLocation, mMeetInfo.getRRule());
                }
            }
        }
    }

    @Override
    public void navigateToMeet(String sessionKey) {
        // Closes this screen before navigating to the meet with an empty bundle.
        this.onClose();
        Bundle bundle = new Bundle();
        Navigator.navigateToMeet(getContext(), bundle);
    }
}
