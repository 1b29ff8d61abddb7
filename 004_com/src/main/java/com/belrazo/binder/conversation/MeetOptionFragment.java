/*
 * Lets the user pick which members of their own user board to invite and set a meeting topic, then
 * either start a live meeting right away or pass the selection to the scheduling screen. onCreate
 * fetches the user board and registers with NotificationCenter. onActivityCreated attaches a file
 * source to that board, fills a MemberListAdapter with its non-pending members, selects them all
 * and binds the grid. Selection state lives in the adapter's ContactHelper entries and is mirrored
 * by the select-all checkbox, which checkbox clicks, grid double-taps and single-item toggles keep
 * in step. Type-102 notifications append pre-selected copies of invitees found through
 * ContactHelper2, and onDestroy releases both registrations and the file source.
 */
package com.belrazo.binder.conversation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.belrazo.binder.AppContext;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.ThemeConstants;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.Attachment;
import com.belrazo.binder.board.BinderFileSource;
import com.belrazo.binder.board.BinderListener;
import com.belrazo.binder.board.BinderManager;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardMember;
import com.belrazo.binder.board.Comment;
import com.belrazo.binder.board.EventMessage;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.NotificationCenter;
import com.belrazo.binder.board.Page;
import com.belrazo.binder.board.ScheduleSession;
import com.belrazo.binder.board.TodoItem;
import com.belrazo.binder.board.UserManager;
import com.belrazo.binder.contacts.ContactHelper;
import com.belrazo.binder.contacts.ContactHelper2;
import com.belrazo.binder.event.BoardViewEvent;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.LiveMeetManager;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.schedule.ScheduleActivity;
import com.belrazo.binder.ui.ActionBarConfig;
import com.belrazo.binder.ui.ActionBarProvider;
import com.belrazo.binder.ui.BaseFragment2;
import com.belrazo.binder.util.DeviceUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ActionBarView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MeetOptionFragment extends BaseFragment2
        implements View.OnClickListener, AdapterView.OnItemClickListener,
        EditTopicDialog.TopicListener, ActionBarProvider, BinderListener, Observer {
    private GridView contactGrid;
    private MemberListAdapter contactAdapter;
    private Button scheduleButton;
    /**
     * Unchecked whenever a single contact is deselected, and checked again by toggleContact once
     * the adapter reports every entry selected.
     */
    private CheckBox selectAllBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null. In that case onActivityCreated opens no session and leaves the adapter
        // empty, and startScheduleMeet hands a null board to ScheduleSession.
        userBoard = BinderManager.getInstance().getUserBoard();
        if (userBoard == null) {
            Logger.w("MeetOptionFragment", "onCreate(), mUserBoard is null.");
        }
        // clear() runs before both registrations so that it cannot remove the listener and
        // observer added just below.
        NotificationCenter.getInstance().clear();
        // meetObserver is added as a listener and the fragment as an Observer; onDestroy undoes
        // each one with the matching remove/delete call.
        NotificationCenter.getInstance().addListener(meetObserver);
        NotificationCenter.getInstance().addObserver(this);
    }

    private BoardItem userBoard;
    /**
     * Opened in onActivityCreated only when userBoard is non-null. onDestroy closes it and sets it
     * to null, so the close happens at most once.
     */
    private BinderFileSource meetSession;
    private Observer meetObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // The cast assumes every payload delivered to this listener is an
            // EventMessage.Notification; any other payload type throws ClassCastException.
            EventMessage.Notification msg = (EventMessage.Notification) data;
            // Only type 102 leads to a reload; every other notification is ignored.
            if (msg.type != 102) {
                return;
            }

            // Can arrive before onActivityCreated has built the adapter, in which case
            // loadInvitees returns without doing anything.
            loadInvitees();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (meetSession != null) {
            meetSession.close();
            meetSession = null;
        }

        NotificationCenter.getInstance().removeListener(meetObserver);
        NotificationCenter.getInstance().deleteObserver(this);
    }

    private View topicRow;
    private TextView topicView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_meet_option, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tapping anywhere on the topic row opens the edit dialog, which is seeded with the
        // current topic text.
        topicRow = view.findViewById(R.id.line_meet_topic);
        topicRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditTopicDialog();
            }
        });

        contactGrid = (GridView) view.findViewById(android.R.id.list);
        // Column width is circleRatio[0] times the display scale, truncated by the int cast. For
        // example, a ratio of 60 at scale 1.5 gives (int) 90.0 = 90.
        float scale = UiUtils.getScale(AppContext.getContext());
        int width;
        if (DeviceUtils.isTablet(AppContext.getContext()))
            width = (int) (ThemeConstants.circleRatio[0] * scale);
        else
            width = (int) (ThemeConstants.circleRatio[0] * scale);
        contactGrid.setColumnWidth(width);
        contactGrid.setOnItemClickListener(this);

        scheduleButton = (Button) view.findViewById(R.id.btn_schedule_meet);
        scheduleButton.setOnClickListener(this);
        // The button starts hidden, but its click listener is still set, so a visible button
        // reaches startScheduleMeet through onClick.
        scheduleButton.setVisibility(View.GONE);

        selectAllBox = (CheckBox) view.findViewById(R.id.chk_select_all);
        // Starts checked to match the selectAll() call that onActivityCreated makes on the freshly
        // filled adapter.
        selectAllBox.setChecked(true);
        selectAllBox.setOnClickListener(this);

        // Every touch on the grid goes through gestureDetector, so a double-tap flips select-all.
        // The detector's return value decides whether the grid consumes the event.
        contactGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        topicView = (TextView) view.findViewById(R.id.tv_meet_topic);
        // The default topic uses the first non-empty value among the account name, the nickname
        // and the email, tried in that order.
        String username = UserManager.getInstance().getName();
        if (TextUtils.isEmpty(username)) {
            username = UserManager.getInstance().getNickName();
        }
        if (TextUtils.isEmpty(username)) {
            username = UserManager.getInstance().getEmail();
        }
        String defaultTopic = AppContext.getString(R.string._Meet, username);
        topicView.setText(defaultTopic);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Re-links an existing "editTopic" dialog, for example one restored by the
        // FragmentManager, to this instance so that onTopicChanged updates the current view.
        EditTopicDialog dialog = (EditTopicDialog) getFragmentManager().findFragmentByTag("editTopic");
        if (dialog != null) {
            dialog.setListener(this);
        }

        // The adapter is always created and bound, so with no user board the grid shows an empty
        // adapter rather than none.
        contactAdapter = new MemberListAdapter(AppContext.getContext());
        if (userBoard != null) {
            meetSession = AppContext.getBinderManager().getFileSource();
            // Attaching the fragment to the user board comes before listMembers, which reads
            // members through this session.
            meetSession.attach(this, userBoard);

            // Leaves the current user out of the invite list.
            contactAdapter.setIncludeSelf(false);

            List<BoardMember> members = meetSession.listMembers();
            if (members != null) {
                for (BoardMember member : members) {
                    // Pending members are never added here. onItemClick also refuses to toggle
                    // pending members that reach the adapter another way.
                    if (member.isPending()) {
                        continue;
                    }

                    ContactHelper<BoardMember> helper = new ContactHelper<BoardMember>(member);
                    contactAdapter.addItem(helper);
                }
                // Sorting runs once after all members are added, not on each insertion.
                contactAdapter.sortItems();
            }

            contactAdapter.selectAll();
        }
        if (contactGrid != null) {
            contactGrid.setAdapter(contactAdapter);
        }
    }

    /**
     * Does nothing until onViewCreated has set topicView. The dialog receives the current topic
     * text, and its result comes back through onTopicChanged.
     */
    private void showEditTopicDialog() {
        if (topicView == null) {
            return;
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("editTopic");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        EditTopicDialog newFragment = EditTopicDialog.newInstance(topicView.getText()
                .toString());
        newFragment.setListener(this);
        newFragment.show(getFragmentManager(), "editTopic");
    }

    @Override
    public void onTopicChanged(String newTopic) {
        // An empty or null topic from the dialog is ignored, so the previous topic stays.
        if (topicView != null && !TextUtils.isEmpty(newTopic)) {
            topicView.setText(newTopic);
        }
    }

    /**
     * Drives the double-tap handling of the grid's touch listener set up in onViewCreated.
     */
    private GestureDetector gestureDetector = new GestureDetector(getActivity(), new SelectAllGestureListener());

    public class SelectAllGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Flips the checkbox first, because toggleSelectAll reads the box's new state to
            // choose between selectAll and deselectAll. Returning false reports the tap as not
            // consumed.
            selectAllBox.setChecked(!selectAllBox.isChecked());
            toggleSelectAll(selectAllBox);
            return false;
        }
    }

    @Override
    public ActionBarConfig createActionBarConfig(boolean hasMenu) {
        // The right button reads "Start Meet" and the left "Cancel"; their clicks arrive in
        // onClick as btn_right_text and btn_left_text.
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setRightButtonTextColor(AppContext.getColor(R.color.belrazo_orange));
                actionBarView.setTitle(R.string.Invite);
                actionBarView.setLeftButtonText(R.string.Cancel);
                actionBarView.setRightButtonText(R.string.Start_Meet);
            }
        };
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (R.id.btn_left_text == id) {
            finishActivity();
        } else if (R.id.btn_right_text == id) {
            startMeet();
        } else if (R.id.btn_schedule_meet == id) {
            startScheduleMeet();
        } else if (R.id.chk_select_all == id) {
            toggleSelectAll(v);
        }
    }

    private void startScheduleMeet() {
        // The shared ScheduleSession is reset and its participants cleared before the board and
        // invitees are set, so that state from an earlier scheduling run does not carry over.
        ScheduleSession.getInstance().reset();
        ScheduleSession.getInstance().clearParticipants();
        ScheduleSession.getInstance().setBoard(userBoard);
        if (contactAdapter != null) {
            List<ContactHelper> selectedMembers = contactAdapter.getSelectedMembers();
            ScheduleSession.getInstance().setInvitees(selectedMembers);
        }

        // ScheduleActivity reads the schedule type, the invitation flag and the typed topic from
        // this bundle; the topic is null if the view was never created.
        Bundle bundle = new Bundle();
        bundle.putInt("schedule_type", 1);
        bundle.putBoolean("invitation_feature_enabled", false);
        String inputTopic = null;
        if (topicView != null) {
            inputTopic = topicView.getText().toString();
        }
        bundle.putString("input_topic", inputTopic);
        // Opens ScheduleActivity hosted in MXStackActivity, then finishes the current activity so
        // that going back does not return to this screen.
        UiUtils.startActivity(getActivity(), MXStackActivity.class, ScheduleActivity.class, bundle);
        UiUtils.finish(getActivity());
    }

    private void startMeet() {
        // Returns without doing anything if LiveMeetManager reports a meeting already active.
        if (LiveMeetManager.isMeetActive(true)) {
            return;
        }

        // Each selected contact contributes one address: its email when non-empty, otherwise its
        // phone, and nothing if both are empty. For example, contacts (a@x, none), (none, 555),
        // (none, none) give emails [a@x] and phones [555].
        List<String> emails = new ArrayList<String>();
        List<String> phones = new ArrayList<String>();
        if (contactAdapter != null) {
            List<ContactHelper> selectedContacts = contactAdapter.getSelectedMembers();
            if (selectedContacts != null && !selectedContacts.isEmpty()) {
                for (int i = 0; i < selectedContacts.size(); ++i) {
                    ContactHelper contact = selectedContacts.get(i);
                    if (contact == null) {
                        return;
                    }

                    String email = contact.getEmail();
                    String phone = contact.getPhone();
                    if (!TextUtils.isEmpty(email)) {
                        emails.add(email);
                    } else if (!TextUtils.isEmpty(phone)) {
                        phones.add(phone);
                    }
                }
            }
        }

        String inputTopic = null;
        if (topicView != null) {
            inputTopic = topicView.getText().toString();
        }
        // The listener runs only once LiveMeetManager reports the meeting started; it then opens
        // the live meeting screen and closes this one.
        LiveMeetManager.startMeet(inputTopic, emails, phones, new LiveMeetManager.MeetStartListener() {
            @Override
            public void onMeetStarted(String newMeetId, BinderFileSource meetSessionIn) {
                LiveMeetActivity.startLiveMeet2(MeetOptionFragment.this.getActivity());
                finishActivity();
            }
        });
    }

    /**
     * Uses the state of selectAllBox rather than the clicked view v, so the double-tap path and
     * the checkbox click behave the same way.
     */
    private void toggleSelectAll(View v) {
        if (contactAdapter != null) {
            if (selectAllBox.isChecked()) {
                contactAdapter.selectAll();
            } else {
                contactAdapter.deselectAll();
            }
        }
    }

    private void finishActivity() {
        UiUtils.finish(getActivity());
    }

    /**
     * The callbacks from here down to onFinishFailed have empty bodies, except onDenied, which
     * forwards its error.
     */
    @Override
    public void onBinderLoad() {

    }

    @Override
    public void onBinderItemAdd(Page newItem) {

    }

    @Override
    public void onBinderItemUpdate(Page newItem) {

    }

    @Override
    public void onBinderItemDelete(Page oldItem) {

    }

    @Override
    public void onBinderSyncDone() {

    }

    @Override
    public void onBinderMemberAdd(BoardMember addedMember) {

    }

    @Override
    public void onBinderMemberUpdate(BoardMember newMember) {

    }

    @Override
    public void onBinderMemberDelete(BoardMember removedMember) {

    }

    @Override
    public void onBinderResumed() {

    }

    @Override
    public void onBinderError(int errCode, String errMsg) {

    }

    @Override
    public void onBinderReset() {

    }

    @Override
    public void onBinderSessionTimeout(int errCode, String errMsg) {

    }

    @Override
    public void onBinderClosed() {

    }

    @Override
    public void onBinderWeakNetwork(int errCode, String errMsg) {

    }

    @Override
    public void onBinderDeleted() {

    }

    @Override
    public void onDenied(int errorCode, String message) {
        // Wraps the denial's code and message in a BoardViewEvent of kind 4 and posts it to the
        // shared event bus for other subscribers.
        BoardViewEvent event = new BoardViewEvent(4, this);
        event.setCode(errorCode);
        event.setMessage(message);
        EventBusHolder.getBus().post(event);
    }

    @Override
    public void onItemsListed(List<Page> items, String message) {

    }

    @Override
    public void onFailedWithReason(int errCode, String errMessage, String tag) {

    }

    @Override
    public void onResult(String s, String s1) {

    }

    @Override
    public void onFailed(int errCode, String errMessage) {

    }

    @Override
    public void onProgress(long percent, long total, Object token) {

    }

    @Override
    public void onSuccess(Object token) {

    }

    @Override
    public void onCompleted(Object token) {

    }

    @Override
    public void onUploadProgress(long percent, long total, Object token) {

    }

    @Override
    public void onRetry(Object token) {

    }

    @Override
    public void onReject(Object token) {

    }

    @Override
    public void onFileAdded(Comment addedItem) {

    }

    @Override
    public void onFileChanged(Comment updatedItem) {

    }

    @Override
    public void onFileDeleted(Comment deletedItem) {

    }

    @Override
    public void onPageAdded(FeedItem pageItem) {

    }

    @Override
    public void onPageChanged(FeedItem pageItem) {

    }

    @Override
    public void onPageDeleted(FeedItem pageItem) {

    }

    @Override
    public void onPageScaled(FeedItem pageItem, double scale) {

    }

    @Override
    public void onPageSelected(FeedItem pageItem) {

    }

    @Override
    public void onPageLoaded(FeedItem pageItem) {

    }

    @Override
    public void onPageProgress(FeedItem pageItem, long percent, long total) {

    }

    @Override
    public void onFileFailed(String fileId, String fileName, Comment file) {

    }

    @Override
    public void onFileFailedWithCode(int errCode, String errMessage, Comment file) {

    }

    @Override
    public void onPageFailed(String pageId, String tag, FeedItem pageItem) {

    }

    @Override
    public void onPageFailedWithCode(int errCode, String errMessage, FeedItem pageItem) {

    }

    @Override
    public void onPageUpdateFailed(String pageId, String tag, FeedItem pageItem) {

    }

    @Override
    public void onPageUpdateFailedWithCode(int errCode, String errMessage, FeedItem pageItem) {

    }

    @Override
    public void onEntryFailed(String entryId, String tag, Attachment attachment) {

    }

    @Override
    public void onEntryFailedWithCode(int errCode, String errMessage, Attachment attachment) {

    }

    @Override
    public void onEmpty() {

    }

    @Override
    public void onWarning(int errCode, String errMessage) {

    }

    @Override
    public void onBinderMemberRevoke(BoardMember revokedMember) {

    }

    @Override
    public void onBinderClean() {

    }

    @Override
    public void onBinderItemProgress(Page newItem, long percent, long total) {

    }

    @Override
    public void onBinderItemUploadProgress(Page newItem, long percent, long total) {

    }

    @Override
    public void onToggled(boolean enabled) {

    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onLoad() {

    }

    @Override
    public void onPageSizeChanged(FeedItem pageItem, int width, int height) {

    }

    @Override
    public void onUnauthorized(int errCode, String errMessage) {

    }

    @Override
    public void onItemDeleted(String itemId) {

    }

    @Override
    public void onItemError(int errorCode, String message, Page item) {

    }

    @Override
    public void onItemChanged(String itemId, Page item) {

    }

    @Override
    public void onPaused() {

    }

    @Override
    public void onTimeout(int errCode, String errMessage) {

    }

    @Override
    public void onItemAdded(String itemId) {

    }

    @Override
    public void onEntryProgress(Attachment attachment, long percent, long total) {

    }

    @Override
    public void onEntryAdded(Attachment attachment) {

    }

    @Override
    public void onEntryDeleted(Attachment attachment) {

    }

    @Override
    public void onFileLoaded(Comment file) {

    }

    @Override
    public void onTodoAdded(TodoItem todo) {

    }

    @Override
    public void onTodoChanged(TodoItem todo) {

    }

    @Override
    public void onTodoDeleted(TodoItem todo) {

    }

    @Override
    public void onResumed() {

    }

    @Override
    public void onError(int errorCode, String message) {

    }

    @Override
    public void onClosed() {

    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onStopFailed(int errCode, String errMessage) {

    }

    @Override
    public void onResultReceived(String result) {

    }

    @Override
    public void onRequestFailed(int errCode, String errMessage) {

    }

    @Override
    public void onStarted(Object token) {

    }

    @Override
    public void onAborted(Object token) {

    }

    @Override
    public void onDownloadProgress(long percent, long total, Object token) {

    }

    @Override
    public void onFinished(String result) {

    }

    @Override
    public void onFinishFailed(int errCode, String errMessage) {

    }

    /**
     * Opens MXInviteActivity with invite type 8; loadInvitees later looks up type 8 when merging
     * invitees back in.
     */
    private void openInvite() {
        Bundle args = new Bundle();
        args.putInt("invite_type", 8);
        UiUtils.startActivity(getActivity(), MXInviteActivity.class, args);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getAdapter().getItem(position);
        // The invite entry is recognised by reference identity with the adapter's static
        // inviteItem, not by equals.
        if (item == MemberListAdapter.inviteItem) {
            openInvite();
        } else if (item instanceof ContactHelper) {
            ContactHelper contact = (ContactHelper) item;
            Object c = contact.getContact();
            // Pending board members cannot be selected or deselected by tapping.
            if (c instanceof BoardMember && ((BoardMember) c).isPending()) {
                // do nothing
            } else {
                toggleContact(contact);
            }
        }
    }

    private void toggleContact(ContactHelper<?> contact) {
        if (contactAdapter == null || contact == null) {
            return;
        }

        // Deselecting always clears select-all. Selecting sets it only when the adapter then
        // reports every entry selected, so selecting 2 of 3 leaves the box unchecked.
        boolean toggle = !contact.isSelected();
        contact.setSelected(toggle);
        if (!contact.isSelected()) {
            selectAllBox.setChecked(false);
        } else {
            if (contactAdapter.areAllSelected()) {
                selectAllBox.setChecked(true);
            }
        }
        // The adapter is told to redraw after the change so the grid shows the new selection.
        contactAdapter.notifyDataSetChanged();
    }

    /**
     * The fragment is registered as an Observer in onCreate, but updates to it are ignored; the
     * reloading is handled by meetObserver.
     */
    @Override
    public void update(Observable observable, Object data) {

    }

    private void loadInvitees() {
        if (contactAdapter == null) {
            return;
        }
        // Returns without adding anything if no EventMessage of type 8 exists.
        EventMessage msg = ContactHelper2.findByType(8);
        if (msg != null) {
            List<ContactHelper> helpers = msg.getItems();
            if (helpers != null) {
                for (ContactHelper c : helpers) {
                    // Adds a clone of each helper, marked selected, rather than the helper held by
                    // the EventMessage itself, then sorts and redraws once after all are added.
                    ContactHelper duplicate = (ContactHelper) c.clone();
                    duplicate.setSelected(true);
                    contactAdapter.addItem(duplicate);
                }
            }
            contactAdapter.sortItems();
            contactAdapter.notifyDataSetChanged();
        }
    }
}
