/*
 * Shows and edits one scheduled meet, read from a static BoardItem3 that setMeet() must supply
 * before the view is created, because setDefaultTimes() does nothing while it is null. On view
 * creation the fragment opens a BoardBase for that meet. That controller's listener callbacks
 * re-read the title, agenda and times and rebuild the rows, refill the attendee list on any user
 * change, and report recording share and copy results. The Done button runs saveMeet(), which
 * sends only the changed title, time and agenda through the MeetEditor, then adds, rewrites or
 * removes the device calendar event keyed by a board-specific location string. The event bus and
 * the recording row's context menu are registered during creation and released in onDestroy(), and
 * the static meet is cleared in onPause() when the activity finishes.
 */
package com.belrazo.binder.meet;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.ErrorHandler;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderGroup;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardListenerAdapter;
import com.belrazo.binder.board.BoardResource;
import com.belrazo.binder.board.ContactProfile;
import com.belrazo.binder.board.EmptyListListener;
import com.belrazo.binder.board.MeetEditor;
import com.belrazo.binder.board.MeetListViewModel;
import com.belrazo.binder.board.MemberItem;
import com.belrazo.binder.board.ScheduleMeetModel;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.contacts.TeamDetailsFragment;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.member.ContactMemberFragment;
import com.belrazo.binder.member.UserProfileFragment;
import com.belrazo.binder.share2.ShareMenu;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.CalendarUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.binder.widget.uitableview.c.CellItem;
import com.belrazo.binder.widget.uitableview.view.CheckRow;
import com.belrazo.binder.widget.uitableview.view.TextCell;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MeetInfoFragment extends ScheduleMeetFragment {

    //====================================================================================
    // constants
    protected static final int MENU_PLAY_RECORD   = 0;
    protected static final int MENU_SHARE_RECORD  = 1;
    protected static final int MENU_FORWARD         = 2;

    //====================================================================================
    // members
    private static BoardItem3 meet;

    /**
     * Created and opened in setDefaultTimes() only when meet is set, then released and nulled in
     * onDestroy(); submit(), saveMeet(), getDefaultTitle() and refreshAttendees() skip their work
     * while it is null.
     */
    protected BoardBase boardController;
    private String meetName;
    private String agenda;
    private long startTime;
    private long endTime;

    private TextCell cancelMeetCell;
    private TextCell meetLinkCell;
    /**
     * Public view link of the recording, stored when the board reports it and then shared as text.
     */
    private String recordUrl;

    /**
     * The stub is inflated at most once, into recordView, the first time the meet has a recording;
     * recordView stays null until then.
     */
    private ViewStub recordStub;
    private View recordView;

    /**
     * Whether a device calendar event with this meet's location string existed at the last
     * refresh; saveMeet() uses it to decide whether an unchanged meet still needs an event saved.
     */
    private boolean calendarEventAdded;

    /**
     * Session last read from the controller; the first read is also stored in ScheduleMeetModel,
     * whose value saveMeet() later compares with the controller's current session.
     */
    private BoardItem3 boardMeet;

    /**
     * Set once the record view is registered for context menus, so onDestroy() unregisters only a
     * view that was actually registered.
     */
    private boolean recordMenuRegistered;

    public MeetInfoFragment() {
    }

    public static void setMeet(BoardItem3 meet) {
        MeetInfoFragment.meet = meet;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the unregister in onDestroy. processEvent receives Message events between
        // the two.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The stub must be found before refreshViews(), whose refreshRecordCell() either inflates
        // it or hides it.
        recordStub = (ViewStub) view.findViewById(R.id.stub_record);

        // setDefaultTimes() runs first so that refreshViews() has the title, agenda and times to
        // show.
        setDefaultTimes();
        refreshViews();
    }

    /**
     * Opens the board for the static meet and seeds the title, agenda and times from it. The
     * listener's callbacks can fire later, after the board loads or changes, and each one reloads
     * fields or rebuilds the attendee rows. The values set after openBoard() are the ones shown
     * until then.
     */
    private void setDefaultTimes() {
        if (meet == null) {
            return;
        }

        boardController = ApplicationDelegate.getClient().createBoardBase();
        boardController.openBoard(new BoardListenerAdapter() {
            @Override
            public void onBoardLoadSuccess(boolean from_cache) {
                //If board is open success, then get the default values and refresh UI
                getDefaultTitle();
                refreshViews();
            }

            @Override
            public void onMeetInfoUpdated() {
                getDefaultTitle();
                refreshViews();
            }

            // Any user added, changed or removed on the board rebuilds the attendee list from
            // scratch through submit().
            @Override
            public void boardUserCreated(UserProfile profile) {
                submit();
            }

            @Override
            public void boardUserUpdated(UserProfile profile) {
                submit();
            }

            @Override
            public void boardUserDeleted(UserProfile profile) {
                submit();
            }

            @Override
            public void onBoardRequestRecordingPublicViewUrlSuccess(String url) {
                ProgressHud.dismiss2();
                // The returned public link is kept in recordUrl and shared as plain text with a
                // localized subject and message.
                recordUrl = url;

                String subject = ApplicationDelegate.getString(R.string.Meet_Record);
                String text = ApplicationDelegate.getFormattedString(R.string.I_would_like_to_share_a_Meet_Record_with_you,
                        recordUrl);
                AppUtils.shareText(ApplicationDelegate.getContext(), subject, text);
            }

            @Override
            public void onBoardRequestRecordingPublicViewUrlFailed(int errorCode, String extraMsg) {
                ProgressHud.dismiss2();
                AppUtils.showLongToast(ApplicationDelegate.getContext(),
                        R.string.Public_share_link_is_not_ready_yet_please_try_later);
            }

            // Ends the copy started in processEvent(), which showed the progress indicator before
            // calling addResource().
            @Override
            public void onCopyBoardResourceSuccess() {
                ProgressHud.dismiss2();
                AppUtils.showLongToast(ApplicationDelegate.getContext(), R.string.Copy_successfully);
            }

            @Override
            public void onCopyBoardResourceFailed(int errorCode, String extraMsg) {
                ProgressHud.dismiss2();
                // 110: page limit of the binder reached
                if (errorCode == 110) {
                    AppUtils.showLongToast(ApplicationDelegate.getContext(),
                            R.string.You_have_reached_the_limit_on_the_number_of_pages_allowed_in_a_binder);
                } else {
                    AppUtils.showLongToast(ApplicationDelegate.getContext(), R.string.Failed_to_forward);
                }
            }
        }, meet, false);
        // Title and agenda come from the meet here; getDefaultTitle() later replaces them with the
        // controller's board name and request id once the board loads.
        meetName = meet.getBoardName();
        agenda = meet.getSessionName();

        // Seeding ScheduleMeetModel with the controller's current session means saveMeet() calls
        // joinSession() only if something has replaced the model's value by then.
        boardMeet = boardController.getSession();
        ScheduleMeetModel.getInstance().setMeet(boardMeet);

        // A zero start falls back to getScheduledStartTime() and a zero end to
        // getScheduledEndTime(), as in the list adapter.
        startTime = meet.getSessionStartTime();
        // For example, a session start of 0 with a scheduled start of 1,000,000 leaves startTime
        // at 1,000,000, while any nonzero session start is kept as it is.
        if (startTime == 0) {
            startTime = meet.getScheduledStartTime();
        }
        endTime = meet.getSessionEndTime();
        if (endTime == 0) {
            endTime = meet.getScheduledEndTime();
        }
    }

    //Update the meetName and agenda if update notification is received
    private void getDefaultTitle() {
        // After the board loads, the times are read again from the static meet's session times,
        // with the same zero fallbacks.
        if (boardController == null) {
            return;
        }
        // The controller's board name and request id replace the values first read from the meet,
        // so the topic and agenda follow later meet info updates.
        meetName = boardController.getBoardName();
        agenda = boardController.getRequestId();
        boardMeet = boardController.getSession();

        startTime = meet.getSessionStartTime();
        if (startTime == 0) {
            startTime = meet.getScheduledStartTime();
        }
        endTime = meet.getSessionEndTime();
        if (endTime == 0) {
            endTime = meet.getScheduledEndTime();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Rebuilds the attendee list. It clears the adapter and the attendee views, adds one contact
     * per board user, adds or removes the invite placeholder, and redraws through
     * addAttendeeViews(). It does nothing until meet, the controller and the adapter all exist, so
     * listener callbacks that fire earlier are ignored.
     */
    private void submit() {
        if ((meet == null) || (boardController == null) || (adapter == null)) {
            return;
        }

        // Clearing first keeps a rebuild from listing users twice.
        adapter.clear();
        if (attendeesGroup != null) {
            attendeesGroup.removeAllViews();
        }

        // filled with real contact(s)
        List<UserProfile> users = boardController.getUsers();
        List<ContactItem<?>> items = new ArrayList<>();
        // A null user list adds no contacts; only the placeholder decision below can then add an
        // entry.
        if (null != users) {
            for (UserProfile user : users) {
                items.add(new ContactItem(user));
            }

            adapter.addAll(items);
        }

        boolean ended = meet.isCurrentSessionEnded();
        // a meet starting in the future is not treated as ended
        Date today = new Date();
        if (startRow.getDate().after(today)) {
            ended = false;
        }
        // The placeholder appears only for the owner of a session that has not started and is not
        // ended. For example, an owner whose start row reads tomorrow still gets it, even if
        // isCurrentSessionEnded() returned true.
        if (meet.isCurrentUserOwner() && !meet.isCurrentSessionStarted() && !ended) {
            adapter.add(InvitedMembersAdapter.INVITE_PLACEHOLDER);
        } else {
            adapter.remove(InvitedMembersAdapter.INVITE_PLACEHOLDER);
        }
        // Sorting after the add or remove keeps the placeholder as the last entry.
        adapter.sortPlaceholderLast();

        // With no users and no placeholder the count is 0, and the attendee group is hidden.
        int count = adapter.getCount();
        if (attendeesGroup != null) {
            attendeesGroup.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }

        // dynamic add more views
        super.addAttendeeViews();
    }

    /**
     * Puts each available contact's label, or its secondary sort key when the label is empty, into
     * one of two lists with duplicates removed, then passes both to searchPagesAdvanced() with
     * read access. Nothing is sent when there are no contacts or no controller.
     */
    @Override
    protected void refreshAttendees() {
        List<ContactItem<?>> contacts = super.getAvailableContacts();
        if (contacts == null || contacts.isEmpty()) {
            return;
        }

        List<String> names = new ArrayList<>();
        List<String> emails = new ArrayList<>();
        for (ContactItem contact : contacts) {
            if (contact == null) {
                continue;
            }
            String label = contact.getLabel();
            String email = contact.getSecondarySortKey();
            // A contact with a label contributes only the label, even if it also has a secondary
            // sort key; a contact with neither is dropped.
            if (!TextUtils.isEmpty(label)) {
                if (!names.contains(label)) {
                    names.add(label);
                }
            } else if (!TextUtils.isEmpty(email)) {
                if (!emails.contains(email)) {
                    emails.add(email);
                }
            }
        }

        if (boardController != null) {
            boardController.searchPagesAdvanced(names, emails, BinderTypes.BoardAccess.BOARD_READ, null, false);
        }
    }

    /**
     * Builds the top rows in this order: the topic row, a selectable meet link cell, then the
     * start and end rows.
     */
    @Override
    protected void addRows() {
        // table cell item row 2-2
        super.addTopicRow(2);

        // table cell item row 2-3
        CellItem item = new CellItem(0, 0, 1, 2, 2);
        meetLinkCell = new TextCell(getActivity(), item);
        // The link text can be selected and is fully selected on focus, so it can be copied;
        // clicks on the cell go to this fragment's onCellSelect().
        meetLinkCell.getTitleView().setTextIsSelectable(true);
        meetLinkCell.getTitleView().setSelectAllOnFocus(true);
        // With no meet set, the link cell shows an empty title.
        String meetUrl = "";
        if (meet != null) {
            meetUrl = meet.getSessionUrl();
        }
        meetLinkCell.setTitle(meetUrl);
        meetLinkCell.setSubtitle(R.string.Meet_Link);
        meetLinkCell.setOnCellClickListener(this);
        topLayout.addView(meetLinkCell);

        super.addStartEndRows();
    }

    /**
     * Pushes the cached title, times and agenda into the rows, rebuilds the attendees, syncs the
     * calendar switch with the device calendar and refreshes the recording row. It runs once on
     * view creation and again after each board load or meet info update.
     */
    private void refreshViews() {
        super.setTopic(meetName);

        // Start, end and agenda are editable only while isUpcomingOwnedSession(meet) holds.
        boolean editable = BinderDisplayUtils.isUpcomingOwnedSession(meet);

        super.setStartTime(startTime);
        startRow.setEnabled(editable);

        super.setEndTime(endTime);
        endRow.setEnabled(editable);

        if (!TextUtils.isEmpty(agenda)) {
            agendaInput.setText(agenda);
        } else if ((meet == null) || !meet.isCurrentUserOwner() || meet.isCurrentSessionStarted()) {
            // not host and empty, show hint
            agendaInput.setHint(R.string.Notes);
        } else {
            // host and empty, show hint
            agendaInput.setHint(R.string.Agenda);
        }
        agendaInput.setEnabled(editable);

        submit();

        // add to calendar
        if (calendarRow != null) {
            // The calendar row is enabled only when the start time is in the future; a start equal
            // to the current millisecond counts as past.
            Date start = new Date(startTime);
            calendarRow.setEnabled(start.compareTo(new Date()) > 0);

            if (meet != null) {
                // This location string keys the device calendar event, and saveMeet() builds the
                // same string, so the lookup here and the later save or delete find the same
                // event.
                String eventLocation = String.format("belrazo://?action=meetlist&boardid=%s",
                        meet.getBoardKey());
                // findEventId() returns -1 when no event matches, so the switch is on only when a
                // matching event exists.
                calendarEventAdded = (CalendarUtils.findEventId(ApplicationDelegate.getContext(),
                        eventLocation) != -1);
                calendarRow.setStateOn(calendarEventAdded);
            }
        }

        refreshRecordCell();
    }

    /**
     * Shows the recording row only when the meet has a recording. The first time, it inflates the
     * stub, registers the row for a context menu and makes a click open that menu; every call then
     * sets the subtitle to the recording's file name. Without a meet or a recording, the stub is
     * hidden.
     */
    private void refreshRecordCell() {
        if (meet != null) {
            final BoardResource record = meet.getMeeting();
            if (record != null) {
                if (recordView == null) {
                    recordStub.setLayoutResource(R.layout.table_cell_text_horizontal);
                    recordView = recordStub.inflate();
                    recordView.setBackgroundResource(R.drawable.input_single);
                    // Recording the registration lets onDestroy() unregister the same view.
                    registerForContextMenu(recordView);
                    recordMenuRegistered = true;
                    recordView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (recordView != null) {
                                recordView.showContextMenu();
                            }
                        }
                    });

                    TextView title = (TextView) recordView.findViewById(R.id.title);
                    title.setText(R.string.Record);
                }

                TextView subtitle = (TextView) recordView.findViewById(R.id.subtitle);
                subtitle.setTextColor(ApplicationDelegate.getColor2(R.color.belrazo_blue));
                subtitle.setText(record.getFileName());
                return;
            }
        }
        recordStub.setVisibility(View.GONE);
    }

    /**
     * Releases the board controller and nulls it, so the methods that check it return early
     * afterwards, then drops the event bus and context menu registrations made in onCreate() and
     * refreshRecordCell().
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (boardController != null) {
            boardController.cleanup();
            boardController = null;
        }

        EventBus.getInstance().unregister(this);
        if (recordMenuRegistered) {
            unregisterForContextMenu(recordView);
            recordMenuRegistered = false;
        }
    }

    /**
     * Only the recording row gets a menu; its item ids are the MENU_ constants that
     * onContextItemSelected() handles.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // play, share, copy
        if (v == recordView) {
            menu.add(0, MENU_PLAY_RECORD, 0, R.string.Play);
            menu.add(0, MENU_SHARE_RECORD, 0, R.string.Share);
            menu.add(0, MENU_FORWARD, 0, R.string.Copy_to);
        }
    }

    /**
     * Plays the recording through its playback URI, checks the sharing limit, or opens the member
     * picker for copying. Every item except a refused share is then also passed to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case MENU_PLAY_RECORD:
                if (meet == null) {
                    Logger.error("MeetInfo", "binder object is null, cannot play this record.");
                } else {
                    URI recordUrl = meet.getMeeting().getPlaybackUri();
                    if (recordUrl != null) {
                        String url = recordUrl.toString();
                        AppUtils.playVideo(ApplicationDelegate.getContext(), url);
                    } else {
                        Logger.error("MeetInfo", "url is null, cannot play this record.");
                    }
                }
                break;
            case MENU_SHARE_RECORD:
                if (boardController != null) {
                    int binderFileCount = boardController.getFileCount();
                    // handleShareError() is given the board's file count; a false result ends
                    // handling here without passing the item to the base class.
                    if (!ErrorHandler.handleShareError(getActivity(), binderFileCount)) {
                        // sharing is not allowed
                        return false;
                    }
                }
                break;
            case MENU_FORWARD:
                AppUtils.startStackActivity(getActivity(), MXStackActivity.class, MemberSelectFragment.class.getName(), null);
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Clearing only when the activity is finishing keeps the static meet for a fragment that is
     * merely paused, and drops it once the screen is leaving.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (getActivity().isFinishing()) {
            // do clear
            meet = null;
        }
    }

    //Receive the meet list update event
    @com.squareup.otto.Subscribe
    public void processEvent(Message msg) {
        switch (msg.getWhat()) {
            case 175:
                MeetListViewModel.getInstance().deleteMeet(meet);
                super.closeScreen();
                break;
            case 210:
                // The progress indicator is skipped when the fragment is detached.
                if (!isDetached()) {
                    ProgressHud.show(getActivity(), ApplicationDelegate.getString(R.string.Copying));
                }
                BoardItem3 boardItem = (BoardItem3) msg.getReplyTo();
                if (boardController != null && meet != null && boardItem != null) {
                    boardController.addResource(meet.getMeeting(), boardItem);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Cancel on the left and Done on the right; onClick() treats btn_right_text as the save action
     * and routes every other view to the base class.
     */
    @Override
    public ActionBarConfig getActionBarConfig(boolean landscape) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Meet_Info);
                actionbar.showLeftButtonAsNormal(R.string.Cancel);
                actionbar.showRightButtonAsNormal(R.string.Done);
            }
        };
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_right_text) {
            saveMeet();
        } else {
            super.onClick(v);
        }
    }

    /**
     * Compares each row with the meet and sends only the differences through the MeetEditor. It
     * also switches the session if another one was chosen, updates the device calendar and closes
     * the screen. It returns without closing when the meet, controller or editor is missing.
     */
    private void saveMeet() {
        if (meet == null || boardController == null) {
            return;
        }

        MeetEditor editor = MeetListViewModel.getInstance().getListModel();
        if (editor == null) {
            return;
        }

        boolean ischanged = false;

        // 0, calendar
        boolean addToCalendar = false;
        if (calendarRow != null) {
            addToCalendar = calendarRow.isChecked();
        }

        // 1-1, title
        String title = topicRow.getSubtitle();
        if (!TextUtils.equals(title, meet.getBoardName())) {
            editor.updateMeetTitle(meet, title);
            ischanged = true;
        }

        // 1-2, start
        Date date1 = startRow.getDate();
        Date oldStartDate = new Date(meet.getSessionStartTime());
        // 1-3, end
        Date date2 = endRow.getDate();
        Date oldEndDate = new Date(meet.getSessionEndTime());

        // Times are compared as instants, and a change to either one sends both through
        // updateMeetTime(). For example, moving only the end from 1,000,000 to 4,600,000 still
        // sends the unchanged start together with the new end.
        if (!org.apache.commons.lang3.time.DateUtils.isSameInstant(date1, oldStartDate) || !org.apache.commons.lang3.time.DateUtils.isSameInstant(date2, oldEndDate)) {
            editor.updateMeetTime(meet, date1.getTime(), date2.getTime());
            ischanged = true;
        }

        // join a session
        BoardItem3 oldValue = boardController.getSession();
        BoardItem3 newValue = ScheduleMeetModel.getInstance().getMeet();
        // This is a reference comparison: joinSession() is called only when ScheduleMeetModel now
        // holds a different object from the controller's session.
        if (newValue != oldValue) {
            boardController.joinSession(newValue);
        }

        // 2-1, agenda
        String notes = agendaInput.getText().toString();
        // The agenda is compared with the controller's request id and does not set ischanged, so
        // an agenda-only edit does not by itself rewrite an existing calendar event.
        if (!TextUtils.equals(boardController.getRequestId(), notes)) {
            editor.updateMeetDescription(meet, notes);
        }

        String eventLocation = String.format("belrazo://?action=meetlist&boardid=%s",
                meet.getBoardKey());
        // If the switch is off, any event with this location is deleted. If it is on, an event is
        // saved when the title or time changed or when no event existed. If it is on and nothing
        // changed while an event is present, the event is left alone.
        if (!addToCalendar) {
            CalendarUtils.deleteEventByLocation(ApplicationDelegate.getContext(), eventLocation);
        } else if (addToCalendar && (ischanged || !calendarEventAdded)) {
            CalendarUtils.saveEvent(ApplicationDelegate.getContext(), date1.getTime(), date2.getTime(), title, notes, eventLocation);
        }

        closeScreen();
    }

    /**
     * Builds the bottom group: a calendar switch for an upcoming owned session and a cancel cell
     * for an active board, with the group sized to the rows actually added. For example, with both
     * the count is 2, the switch takes index 0 and cancel index 1; with only cancel the count is 1
     * and cancel still takes index 1, because row is incremented before it is used.
     */
    @Override
    protected void addCalendarRow() {
        // grouped rows 1
        boolean hasCalendar = BinderDisplayUtils.isUpcomingOwnedSession(meet);
        int rows = (hasCalendar ? 1 : 0);
        // 1-2, cancel
        final boolean canCancel = BinderDisplayUtils.isActiveBoard(meet);
        if (canCancel) {
            rows++;
        }
        int row = 0;
        // 1-1, add to calendar
        if (hasCalendar) {
            CellItem item = new CellItem(0, 1, row, 2, rows);
            calendarRow = new CheckRow(getActivity(), item);
            calendarRow.setStateOn(true);
            calendarRow.setTitle(R.string.Add_to_calendar);
            bottomLayout.addView(calendarRow);
        }

        // 1-2, delete meet
        if (canCancel) {
            row++;
            CellItem item = new CellItem(0, 1, row, 2, rows);
            cancelMeetCell = new TextCell(getActivity(), item);
            cancelMeetCell.setOnCellClickListener(this);
            cancelMeetCell.setTitle(R.string.Cancel_Meet);
            cancelMeetCell.setTitleTextColor(Color.RED);
            cancelMeetCell.setSubtitle(0);
            bottomLayout.addView(cancelMeetCell);

            // A started session keeps the cancel cell visible but greyed out and unclickable.
            if (meet.isCurrentSessionStarted()) {
                // disable cancel
                cancelMeetCell.setEnabled(false);
                cancelMeetCell.setClickable(false);
                cancelMeetCell.setTitleTextColor(Color.GRAY);
            }
        }
        bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Group 0, row 1 shares the meet link if there is one, and the event still goes on to the base
     * class. Only group 1, row 1, which asks to delete the meet, is marked handled and kept from
     * the base class.
     */
    @Override
    public void onCellSelect(View v, CellItem cell) {
        boolean handled = false;
        switch (cell.getGroup()) {
            case 0:
                switch (cell.getRow()) {
                    case 1:
                        // show share sheet
                        if (meet != null) {
                            String meetUrl = meet.getSessionUrl();
                            if (!TextUtils.isEmpty(meetUrl)) {
                                ShareMenu.shareText(meetUrl);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (cell.getRow()) {
                    case 1:
                        handled = true;
                        // delete
                        confirmDeleteMeet();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (!handled) {
            super.onCellSelect(v, cell);
        }
    }

    /**
     * Every attendee gets Remove (id 0). Item 1 is added for a contact that is not registered,
     * labeled Profile, and for a registered one that passes hasRecordingPermission(), labeled Team
     * Profile. removeAttendee() routes id 1 to openMemberDetail().
     */
    @Override
    protected void buildAttendeeMenu(Menu menu, ContactItem<?> item) {
        if (!item.isRegisteredUser() || hasRecordingPermission(item)) {
            menu.add(0, 1, 0, item.isRegisteredUser() ? R.string.Team_Profile : R.string.Profile);
        }
        menu.add(0, 0, 0, R.string.Remove);
    }

    // whether the contact is a team with a member whose matchesQuery() is true
    private boolean hasRecordingPermission(ContactItem<?> item) {
        // Only a UserProfile that is a team board with a non-null group can return true; any other
        // data returns false.
        Object data = item.getData();
        if ((data instanceof UserProfile)) {
            UserProfile user = (UserProfile) data;
            if (user.isTeamBoard()) {
                BinderGroup group = user.getBoardContact();
                if (group != null) {
                    List<MemberItem> items = group.getMembers();
                    for (MemberItem entry : items) {
                        if (entry.matchesQuery()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tapping the current user opens their own detail directly. Other attendees get the base class
     * menu only in an upcoming owned session and otherwise just open the detail view. A view
     * without a holder tag is ignored.
     */
    @Override
    protected void showAttendeeMenu(View anchor) {
        final InvitedMembersAdapter.ViewHolder holder = (InvitedMembersAdapter.ViewHolder) anchor.getTag();
        if (holder == null) {
            return;
        }

        // if not active, view only
        final ContactItem<?> item = holder.item;

        Object data = item.getData();
        if ((data instanceof UserProfile) && ((UserProfile) data).isSelf()) {
            // my own profile
            openMemberDetail(item);
            return;
        }

        boolean hasReaonser = BinderDisplayUtils.isUpcomingOwnedSession(meet);
        if (hasReaonser) {
            super.showAttendeeMenu(anchor);
        } else {
            openMemberDetail(item);
        }
    }


    /**
     * Handles the attendee menu. Id 1 opens the contact detail. Id 0 asks for confirmation for a
     * UserProfile and, on confirm, calls countUserPages() for that user on the controller. A null
     * contact, other data types and other ids do nothing.
     */
    @Override
    protected void removeAttendee(MenuItem item, View attendeeView, final ContactItem<?> contact) {
        switch (item.getItemId()) {
            case 1:
                openMemberDetail(contact);
                return;
            case 0: {
                if (contact == null) {
                    break;
                }
                Object data = contact.getData();
                if (data instanceof UserProfile) {
                    final UserProfile user = (UserProfile) data;

                    // ask user if want to remove this user
                    String title = null;
                    String msg = ApplicationDelegate.getFormattedString(R.string.Do_you_want_to_remove_from_Meet, ContactItem.nameOfUser(user));
                    MXAlertDialog.ConfirmCallback callback = new MXAlertDialog.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            // user confirmed, do update
                            if (boardController != null && data != null) {
                                boardController.countUserPages(user);
                            }
                        }

                        @Override
                        public void onCancel() {
                            // user cancelled
                        }
                    };
                    MXAlertDialog.showConfirm(getActivity(), title, msg, R.string.Remove, callback);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Routes by data type. A ContactProfile opens ContactMemberFragment, a team-board UserProfile
     * opens a read-only TeamDetailsFragment, and any other UserProfile opens a non-editable
     * UserProfileFragment; any other data is ignored. The subject is placed in UserContactModel or
     * EmptyListListener.sharedBoard just before the launch, not in the arguments.
     */
    private void openMemberDetail(ContactItem<?> contact) {
        if (contact == null) {
            return;
        }

        // detail
        Object data = contact.getData();
        if (data instanceof ContactProfile) {
            UserContactModel.getInstance().setSelectedContact(contact);

            Bundle args = new Bundle();
            // use false as default
            args.putBoolean("show_remove_from_contacts", false);
            AppUtils.startStackActivity(getActivity(), MXStackActivity.class, ContactMemberFragment.class.getName(), args);
        } else if (data instanceof UserProfile) {
            if (((UserProfile) data).isTeamBoard()) { // if it's a team board, open share detail view
                EmptyListListener.sharedBoard = ((UserProfile) data).getBoardContact();
                Bundle args = new Bundle();
                args.putBoolean("read_only", true);
                AppUtils.startStackActivity(getActivity(), MXStackActivity.class, TeamDetailsFragment.class.getName(), args);
            } else {
                UserContactModel.getInstance().setCurrentGroup((UserProfile) data);
                Bundle args = new Bundle();
                args.putInt("invite_type", 7);
                args.putBoolean("editable", false);
                AppUtils.startStackActivity(getActivity(), MXStackActivity.class, UserProfileFragment.class.getName(), args, true);
            }
        }
    }

    //When click the action trash icon  in schedule meeting
    private void confirmDeleteMeet() {
        if (meet == null) {
            return;
        }

        if ((meet.isCurrentSessionStarted()) && (!meet.isCurrentSessionEnded())) {
            AppUtils.showToast(getActivity(), getString(R.string.Meet_In_Progress));
            return;
        }

        // prompt to confirm
        String title = null;
        String msg = getString(R.string.Do_you_want_to_delete_this_scheduled_meeting_);

        MXAlertDialog.ConfirmCallback callback = new MXAlertDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // user confirmed, do update
                MeetListViewModel.getInstance().deleteMeet(meet);
                // The qualified super call is needed because this runs inside the anonymous
                // callback, where a plain super would refer to the callback's own superclass.
                MeetInfoFragment.super.closeScreen();
            }

            @Override
            public void onCancel() {
                // user cancelled
            }
        };
        MXAlertDialog.showConfirm(getActivity(), title, msg, R.string.Delete, callback);
    }

    @Override
    protected void onDateChanged() {
        // refresh the attendees on start-end change
        submit();
    }
}
