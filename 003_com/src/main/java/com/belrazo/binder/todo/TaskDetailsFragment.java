/*
 * Shows one to-do item and lets the user edit it: a list whose header holds the assignee, due date
 * and reminder, whose rows are attachments from TaskAttachmentAdapter, and whose footer holds
 * creator, note, copy/move and delete. A Host set through setCallback supplies the board. showTask
 * then opens a SessionController for the item with this fragment as its listener, and bindTask
 * copies its fields into the views. Callbacks from that controller and messages on the shared
 * EventBus rebind parts of the screen. User edits go back through the controller, the board or the
 * user repository, depending on isFromMyTask. Whether controls are enabled depends on
 * board.isLoaded() and on whether the controller reports the item as locked.
 */
package com.belrazo.binder.todo;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardSummary;
import com.belrazo.binder.board.DocumentPageView;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.MemberItem;
import com.belrazo.binder.board.PageComment;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.SessionController;
import com.belrazo.binder.board.SessionStateListener;
import com.belrazo.binder.board.TeamGroupInfo;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.browser.FileBrowserState;
import com.belrazo.binder.browser.SelectFilesFragment;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.BaseFragment;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.event.FileEvent;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.event.PairEvent;
import com.belrazo.binder.member.AssigneeListFragment;
import com.belrazo.binder.pageview.PageViewLauncher;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.DateTimePicker;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.widget.ProgressHud;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import net.londatiga.android.ActionItem;

/**
 * Serves as the click and editor-action listener for its own views, the action-sheet listener for
 * the copy/move sheet, the attachment listener for the adapter, the action-bar provider and the
 * session listener for the opened to-do controller.
 */
