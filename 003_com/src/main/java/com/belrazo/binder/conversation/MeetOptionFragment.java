/*
 * Lets the user pick the members and topic for a meeting, then either start it at once or pass the
 * choices on to scheduling. Members reach the MeetMemberAdapter grid from two places: board events
 * posted on the EventBus for this session's board, and the default contact list that is loaded
 * when CreateMeetModel reports event type 102 to boardObserver. Selection changes through taps on
 * single cells and through a double tap that flips selectAllEnabled for the whole grid; that flag
 * also decides whether newly added users start selected, and it survives recreation through the
 * saved state. startMeet turns the selected items into email, phone and group id lists for
 * MeetManager, while scheduleMeet hands them to ScheduleMeetModel. onCreate registers with both
 * models and the bus, and onDestroy undoes each registration and cleans up the member source.
 */
package com.belrazo.binder.conversation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.ColorPalette;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderGroup;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.CreateMeetModel;
import com.belrazo.binder.board.InviteContactsModel;
import com.belrazo.binder.board.MeetSessionState;
import com.belrazo.binder.board.ScheduleMeetModel;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.board.UserProfileModel;
import com.belrazo.binder.browser2.QueuedFragment;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.contacts.ContactListHelper;
import com.belrazo.binder.event.PairEvent;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.meet.ScheduleMeetFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MeetOptionFragment extends QueuedFragment
        implements
        View.OnClickListener, AdapterView.OnItemClickListener, EditTopicDialog.TopicListener, Observer {

    private Button scheduleButton;
    private Button startButton;
    private MeetMemberAdapter memberAdapter;
    /**
     * Board whose users fill the grid when it finishes loading. This fragment owns it and calls
     * cleanup on it in onDestroy.
     */
    private BoardBase memberSource;

    private GridView gridView;

    private View topicRow;
    private TextView topicText;
    /**
     * When true, newly added users start selected and the next double tap clears every cell. A
     * single deselect turns it off, and checking the last unchecked member turns it back on.
     */
    private boolean selectAllEnabled = true;

    /**
     * Board of the current meet session. It filters out bus events about other boards and is
     * passed to scheduling as the previous meet. It may be null, which onCreate only logs.
     */
    private BoardItem3 board;

    /**
     * Factory that attaches the member source to the instance before the fragment is added.
     */
    public static MeetOptionFragment newInstance(BoardBase source) {
        MeetOptionFragment f = new MeetOptionFragment();
        f.setMemberSource(source);
        return f;
    }

    public void setMemberSource(BoardBase source) {
        this.memberSource = source;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.board = MeetSessionState.getInstance().getBoard();
        if (this.board == null) {
            Logger.error("MeetOptionFragment", "onCreate(), mUserBoard is null.");
        }
        CreateMeetModel.getInstance().initialize();
        // boardObserver receives the model's contact events and loads the default members on type
        // 102. The fragment is also added as a plain Observer, but its own update method ignores
        // every notification.
        CreateMeetModel.getInstance().registerListener(boardObserver);
        CreateMeetModel.getInstance().addObserver(this);
        // Created here, before any view exists, so bus events and boardObserver can fill it before
        // onViewCreated attaches it to the grid.
        memberAdapter = new MeetMemberAdapter(ApplicationDelegate.getContext());

        EventBus.getInstance().register(this);

        // Restores the double-tap state; the default of true means every member starts selected.
        if (savedInstanceState != null) {
            selectAllEnabled = savedInstanceState.getBoolean("select_all", true);
        }
    }

    /**
     * Undoes each registration made in onCreate and releases the member source, which only this
     * fragment cleans up.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
        if (memberSource != null) {
            memberSource.cleanup();
            memberSource = null;
        }
        CreateMeetModel.getInstance().unregisterListener(boardObserver);
        CreateMeetModel.getInstance().deleteObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_meet_option, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        topicRow = view.findViewById(R.id.line_meet_topic);
        topicRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditTopic();
            }
        });

        gridView = (GridView) view.findViewById(android.R.id.list);

        // Column width is badgeSize92[0] dp times density, truncated to whole pixels.
        float density = AppUtils.getDensity(ApplicationDelegate.getContext());
        int width;
        if (AndroidUtils.isTablet(ApplicationDelegate.getContext())) {
            width = (int) (ColorPalette.badgeSize92[0] * density);
        } else {
            width = (int) (ColorPalette.badgeSize92[0] * density);
        }
        gridView.setColumnWidth(width);
        gridView.setAdapter(memberAdapter);
        gridView.setOnItemClickListener(this);

        scheduleButton = (Button) view.findViewById(R.id.btn_schedule_meet);
        scheduleButton.setOnClickListener(this);
        scheduleButton.setVisibility(View.GONE);

        startButton = (Button) view.findViewById(R.id.btn_start_meet);
        startButton.setOnClickListener(this);

        // Forwards touches on the grid to gestureDetector, so a double tap reaches
        // DoubleTapListener.
        gridView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        topicText = (TextView) view.findViewById(R.id.tv_meet_topic);
        // The default topic names the user by the first non-empty value among user id, display
        // name and user name.
        String uid = UserProfileModel.getInstance().getUserId();
        if (TextUtils.isEmpty(uid)) {
            uid = UserProfileModel.getInstance().getDisplayName();
        }
        if (TextUtils.isEmpty(uid)) {
            uid = UserProfileModel.getInstance().getUserName();
        }
        topicText.setText(ApplicationDelegate.getFormattedString(R.string._Meet, uid));
        // After recreation, a dialog restored by the fragment manager is found by its tag and
        // given this fragment again as its listener, so topic edits still reach onTopicChanged.
        if (savedInstanceState != null) {
            EditTopicDialog topicDialog = (EditTopicDialog) getFragmentManager().findFragmentByTag("editTopic");
            if (topicDialog != null) {
                topicDialog.setListener(this);
            }
        }
    }


    /**
     * Opens EditTopicDialog seeded with the current topic under the tag "editTopic", the same tag
     * onViewCreated looks up after recreation. It returns early when the view has not been created
     * yet.
     */
    private void showEditTopic() {
        if (topicText == null) {
            return;
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("editTopic");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        EditTopicDialog newFragment = EditTopicDialog.newInstance(topicText.getText().toString());
        newFragment.setListener(this);
        newFragment.show(getFragmentManager(), "editTopic");
    }

    /**
     * Sends gestures on the grid to DoubleTapListener.
     */
    private GestureDetector gestureDetector = new GestureDetector(getActivity(), new DoubleTapListener());

    /**
     * Empty text is ignored, so the dialog cannot clear the topic.
     */
    @Override
    public void onTopicChanged(String text) {
        if (topicText != null && !TextUtils.isEmpty(text)) {
            topicText.setText(text);
        }
    }

    /**
     * Each double tap flips selectAllEnabled and pushes the new state onto every item, so an
     * all-checked grid becomes all unchecked. Returning false leaves the event unconsumed.
     */
    public class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            selectAllEnabled = !selectAllEnabled;
            applySelectAll();
            return false;
        }
    }

    /**
     * Saves the double-tap flag under the key that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("select_all", selectAllEnabled);
    }

    /**
     * One listener serves both buttons, so it dispatches on the view id.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.btn_left_text == id) {
            goBack();
        } else if (R.id.btn_start_meet == id) {
            startMeet();
        } else if (R.id.btn_schedule_meet == id) {
            scheduleMeet();
        }
    }

    /**
     * Resets ScheduleMeetModel, stores this session's board as the previous meet and adds the
     * selected members, then opens ScheduleMeetFragment in a new stack activity with the current
     * topic and finishes this activity. A true result from checkInviteLimit stops it before
     * anything opens, though the model has already been reset by then.
     */
    private void scheduleMeet() {

        // show schedule meet
        ScheduleMeetModel.getInstance().init();
        ScheduleMeetModel.getInstance().reset();
        ScheduleMeetModel.getInstance().setPreviousMeet(board);

        if (memberAdapter != null) {
            List<ContactItem<?>> list = memberAdapter.getSelectedItems();
            if (UserProfileModel.getInstance().checkInviteLimit(list.size())) {
                return;
            }

            ScheduleMeetModel.getInstance().addContacts(list);
        }

        Bundle bundle = new Bundle();
        bundle.putInt("schedule_type", 1);
        bundle.putBoolean("invitation_feature_enabled", false);
        bundle.putString("input_topic",
                topicText != null ? topicText.getText().toString() : null);

        AppUtils.startStackActivityWithFragment(getActivity(), MXStackActivity.class, ScheduleMeetFragment.class, bundle);
        AppUtils.finishActivity(getActivity());
    }

    /**
     * Handles board events from the bus. Events that arrive while the fragment is detached, or
     * whose extra is not this session's board, are dropped.
     */
    @com.squareup.otto.Subscribe
    public void onBoardViewEvent(PairEvent event) {
        if (isDetached() || event.getExtra() != board) {
            return;
        }

        switch (event.getCode()) {
            // Code 5 carries a UserProfile to add. The current user is skipped, and the new item
            // starts selected or not according to selectAllEnabled. Auto-notify is turned off so
            // that the add and the sort cause a single refresh. An item already present, as judged
            // by equals, is not added again.
            case 5:
                if (memberAdapter == null) {
                    return;
                }
                Object object = event.getPayload();
                if (object instanceof UserProfile) {
                    Logger.debug("MeetOptionFragment", "Action_boardUserCreated");
                    UserProfile user = (UserProfile) object;
                    if (user.isSelf()) {
                        return;
                    }
                    memberAdapter.setNotifyOnChange(false);
                    ContactItem<UserProfile> contactItem = new ContactItem<UserProfile>(user);
                    contactItem.setSelected(selectAllEnabled);
                    if (memberAdapter.indexOf(contactItem) == -1) {
                        memberAdapter.add(contactItem);
                        memberAdapter.sort();
                        memberAdapter.notifyDataSetChanged();
                    }
                }
                break;
            // Code 6 only redraws the grid with its current items.
            case 6:
                if (memberAdapter != null) {
                    memberAdapter.notifyDataSetChanged();
                }
                break;
            // Code 7 removes the item whose data is the payload object itself, then redraws the
            // grid.
            case 7:
                if (memberAdapter != null) {
                    memberAdapter.removeItemByData(event.getPayload());
                    memberAdapter.notifyDataSetChanged();
                }
                break;
            // Code 54 rebuilds the grid from memberSource: it clears the grid, adds each non-self
            // user once, sorts, then selects everyone regardless of selectAllEnabled. If getUsers
            // returns null, the old items stay but are still all selected. Afterwards the start
            // button is shown and the schedule button hidden.
            case 54:
                Log.d("MeetOptionFragment", "Action_onBoardLoadSuccess");
                if (memberSource != null && memberAdapter != null) {
                    memberAdapter.setNotifyOnChange(false);
                    List<UserProfile> users = memberSource.getUsers();
                    if (users != null) {
                        memberAdapter.clear();
                        for (UserProfile u : users) {
                            if (u.isSelf()) {
                                continue;
                            }
                            ContactItem<UserProfile> ci = new ContactItem<UserProfile>(u);
                            if (memberAdapter.indexOf(ci) != -1) {
                                continue;
                            }
                            memberAdapter.add(ci);
                        }
                        memberAdapter.sort();
                    }
                    memberAdapter.selectAll();
                    memberAdapter.notifyDataSetChanged();
                    if (scheduleButton != null) {
                        scheduleButton.setVisibility(View.GONE);
                    }
                    if (startButton != null) {
                        startButton.setVisibility(View.VISIBLE);
                    }
                }
                break;
            // Code 59 is only logged, and the grid keeps its contents.
            case 59:
                Log.d("MeetOptionFragment", "Action_onBoardLoadFailed");
                break;
            default:
                break;
        }
    }

    /**
     * Aborts when MeetManager reports a meet already in progress. Each selected item is sorted
     * into the three lists: a group adds its group id, and any other item adds its label as an
     * email or, when the label is empty, its secondary sort key as a phone id. A null item aborts
     * the whole start.
     */
    private void startMeet() {

        if (MeetManager.checkMeetInProgress(true)) {
            return;
        }

        List<String> nonRegIds = new ArrayList<String>();
        List<String> emails = new ArrayList<String>();
        List<String> groupIds = new ArrayList<String>();
        if (memberAdapter != null) {
            List<ContactItem<?>> list = memberAdapter.getSelectedItems();
            if (list != null && !list.isEmpty()) {
                for (int i = 0; i < list.size(); i++) {
                    ContactItem<?> item = list.get(i);
                    if (item == null) {
                        return;
                    }
                    // A registered user also adds its team name to groupIds before falling through
                    // to the email or phone branch, so one user can land in two lists. For
                    // example, if only the third item counts as registered, a group, a contact
                    // with just an email and a registered user with an email yield two group ids,
                    // two emails and no phone ids.
                    if (item.isRegisteredUser()) {
                        groupIds.add(((UserProfile) item.getData()).getTeamName());
                    }

                    if (item.isGroupItem()) {
                        groupIds.add(((BinderGroup) item.getData()).getGroupId());
                    } else {
                        String email = item.getLabel();
                        String phone = item.getSecondarySortKey();
                        if (!TextUtils.isEmpty(email)) {
                            emails.add(email);
                        } else if (!TextUtils.isEmpty(phone)) {
                            nonRegIds.add(phone);
                        }
                    }
                }
            }
        }

        String topic = null;
        if (topicText != null) {
            topic = topicText.getText().toString();
        }

        // The invite limit is checked against the full selected count after the lists are built; a
        // true result stops the start.
        if (UserProfileModel.getInstance().checkInviteLimit(memberAdapter.getSelectedItems().size())) {
            return;
        }

        // On success the live meet screen opens and this activity finishes. The failure callback
        // does nothing, so the user stays on this screen.
        MeetManager.startCall2(topic, emails, nonRegIds, groupIds, new MeetManager.MeetStartListener() {
            @Override
            public void onMeetStarted(String topic, BoardBase userBoard) {
                //start meet
                LiveMeetActivity.startLiveMeet2(MeetOptionFragment.this.getActivity());
                goBack();
            }

            @Override
            public void onMeetStartFailed(int code, String message) {

            }
        });
    }

    /**
     * Pushes selectAllEnabled onto every item in the grid, the Invite tile included.
     */
    private void applySelectAll() {
        if (memberAdapter != null) {
            if (selectAllEnabled) {
                memberAdapter.selectAll();
            } else {
                memberAdapter.deselectAll();
            }
        }
    }

    /**
     * The Invite tile opens the invite screen, and the current user's own cell cannot be toggled.
     * Any other cell flips its selection.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object object = parent.getAdapter().getItem(position);
        if (object == MeetMemberAdapter.inviteItem) {
            inviteMembers();
        } else if (object instanceof ContactItem<?>) {
            ContactItem<?> contact = (ContactItem<?>) object;
            Object data = contact.getData();
            if ((data instanceof UserProfile) && ((UserProfile) data).isSelf()) {
                return;
            }
            toggleItem(contact);
        }
    }

    /**
     * Invite type 8 matches the type that loadDefaultMembers reads from ContactListHelper.
     */
    private void inviteMembers() {
        Bundle bundle = new Bundle();
        bundle.putInt("invite_type", 8);
        AppUtils.startStackActivity(getActivity(), MXInviteActivity.class, bundle);
    }

    /**
     * Keeps selectAllEnabled in step with taps: clearing any cell turns it off, and checking the
     * last unchecked member turns it on, so the next double tap deselects everyone. For example,
     * with three members of which two are checked, checking the third makes allSelected return
     * true.
     */
    private void toggleItem(ContactItem<?> item) {
        if (memberAdapter == null || item == null) {
            return;
        }
        item.setSelected(!item.isSelected());
        if (!item.isSelected()) {
            selectAllEnabled = false;
        } else if (memberAdapter.allSelected()) {
            selectAllEnabled = true;
        }
        memberAdapter.notifyDataSetChanged();
    }

    /**
     * Casts every notification to ContactEvent and acts only on type 102.
     */
    private Observer boardObserver = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            InviteContactsModel.ContactEvent event = (InviteContactsModel.ContactEvent) data;
            switch (event.type) {
                case 102:
                    loadDefaultMembers();
                    break;
            }
        }
    };

    /**
     * Adds the default invitees to the grid. Each model contact is cloned, and the clone is marked
     * selected and added unless the adapter already contains it. The grid is then sorted and
     * redrawn once. A null model leaves the grid untouched.
     */
    private void loadDefaultMembers() {
        if (memberAdapter == null) {
            return;
        }
        InviteContactsModel model = ContactListHelper.getDataForType(8);
        if (model != null) {
            List<ContactItem<?>> list = model.getContacts();
            if (list != null) {
                for (ContactItem<?> ci : list) {
                    ContactItem<?> cci = (ContactItem<?>) ci.clone();
                    cci.setSelected(true);
                    if (memberAdapter.contains(cci)) {
                        continue;
                    }
                    memberAdapter.add(cci);
                }
            }
            memberAdapter.sort();
            memberAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Notifications that CreateMeetModel sends to the fragment itself are ignored; boardObserver
     * handles the model's events.
     */
    @Override
    public void update(Observable observable, Object data) {

    }

    /**
     * Finishes the host activity rather than popping only this fragment.
     */
    private void goBack() {
        AppUtils.finishActivity(getActivity());
    }
}