public class TaskDetailsFragment extends BaseFragment implements View.OnClickListener, 
    TextView.OnEditorActionListener, com.actionsheet.widget.ActionSheetFragment.ActionSheetListener, TaskAttachmentAdapter.AttachmentListener, ActionBarProvider, SessionStateListener {
    private final static String TAG = TaskDetailsFragment.class.getSimpleName();
    private CheckBox completedCheckBox, favoriteCheckBox;
    private ListView detailsList;
    /**
     * The item last passed to showTask, kept even when showTask returns early; repository and
     * board updates and the copy/move message use it rather than the controller.
     */
    private BoardItem task;
    /**
     * Taken from the Host in showTask and null until then; a null board is treated the same as an
     * unloaded one, which disables editing.
     */
    private BoardBase board;
    private View headerView, footerView, deleteContainer, addCommentView;
    private TextView titleText;
    private EditText titleEdit;
    private MXAvatarImageView assigneeAvatar;
    private TextView assigneeName, reminderText, dueDateText, createdByText, noteText, copyOrMoveButton, deleteTopicText,
            activityDescription, createDate, senderName, activitiesCount;
    private MXAvatarImageView senderAvatar;
    /**
     * The due-date and reminder pickers share this field, so it holds only the most recent dialog;
     * onStop dismisses it if it is showing.
     */
    protected DateTimePicker dateDialog;
    /**
     * Controller opened per task by board.openTodoDetail; while it is null isReadOnly2 reports
     * read-only, and releaseTodoModel2 resets it before a new one is opened.
     */
    private SessionController todo;
    /**
     * Rebuilt on every bindTask, so it is null until the first bind and every method touching it
     * checks for that.
     */
    private TaskAttachmentAdapter adapter;
    /**
     * Chooses whether completed and favorite changes go to the user repository (true) or to the
     * board (false); restored from saved state first, otherwise from the arguments.
     */
    private boolean isFromMyTask = false;
    private Host callback;

    /**
     * Enables or disables every editable control according to board.isLoaded(). It runs from
     * onResume, bindTask and the bus event with code 6; the bus is registered in onCreate, so
     * views may not exist yet, hence each null check.
     */
    private void updateEditState() {
        boolean container = board == null ? false : board.isLoaded();
        if (titleText != null)
            titleText.setEnabled(container);
        if (titleEdit != null)
            titleEdit.setEnabled(container);
        if (assigneeAvatar != null)
            assigneeAvatar.setEnabled(container);
        if (assigneeName != null)
            assigneeName.setEnabled(container);
        if (reminderText != null)
            reminderText.setEnabled(container);
        if (completedCheckBox != null)
            completedCheckBox.setEnabled(container);
        if (favoriteCheckBox != null)
            favoriteCheckBox.setEnabled(container);
        if (dueDateText != null)
            dueDateText.setEnabled(container);
        // The adapter gets the inverse flag, and it is redrawn so the rows pick up the new
        // read-only state.
        if (adapter != null) {
            adapter.setReadOnly(!container);
            adapter.notifyDataSetChanged();
        }
        if (deleteContainer != null) {
            deleteContainer.setEnabled(container);
        }
        if (deleteTopicText != null) {
            deleteTopicText.setEnabled(container);
        }
        if (createdByText != null) {
            createdByText.setEnabled(container);
        }
        // The add-comment entry is hidden outright, not just disabled, while the board is not
        // loaded.
        if (addCommentView != null) {
            addCommentView.setVisibility(container ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Saved state takes precedence, so a value restored after recreation is not overwritten
        // from the arguments.
        if (savedInstanceState != null) {
            isFromMyTask = savedInstanceState.getBoolean("isFromMyTask", false);
        } else {
            isFromMyTask = isFromMyTaskArg();
        }

        // Registered here and unregistered in onDestroy, so bus events can arrive before the view
        // exists or after it is destroyed.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isFromMyTask", isFromMyTask);
        super.onSaveInstanceState(outState);
    }

    private boolean isFromMyTaskArg() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getBoolean("isFromMyTask", false);
        }

        return false;
    }

    public void setCallback(Host callback) {
        this.callback = callback;
    }

    @Override
    public void onStop() {
        // Closes an open picker when the fragment stops; each later tap builds a fresh dialog.
        if (dateDialog != null && dateDialog.isShown()) {
            dateDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateEditState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_task_details, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        detailsList = (ListView) view.findViewById(R.id.details_content);
        // Offers Delete only when the item is editable and the board is loaded; group 2, item 0 is
        // the pair that onContextItemSelected handles.
        detailsList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                boolean container = board == null ? false : board.isLoaded();
                if (!isReadOnly2() && container) {
                    menu.add(2, 0, 0, R.string.Delete); // group id = 2
                }
            }

        });

        // The header is inflated without a parent and added as a list header. That shifts every
        // adapter position by one, and onContextItemSelected subtracts one to compensate.
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.task_detailview_header, null);
        assigneeName = (TextView) headerView.findViewById(R.id.tv_set_assignee);
        assigneeAvatar = (MXAvatarImageView) headerView.findViewById(R.id.riv_assignee_avatar);
        assigneeAvatar.setBorder(1, 0xffdddddd);
        assigneeName.setOnClickListener(this);
        dueDateText = (TextView) headerView.findViewById(R.id.tv_task_due_date);
        dueDateText.setOnClickListener(this);
        reminderText = (TextView) headerView.findViewById(R.id.tv_reminder_me);
        reminderText.setOnClickListener(this);
        detailsList.addHeaderView(headerView);

        addCommentView = view.findViewById(R.id.tv_add_comment);
        addCommentView.setOnClickListener(this);
        view.findViewById(R.id.last_comment_container).setOnClickListener(this);
        titleText = (TextView) view.findViewById(R.id.title_text);
        titleText.setOnClickListener(this);
        titleEdit = (EditText) view.findViewById(R.id.title_edit);
        titleEdit.setOnEditorActionListener(this);

        // The sender and activity views are looked up only further down, so on a first creation
        // they are still null here and the null checks in refreshActivityInfo skip them; when no
        // controller is open yet it returns at once, and bindTask calls it again later.
        refreshActivityInfo();

        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.task_detailview_footer, null);
        detailsList.addFooterView(footerView);
        createdByText = (TextView) footerView.findViewById(R.id.tv_delete_description);
        deleteTopicText = (TextView) footerView.findViewById(R.id.tv_delete_topic);
        footerView.findViewById(R.id.delete_container).setOnClickListener(this);
        deleteContainer = footerView.findViewById(R.id.delete_container);

        noteText = (TextView) footerView.findViewById(R.id.tv_task_note);
        noteText.setOnClickListener(this);
        copyOrMoveButton = (TextView) footerView.findViewById(R.id.tv_task_copy_or_move);
        copyOrMoveButton.setOnClickListener(this);
        completedCheckBox = (CheckBox) view.findViewById(R.id.chk_task_completed);
        favoriteCheckBox = (CheckBox) view.findViewById(R.id.chk_task_favorite);

        favoriteCheckBox.setOnClickListener(this);
        completedCheckBox.setOnClickListener(this);

        // Tells the host the views exist, so it can now call showTask, which dereferences header
        // and checkbox views without null checks.
        if (callback != null) {
            callback.onDetailsViewCreated();
        }

        senderAvatar = (MXAvatarImageView)view.findViewById(R.id.iv_sender_avatar);
        senderName = (TextView)view.findViewById(R.id.tv_sender_name);
        activityDescription = (TextView)view.findViewById(R.id.tv_activity_description);
        createDate = (TextView)view.findViewById(R.id.tv_create_date);
        activitiesCount = (TextView)view.findViewById(R.id.tv_activities_number);
    }

    /**
     * Fills the activity summary from the controller's annotations. The count label uses a plural
     * string for the size of the list. The newest entry then supplies the avatar (path of its
     * thumbnail URI, with initials as fallback), the title, a description and a relative time. For
     * FEED_TODO_COMMENT entries the description is the comment's getFileName; otherwise it is the
     * feed description. Empty strings leave the previous text untouched.
     */
    private void refreshActivityInfo() {
        if (todo == null) {
            return;
        }
        List<FeedItem> activities = todo.listAnnotations();
        if (activities != null && activitiesCount != null ) {
            int count = activities.size();
            activitiesCount.setText(ApplicationDelegate.getPluralString(R.plurals.activities, count, new Object[]{count}));
        }
        FeedItem activity = activities == null ? null : findLatestActivity(activities);
        // With no annotations, or none with a positive sequence, the sender, description and time
        // views keep whatever they showed before.
        if (activity == null) return;

        String avatarPath = null;
        URI imgUri = activity.getThumbnailUri();
        if (imgUri != null) {
            avatarPath = imgUri.getPath();
        }
        if (senderAvatar != null) {
            senderAvatar.setAvatarPicture(avatarPath, ContactItem.initialsOfUser(activity.findUser()));
        }

        String eventTitle =  BinderDisplayUtils.getFeedTitle(activity);
        if (!TextUtils.isEmpty(eventTitle) && senderName!= null) {
            senderName.setText(eventTitle);
        }

        if (activity.getType() == BinderTypes.FeedType.FEED_TODO_COMMENT) {
            PageComment pageComment = activity.getComment();

            if (pageComment != null) {
                String content = pageComment.getFileName();
                if (!TextUtils.isEmpty(content) && activityDescription != null) {
                    activityDescription.setText(content);
                }
            }
        } else {
            String eventDesc = BinderDisplayUtils.getFeedDescription(activity);
            if (!TextUtils.isEmpty(eventDesc) && activityDescription != null) {
                activityDescription.setText(eventDesc);
            }
        }

        if (createDate != null) {
            createDate.setText(AndroidUtils.formatRelativeTime(ApplicationDelegate.getContext(),activity.getCreatedTime()));
        }
    }

    /**
     * Picks the entry with the largest sequence, using a strict comparison that starts at 0.
     * Entries with sequence 0 or below are never chosen, ties keep the first one met, and an empty
     * list gives null. Example: sequences 5, 9, 9 select the first 9.
     */
    private FeedItem findLatestActivity(List<FeedItem> activities) {
        long sequenceMax = 0;
        FeedItem latest = null;
        for (FeedItem feed : activities) {
            long seq = feed.getSequence() ;
            if (seq > sequenceMax) {
                sequenceMax = seq;
                latest = feed;
            }
        }

        return latest;
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean rootScreen) {
        return new ActionBarConfig() {

            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.showRightButtonAsNormal(R.string.Close);
            }

        };
    }

    public void showDueDatePicker() {
        if (isReadOnly2())
            return;

        endTitleEdit();

        final Date date = new Date();

        // A sequence of 0 means no due date, so the picker starts at the current time; otherwise
        // it starts at the stored millisecond value.
        if (todo.getSequence() != 0) {
            date.setTime(todo.getSequence());
        }

        final GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        dateDialog = new DateTimePicker(getActivity(), calendar);
        dateDialog.setTitle(R.string.Set_due_date);
        // Save passes the picked time in milliseconds to indexOfEntryId and rebinds the due-date
        // label only when the call returns 10000.
        dateDialog.setPositiveButton(R.string.Save, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Calendar calendar = dateDialog.getTime();
                if (todo != null && calendar != null) {
                    int result = todo.indexOfEntryId(calendar.getTimeInMillis()) ;
                    if (result == 10000)
                        bindDueDate(todo);
                }
            }
        });
        // Remove passes 0 and does not rebind the label here.
        dateDialog.setNegativeButton(R.string.Remove, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (todo != null) {
                    todo.indexOfEntryId(0);
                }
            }
        });
        dateDialog.show();
    }

    /**
     * Same flow as the due-date picker. The starting time comes from the assignment's document
     * revision when an assignment exists and the revision is non-zero; Save goes through
     * indexOfRevision, and only a result of 10000 rebinds the reminder from the assignment.
     */
    public void showReminderPicker() {
        if (isReadOnly2())
            return;

        endTitleEdit();

        final Date date = new Date();

        if (todo.getAssignment() != null && todo.getAssignment().getDocumentRevision() != 0) {
            date.setTime(todo.getAssignment().getDocumentRevision());
        }

        final GregorianCalendar reminderCalendar = new GregorianCalendar();
        reminderCalendar.setTime(date);
        dateDialog = new DateTimePicker(getActivity(), reminderCalendar);
        dateDialog.setTitle(R.string.Remind_me);
        dateDialog.setPositiveButton(R.string.Save, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Calendar calendar = dateDialog.getTime();
                if (todo != null && calendar != null) {
                    int result =  todo.indexOfRevision(calendar.getTimeInMillis());
                    if (result == 10000)
                        bindReminder(todo.getAssignment());
                }
            }
        });
        dateDialog.setNegativeButton(R.string.Remove, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (todo != null) {
                    todo.indexOfRevision(0);
                }
            }
        });
        dateDialog.show();
    }

    /**
     * Handles only group 2. Item 0 deletes the attachment under the long-pressed row, and item 1
     * passes a null profile to indexOfItem. Every call falls through to the superclass result.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        switch (item.getGroupId()) {
            case 2: {
                switch (item.getItemId()) {
                    case 0: {
                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                        // the list has a header view, so the data position is one less
                        int dataPostion = info.position - 1;
                        Log.d(TAG, "onContextItemSelected try to delete dataPostion=" + dataPostion);
                        if (dataPostion >= 0 && dataPostion < adapter.getCount()) {
                            BoardSummary attachment = (BoardSummary) adapter.getItem(dataPostion);
                            if (todo != null) {
                                todo.indexOfUser(attachment);
                            }
                        }
                        break;
                    }
                    case 1: {
                        if (todo != null) {
                            todo.indexOfItem((UserProfile) null);
                        }
                        break;
                    }
                }
                break;
            }

        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Any tap first ends an open title edit, which saves the typed title, so leaving the field
        // by touching another control commits it.
        endTitleEdit();

        if (R.id.btn_right_text == id) {
            closeSelf();
        } else if (R.id.tv_add_comment == id || R.id.last_comment_container == id) {
            boolean container = board == null ? false : board.isLoaded();
            openCommentScreen(getActivity(), todo, container, id == R.id.tv_add_comment);
        } else if (R.id.tv_set_assignee == id) {
            if (isReadOnly2())
                return;
            // The assignee picker reads its source board from a static setter, because the board
            // cannot travel in the launch Bundle.
            AssigneeListFragment.setAssigneeSource(board);
            AppUtils.startStackActivity(getActivity(), MXStackActivity.class, AssigneeListFragment.class.getName(), null);
        }else if (R.id.chk_task_completed == id) {
            setTaskCompleted(completedCheckBox.isChecked());
        }else if (R.id.chk_task_favorite == id) {
            if (isReadOnly2())
                return;
            // Same routing as setTaskCompleted: the repository when opened from My Tasks,
            // otherwise the board's setTodoDone.
            if (isFromMyTask){
                UserContactModel.getInstance().getRepository().updateTodo(task, favoriteCheckBox.isChecked());
            } else if (board != null) {
                board.setTodoDone(task, favoriteCheckBox.isChecked());
            }
        } else if (R.id.delete_container == id) {
            // Asks for confirmation first; only onConfirm calls into the controller, and
            // cancelling does nothing.
            MXAlertDialog.showConfirm(ApplicationDelegate.getContext(), null,
                    ApplicationDelegate.getString(R.string.Do_you_want_to_delete_the_to_do_item),
                    R.string.Delete, new MXAlertDialog.ConfirmCallback() {

                        @Override
                        public void onConfirm() {
                            if (todo != null) {
                                todo.getUserCount();
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        } else if (R.id.tv_reminder_me == id) {
            showReminderPicker();
        } else if (R.id.tv_task_due_date == id) {
            showDueDatePicker();
        } else if (R.id.title_text == id)
            startTitleEdit();
        else if (R.id.tv_task_note == id) {
            // The note screen receives the controller through a static field, and its write access
            // through the @ReadWritePrivilege@ argument.
            TaskCommentFragment.sComment = todo;
            boolean container = board == null ? false : board.isLoaded();
            Bundle args = new Bundle();
            args.putBoolean("@ReadWritePrivilege@", container);
            AppUtils.startStackActivity(getActivity(), MXStackActivity.class, TaskCommentFragment.class.getName(), args);
        } else if (R.id.tv_task_copy_or_move == id) {
            showCopyMoveMenu(v);
        }
    }

    public static void openCommentScreen(Context context, SessionController todoModel, boolean  readWritePrivilege, boolean showAddUI){

        TaskCommentsFragment.setCommentModel(todoModel);
        Bundle args = new Bundle();
        args.putBoolean("openKeyboard", showAddUI);
        args.putBoolean("@ReadWritePrivilege@", readWritePrivilege);
        AppUtils.startStackActivity(context, MXStackActivity.class, TaskCommentsFragment.class.getName(), args);
    }
    /**
     * Copy (id 0) is always offered, and Move (id 1) only when the board is loaded. Tablets get a
     * PopupMenu anchored to the tapped view, other devices an action sheet. Both paths end in
     * sendCopyMoveEvent with the chosen id.
     */
    private void showCopyMoveMenu(View anchorView) {
        final ArrayList<ActionItem> items = new ArrayList<ActionItem>();
        items.add(new ActionItem(0, R.string.Copy_to));
        boolean readWrite = board == null ? false : board.isLoaded();
        if (readWrite)
            items.add(new ActionItem(1, R.string.Move_to));

        if(AndroidUtils.isTablet(ApplicationDelegate.getContext())) {
            final PopupMenu menu = new PopupMenu(getActivity(), anchorView);
            for (int i = 0; i < items.size(); i++) {
                ActionItem item = items.get(i);
                menu.getMenu().add(0, item.getActionId(), 0, item.getTitleResId());
            }

            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    sendCopyMoveEvent(menuItem.getItemId());
                    // Returning false leaves the click unconsumed after the event has been posted.
                    return false;
                }
            });

            menu.show();
        } else {
            com.actionsheet.widget.ActionSheetFragment.Builder dialog = com.actionsheet.widget.ActionSheetFragment.createBuilder(getActivity(), getFragmentManager());
            dialog.setCancelButtonTitle(ApplicationDelegate.getString(R.string.Cancel));
            dialog.setCancelableOnTouchOutside(true);
            dialog.setListener(this);
            dialog.setActionItems(items);
            dialog.show();
        }
    }

    @Override
    public void onDismiss(com.actionsheet.widget.ActionSheetFragment config, boolean cancel) {
    }

    @Override
    public void onOtherButtonClick(com.actionsheet.widget.ActionSheetFragment config, int which) {
        // The sheet reports a button index rather than an action id. This works because the items
        // list is in Copy, Move order, so index 0 is Copy and index 1 is Move, the same as their
        // ids.
        sendCopyMoveEvent(which);

    }

    /**
     * Posts message 219 with the task as reply-to; copy_to is true only for id 0, so any other id
     * is sent as a move.
     */
    private void sendCopyMoveEvent(int id) {
        Message msg = new Message(219);
        msg.setReplyTo(task);
        Bundle args = new Bundle();
        args.putBoolean("copy_to", id == 0);
        msg.setBundle(args);
        EventBus.getInstance().post(msg);
    }

    @com.squareup.otto.Subscribe
    public void processEvent(Message event) {
        // Ignores every message while no controller is open.
        int what = event.getWhat();
        if (todo == null) {
            return;
        }
        switch (what) {
            case 189: {
                Object obj = event.getReplyTo();
                // A null reply-to passes a null profile to indexOfItem. Otherwise the reply-to
                // must be a ContactItem; its data goes to indexOfItem for a UserProfile, to
                // indexOfRecord for a MemberItem, and any other data type is ignored.
                if (obj == null) {
                    todo.indexOfItem((UserProfile) null);
                    return;
                }
                ContactItem contact = (ContactItem) obj;
                if (contact.getData() instanceof UserProfile) {
                    todo.indexOfItem((UserProfile) contact.getData());
                } else if (contact.getData() instanceof MemberItem) {
                    todo.indexOfRecord((MemberItem) contact.getData());
                }
                break;
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void processBoardViewEvent(PairEvent event) {
        // Only code 6 is handled, and it re-evaluates which controls are enabled.
        switch (event.getCode()) {
            case 6: {
                updateEditState();
                break;
            }
        }
    }

    private void closeSelf() {
        AppUtils.dismissFragment(getActivity(), this);
    }

    /**
     * Stores the task even when it then returns because the task or host is missing. The progress
     * HUD shows while the controller opens. The previous controller is reset before a new one is
     * opened with this fragment as listener. If openTodoDetail returns null the HUD stays up, and
     * reloadTodo later dismisses it.
     */
    public void showTask(BoardItem task) {
        Log.d(TAG, "showTaskDetails");
        this.task = task;
        if (task == null || callback == null) {
            return;
        }
        ProgressHud.showEmpty(getActivity());
        board = callback.getBoard();
        releaseTodoModel2();
        if (todo == null && this.task != null)
            todo = board.openTodoDetail(task, this);
        if (todo != null) {
            ProgressHud.dismiss2();
            bindTask(todo);
        }
    }

    /**
     * Reopens the controller for the stored task on the board set by showTask; bindTask returns at
     * once if no controller results.
     */
    public void reloadTodo() {
        ProgressHud.dismiss2();
        releaseTodoModel2();
        if (todo == null && task != null)
            todo = board.openTodoDetail(task, this);
        bindTask(todo);

    }

    /**
     * Copies the model into every view. The title comes from getId; a locked item gets
     * strike-through, and OR or AND-NOT on that one flag keeps the other paint flags intact. The
     * edit field shows Unknown for an empty name. A new adapter is built, and attachments are
     * loaded from listUsers at the end.
     */
    private void bindTask(BoardItem model) {
        if (model == null)
            return;

        String name = model.getId();

        if (titleText != null) {
            if (!TextUtils.isEmpty(name))
                titleText.setText(name);

            if(model.isLocked()){
                titleText.setPaintFlags(titleText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }else{
                titleText.setPaintFlags(titleText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
        }

        if (titleEdit != null) {
            if (TextUtils.isEmpty(name))
                titleEdit.setText(R.string.Unknown);
            else
                titleEdit.setText(name);
        }

        adapter = new TaskAttachmentAdapter(this);
        if (detailsList != null) {
            detailsList.setAdapter(adapter);
        }

        refreshActivityInfo();
        bindCreatedBy(model);
        bindDueDate(model);
        bindReminder(model.getAssignment());
        bindNote(model);

        // The name is hidden while the assignee is rebound and shown again below. A linked
        // UserProfile wins: a team shows the default team avatar, anyone else a picture path plus
        // initials. Otherwise the MemberItem from getVideo is used. With neither, the Assign to
        // prompt shows and the avatar is hidden.
        assigneeName.setVisibility(View.GONE);
        UserProfile person = model.getLinkedResource();
        if (person != null) {
            assigneeAvatar.setVisibility(View.GONE);
            if (person.isTeamBoard())
                assigneeAvatar.setAvatarPictureResource(R.drawable.default_team_avatar);
            else {
                String avatarPath = null;
                if (person.getProfileImageUri() != null)
                    avatarPath = person.getProfileImageUri().getPath();
                assigneeAvatar.setAvatarPicture(avatarPath, ContactItem.initialsOfUser(person));
            }
            assigneeName.setText(person.getFullName());
            assigneeAvatar.setVisibility(View.VISIBLE);
        } else {
            //Show assignee
            MemberItem assignedTo = model.getVideo();
            if(assignedTo != null){
                String avatarPath = null;
                if (assignedTo.getPictureUri() != null)
                    avatarPath = assignedTo.getPictureUri().getPath();
                assigneeAvatar.setVisibility(View.GONE);
                assigneeAvatar.setAvatarPicture(avatarPath, ContactItem.initialsOfEntry(assignedTo));
                assigneeName.setText(assignedTo.getDisplayName());
                assigneeAvatar.setVisibility(View.VISIBLE);
            } else {
                assigneeName.setText(R.string.Assign_to);
                assigneeAvatar.setAvatarPictureResource(0);
                assigneeAvatar.setVisibility(View.GONE);
            }
        }


        assigneeName.setVisibility(View.VISIBLE);
        assigneeName.setEnabled(!todo.isLocked());
        completedCheckBox.setChecked(model.isLocked());
        Log.d(TAG, "task.isCompleted()="+model.isLocked());
        favoriteCheckBox.setChecked(model.isExternal());
        favoriteCheckBox.setEnabled(!model.isLocked());
        adapter.addAttachments(todo.listUsers());
        updateEditState();
    }

    /**
     * The note text comes from getName; a null model or a missing view leaves the note unchanged.
     */
    private void bindNote(BoardItem model) {
        if(model != null){
            String note = model.getName();
            if(noteText != null)
                noteText.setText(note);
        }
    }

    /**
     * Sets "Created by" with the preferred name of the resource item (cast to TeamGroupInfo), a
     * space and the formatted creation time. Without a resource item the label keeps its previous
     * text but is still made visible.
     */
    private void bindCreatedBy(BoardItem model){
        String createdDate = AndroidUtils.formatMessageTime(ApplicationDelegate.getContext(), model.getCreatedTime(), false);
        if(model.getResourceItem() !=null){
            createdByText.setText(ApplicationDelegate.
                    getFormattedString(R.string.Created_by, new Object[]{BinderDisplayUtils.getPreferredName((TeamGroupInfo)model.getResourceItem())})
                    +" "+createdDate);
        }
        createdByText.setVisibility(View.VISIBLE);
    }

    /**
     * A sequence of 0 means no due date and shows the Set due date prompt; otherwise the value is
     * shown as relative time. The label is disabled for locked items.
     */
    private void bindDueDate(BoardItem model) {
        if (dueDateText == null)
            return;
        if (model.getSequence() != 0) {
            String dueDate = AndroidUtils.formatRelativeTime(ApplicationDelegate.getContext(),
                    model.getSequence());
            dueDateText.setText(dueDate);
        } else
            dueDateText.setText(R.string.Set_due_date);

        dueDateText.setVisibility(View.GONE);
        dueDateText.setVisibility(View.VISIBLE);
        dueDateText.setEnabled(!model.isLocked());
    }

    private void bindReminder(DocumentPageView reminder) {
        if (reminderText == null)
            return;

        long revision = 0;
        if (reminder != null) {
            revision = reminder.getDocumentRevision();
        }
        if (revision != 0) {
            reminderText.setText(AndroidUtils.formatRelativeTime(ApplicationDelegate.getContext(), reminder.getDocumentRevision()));
        } else {
            reminderText.setText(R.string.Remind_me);
        }
        reminderText.setVisibility(View.GONE);
        reminderText.setVisibility(View.VISIBLE);
        reminderText.setEnabled(!todo.isLocked());
    }

    /**
     * Skipped when there is no board; otherwise the controller is reset and dropped so showTask
     * and reloadTodo open a fresh one.
     */
    private void releaseTodoModel2() {
        Log.d(TAG, "releaseTodoModel(), begin");
        if (todo == null || board == null)
            return;
        todo.reset();
        todo = null;
        Log.d(TAG, "releaseTodoModel(), end");
    }

    @Override
    public void onAddFileClick(View view) {
        if (task == null || task.isLocked())
            return;
        
        FileBrowserState.getInstance().setPageLoader(board);
        FileBrowserState.getInstance().setListener(todo);

        Bundle args = new Bundle();
        args.putString("REQUEST_FROM", "TODO");
        AppUtils.startStackActivity(getActivity(), MXStackActivity.class, SelectFilesFragment.class.getName(), args);
    }

    @Override
    public BoardBase getFileSource() {
        return board;
    }

    @Override
    public boolean isReadOnly() {
        return isReadOnly2();
    }

    /**
     * Opens the page viewer at the tapped page in the board's session.
     */
    @Override
    public void onFileClick(PageItem page) {
        Log.d(TAG, "onItemClicked page=" + page.getPageTitle());
        PageViewLauncher.openPageViewAtPage(getActivity(), board.getSession(), page);
    }

    /**
     * The edit is treated as active exactly when titleText is GONE. In that case the edit field is
     * hidden, its text saved, and the plain title shown again; otherwise only the attachment rows
     * are redrawn.
     */
    public void endTitleEdit() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
        if (titleText != null && titleText.getVisibility() == View.GONE) {
            if (titleEdit != null) {
                titleEdit.setVisibility(View.GONE);
                saveTitle(titleEdit);
            }
            titleText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when read-only. Otherwise it swaps the title label for the edit field, puts the
     * cursor after the last character and raises the soft keyboard.
     */
    public void startTitleEdit() {
        if (isReadOnly2())
            return;

        if (adapter != null)
            adapter.notifyDataSetChanged();
        if (titleText != null)
            titleText.setVisibility(View.GONE);
        if (titleEdit != null) {
            titleEdit.setVisibility(View.VISIBLE);
            titleEdit.requestFocus();
            titleEdit.setSelection(titleEdit.getText().length());
            AppUtils.showSoftKeyboard(getActivity().getBaseContext(), titleEdit);
        }
    }

    /**
     * A missing controller counts as read-only, as does a locked item.
     */
    private boolean isReadOnly2() {
        return (todo == null || todo.isLocked());
    }

    /**
     * Routes the completed state to the user repository when opened from My Tasks, otherwise to
     * the board's setTodoPending; with neither, the change is dropped.
     */
    public void setTaskCompleted(boolean isChecked){
        if (isFromMyTask){
            UserContactModel.getInstance().getRepository().updateTodo(task, isChecked);
        } else if (board!= null){
            board.setTodoPending(task, isChecked);
        }
    }

    public void onEditModeChanged(boolean editMode) {
        endTitleEdit();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only Enter saves. Returning false lets the editor handle the action as it normally
        // would.
        if (AppUtils.isEnterKeyEvent(actionId, event)) {
            saveTitle(titleEdit);
        }
        return false;
    }

    private void saveTitle(EditText textView) {
        if( titleEdit == null){
            return;
        }
        String title = titleEdit.getText().toString();
        if( TextUtils.equals(todo.getId(), title)){
            return;
        }
        todo.indexOfPageById(title);
        titleEdit.setVisibility(View.GONE);
        titleText.setVisibility(View.VISIBLE);
        AppUtils.hideSoftKeyboard(titleEdit.getContext(), titleEdit);
    }

    @Override
    public void onStatusChanged(int code, String message) {
        Log.d(TAG, "onTodoRequestFailed code="+code);
    }

    /**
     * The controller reported a reset; everything is rebound unless the fragment is detached.
     */
    @Override
    public void onSessionReset() {
        Log.d(TAG, "todoUpdated ");
        if (!isDetached()) {
            bindTask(todo);
        }
    }

    /**
     * Passes deletion of the item to the host, which decides what to show next.
     */
    @Override
    public void onSessionClosed() {
        Log.d("MXTaskDetailsFragment", "todoDeleted");
        if (callback != null) {
            callback.onTaskDeleted();
        }
    }

    /**
     * Attachment changes update the adapter in place rather than rebinding the whole screen.
     */
    @Override
    public void onUserAdded(BoardSummary attachment) {
        if (adapter != null) {
            adapter.addAttachment(attachment);
        }
    }

    @Override
    public void onUserRemoved(BoardSummary attachment) {
        if (adapter != null) {
            adapter.removeAttachment(attachment);
        }
    }

    @Override
    public void onUserUpdated(BoardSummary attachment) {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onAnnotationAdded(FeedItem feedItem) {
        
    }

    @Override
    public void onAnnotationRemoved(FeedItem feedItem) {
        
    }

    @Override
    public void onAnnotationUpdated(FeedItem feedItem) {
        
    }

    /**
     * Page changes rebind the whole screen, then post a FileEvent whose code separates the cases:
     * 1 added, 2 removed, 3 updated.
     */
    @Override
    public void onPageAdded(PageComment page) {
        bindTask(todo);
        FileEvent event = new FileEvent(1);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onPageRemoved(PageComment page) {
        bindTask(todo);
        FileEvent event = new FileEvent(2);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onPageUpdated(PageComment page) {
        bindTask(todo);
        FileEvent event = new FileEvent(3);
        EventBus.getInstance().post(event);
    }

    /**
     * Widget callbacks rebind only the reminder label, using the widget passed in.
     */
    @Override
    public void onWidgetAdded(DocumentPageView widget) {
        bindReminder(widget);
    }

    @Override
    public void onWidgetRemoved(DocumentPageView widget) {
        bindReminder(widget);
    }

    @Override
    public void onWidgetUpdated(DocumentPageView page) {
        bindReminder(page);
    }

    @Override
    public void onUserPresenceChanged(BoardSummary user) {

    }

    @Override
    public void onUserScaleChanged(BoardSummary user, float zoom) {

    }

    @Override
    public void onUserDisconnected(BoardSummary user) {
    }

    /**
     * Implemented by the screen that hosts this fragment: it supplies the board and is told when
     * the views exist and when the task has been deleted.
     */
    public interface Host {
        BoardBase getBoard();
        void onDetailsViewCreated();
        void onTaskDeleted();
    }
}
