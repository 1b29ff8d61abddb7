/*
 * Fills a to-do detail screen from a SessionController and turns user actions into calls on that
 * controller or on the BoardBase presenter. showTaskDetails stores the item, fetches the presenter
 * from the listener, releases any earlier controller and opens a new one with this fragment as its
 * SessionStateListener. bindTask then copies title, dates, reminder, note, assignee, checkboxes
 * and attachments into the views. Later changes arrive through the listener callbacks and through
 * Otto bus events (Message and BoardEvent), which rebind parts of the screen. bindTask writes to
 * the assignee views, checkboxes and model without null checks, so it needs onViewCreated to have
 * run and a controller to be bound.
 */
package com.belrazo.binder.task;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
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

import com.actionsheet.widget.ActionSheetFragment;
import net.londatiga.android.ActionItem;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardSummary;
import com.belrazo.binder.board.DocumentPageView;
import com.belrazo.binder.board.PageComment;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.MemberItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.SessionController;
import com.belrazo.binder.board.SessionStateListener;
import com.belrazo.binder.board.TeamGroupInfo;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.event.FileEvent;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.h.BaseFragment;
import com.belrazo.binder.member.AssigneeListFragment;
import com.belrazo.binder.pageselect.PageSelectAllFragment;
import com.belrazo.binder.pageview.PageViewLauncher;
import com.belrazo.binder.util.BoardTitleFormatter;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.widget.ProgressDialogs;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Shows one to-do item and edits it through a SessionController obtained from the listener's file
 * source. The fragment owns that manager, and each new task or reload releases the old one first.
 * Editing controls check isReadOnly2, which is true when no manager is bound or the task is
 * completed.
 */
public class TaskDetailsFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener, ActionSheetFragment.ActionSheetListener, DatePickerFragment.OnDateChosenListener, TaskAttachmentAdapter.AttachmentCallback, ReminderDialogFragment.ReminderListener, ActionBarProvider, SessionStateListener {
    /**
     * Host callbacks: getFileSource supplies the presenter each time showTaskDetails runs,
     * onViewReady fires once header, footer and checkboxes are wired, and onTaskDeleted fires when
     * the session is closed.
     */
    public interface DetailsListener {
        public BoardBase getFileSource();

        public void onViewReady();

        public void onTaskDeleted();
    }

    private static final String TAG = TaskDetailsFragment.class.getSimpleName();
    private TextView titleText;
    private EditText titleEdit;
    /**
     * Board source from listener.getFileSource; it opens the controller, supplies the member list
     * for index-based assignee choices and receives the completed and favorite changes.
     */
    private BoardBase presenter;
    /**
     * Null until showTaskDetails or reload opens one; while null, isReadOnly2 is true and every
     * editing control refuses to act.
     */
    private SessionController model;
    private ListView detailsList;
    private View headerView;
    private TextView assigneeText;
    private MXAvatarImageView assigneeAvatar;
    private TextView dueDateText;
    private TextView reminderText;
    private View footerView;
    private TextView descriptionText;
    private TextView copyOrMoveText;
    private TextView noteText;
    private CheckBox completedBox;
    private CheckBox favoriteBox;

    private MXAvatarImageView senderAvatar;
    private TextView senderName;
    private TextView activityDescription;
    private TextView createDate;
    private TextView activitiesNumber;

    /**
     * Kept apart from model so reload can reopen a controller for the same item, and so copy, move
     * and page-add can refer to it.
     */
    private BoardItem task;
    /**
     * Rebuilt on every bindTask, so its rows always come from the latest model.listUsers call.
     */
    private TaskAttachmentAdapter adapter;
    private DetailsListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the @Subscribe handlers below receive
        // bus events for the whole life of the fragment, including while its view is gone.
        EventBusHolder.getBus().register(this);
    }

    public void setListener(DetailsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroy() {
        EventBusHolder.getBus().unregister(this);

        super.onDestroy();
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
        // Offers Delete (group 2, item 0) only while the task is editable; onContextItemSelected
        // matches on that same group and item id.
        detailsList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (!TaskDetailsFragment.this.isReadOnly2()) {
                    menu.add(2, 0, 0, R.string.Delete);
                }
            }
        });

        // Inflated with no parent so it can be added as a list header; it shifts every adapter row
        // down by one position, which onContextItemSelected subtracts.
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.task_detailview_header, null);

        assigneeText = (TextView) headerView.findViewById(R.id.tv_set_assignee);
        assigneeAvatar = (MXAvatarImageView) headerView.findViewById(R.id.riv_assignee_avatar);
        assigneeText.setOnClickListener(this);

        dueDateText = (TextView) headerView.findViewById(R.id.tv_task_due_date);
        dueDateText.setOnClickListener(this);

        reminderText = (TextView) headerView.findViewById(R.id.tv_reminder_me);
        reminderText.setOnClickListener(this);

        detailsList.addHeaderView(headerView);

        view.findViewById(R.id.tv_add_comment).setOnClickListener(this);
        view.findViewById(R.id.last_comment_container).setOnClickListener(this);

        titleText = (TextView) view.findViewById(R.id.title_text);
        titleText.setOnClickListener(this);

        titleEdit = (EditText) view.findViewById(R.id.title_edit);
        titleEdit.setOnEditorActionListener(this);

        // Runs before the sender and activity views below are looked up, so on a first creation
        // each of its view writes is skipped by its own null check.
        bindLatestActivity();

        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.task_detailview_footer, null);
        detailsList.addFooterView(footerView);

        descriptionText = (TextView) footerView.findViewById(R.id.tv_description);

        footerView.findViewById(R.id.delete_container).setOnClickListener(this);

        noteText = (TextView) footerView.findViewById(R.id.tv_task_note);
        noteText.setOnClickListener(this);

        copyOrMoveText = (TextView) footerView.findViewById(R.id.tv_task_copy_or_move);
        copyOrMoveText.setOnClickListener(this);

        completedBox = (CheckBox) view.findViewById(R.id.chk_task_completed);
        favoriteBox = (CheckBox) view.findViewById(R.id.chk_task_favorite);
        favoriteBox.setOnClickListener(this);

        completedBox.setOnClickListener(this);

        // Called before the sender fields are assigned; a host that calls showTaskDetails from
        // here gets the latest-activity strip bound only for views already found.
        if (listener != null) {
            listener.onViewReady();
        }

        senderAvatar = (MXAvatarImageView) view.findViewById(R.id.iv_sender_avatar);
        senderName = (TextView) view.findViewById(R.id.tv_sender_name);
        activityDescription = (TextView) view.findViewById(R.id.tv_activity_description);
        createDate = (TextView) view.findViewById(R.id.tv_create_date);
        activitiesNumber = (TextView) view.findViewById(R.id.tv_activities_number);

    }

    /**
     * Shows the activity count and the newest activity, chosen by findLatestActivity, in the strip
     * over the comment box. Returns at once with no controller, and guards each view because it
     * can run before they are found.
     */
    private void bindLatestActivity() {
        if (model == null)
            return;

        List<FeedItem> activityList = model.listAnnotations();
        if (activityList != null && activitiesNumber != null) {
            int count = activityList.size();
            activitiesNumber.setText(ApplicationDelegate.getPluralString(R.plurals.activities, count, count));
        }
        FeedItem latestActivity = findLatestActivity(activityList);
        if (latestActivity != null) {
            String routePath = null;
            URI uri = latestActivity.getThumbnailUri();
            if (uri != null)
                routePath = uri.getPath();

            if (senderAvatar != null)
                senderAvatar.setAvatarPicture(routePath, ContactItem.initialsOfUser(latestActivity.findUser()));

            String senderStr = BoardTitleFormatter.getSenderName(latestActivity);
            if (!TextUtils.isEmpty(senderStr) && senderName != null) {
                senderName.setText(senderStr);
            }

            // To-do comments show the comment's getFileName text; every other feed type shows
            // BoardTitleFormatter's description.
            if (latestActivity.getType() == BinderTypes.FeedType.FEED_TODO_COMMENT) {
                PageComment comment = latestActivity.getComment();
                if (comment != null) {
                    String commentStr = comment.getFileName();
                    if (!TextUtils.isEmpty(commentStr) && activityDescription != null)
                        activityDescription.setText(commentStr);
                }
            } else {
                String activityStr = BoardTitleFormatter.getDescription(latestActivity);
                if (!TextUtils.isEmpty(activityStr) && activityDescription != null)
                    activityDescription.setText(activityStr);
            }

            if (createDate != null) {
                String dateStr = BoardTitleFormatter.formatTime(latestActivity.getCreatedTime());
                createDate.setText(dateStr);
            }
        }
    }

    /**
     * Picks the item with the greatest getSequence, not the newest created time. Starting from 0
     * means items with sequence 0 or below are never picked and an empty or null list gives null;
     * on a tie the earlier item wins, e.g. sequences 5, 9, 9 return the second item.
     */
    private FeedItem findLatestActivity(List<FeedItem> activityList) {
        if (activityList == null)
            return null;

        long time = 0;
        FeedItem feed = null;
        for (FeedItem f : activityList) {
            long feedTime = f.getSequence();
            if (feedTime > time) {
                time = feedTime;
                feed = f;
            }
        }
        return feed;
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean isTopActivity) {
        // Only labels the right button Close; onClick maps btn_right_text to openTaskPage, which
        // dismisses this fragment.
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.showRightButtonAsNormal(R.string.Close);
            }
        };
    }

    /**
     * Seeds the reminder dialog with the current reminder time from
     * getAssignment().getDocumentRevision(); with no assignment or a revision of 0 it starts at
     * the current time.
     */
    public void showReminderPicker() {
        if (isReadOnly2())
            return;

        // Commits any open title edit before the dialog takes focus.
        showTitleText();

        Date d = new Date();
        if (model.getAssignment() != null && model.getAssignment().getDocumentRevision() != 0) {
            d.setTime(model.getAssignment().getDocumentRevision());
        }
        GregorianCalendar reminderDate = new GregorianCalendar();
        reminderDate.setTime(d);

        ReminderDialogFragment reminderPickerFragment = new ReminderDialogFragment(getActivity().getLayoutInflater().inflate(R.layout.task_reminder_view, null), reminderDate, this);

        FragmentManager manager = getActivity().getSupportFragmentManager();
        reminderPickerFragment.show(manager, "reminderPicker");

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupID = item.getGroupId();
        if (groupID == 2) {
            switch (item.getItemId()) {
                case 0: {
                    AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                    // menuInfo.position counts the header row, so 1 is subtracted: tapping the
                    // first attachment gives position 1 and index 0. The header (-1) and footer
                    // (getCount) fall outside the range and are ignored.
                    int position = menuInfo.position - 1;
                    Log.d(TAG, "onContextItemSelected try to delete dataPostion=" + position);
                    if (position >= 0 && position < adapter.getCount()) {
                        BoardSummary attachment = (BoardSummary) adapter.getItem(position);
                        if (model != null)
                            model.indexOfUser(attachment);
                    }
                    break;
                }
                case 1: {
                    // Item id 1 in group 2 clears the assignee with the same indexOfItem(null)
                    // call that processAssigneeEvent uses for a null reply.
                    if (model != null)
                        model.indexOfItem((UserProfile) null);
                    break;
                }
                default:
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View buttonView) {
        int id = buttonView.getId();
        // Runs before every click, so a pending title edit is saved and the editor hidden whatever
        // was tapped.
        showTitleText();

        if (R.id.btn_right_text == id) {
            openTaskPage();
        } else if (R.id.tv_add_comment == id || R.id.last_comment_container == id) {
            // The comments screen gets the controller through a static setter, not the Bundle; the
            // openKeyboard flag is true only for the add-comment button.
            TaskCommentsFragment.setModel(model);
            Bundle args = new Bundle();
            args.putBoolean("openKeyboard", id == R.id.tv_add_comment);
            AppUtils.startStackActivity(getActivity(), MXStackActivity.class, TaskCommentsFragment.class.getName(), args);

        } else if (R.id.tv_set_assignee == id) {
            if (isReadOnly2())
                return;
            // The member picker reports back through Message 189, which processAssigneeEvent
            // handles.
            AssigneeListFragment.setAssigneeSource(this.presenter);
            AppUtils.startStackActivity(getActivity(), MXStackActivity.class, AssigneeListFragment.class.getName(), null);
        } else if (R.id.chk_task_completed == id) {
            // Not gated by isReadOnly2, so a completed task can still be unchecked; the new
            // checkbox state goes to the presenter through setCompleted.
            setCompleted(completedBox.isChecked());
        } else if (R.id.chk_task_favorite == id) {
            if (isReadOnly2())
                return;
            if (presenter != null) {
                // Sends the checkbox state after the click has already toggled it, through
                // setTodoDone.
                presenter.setTodoDone(task, favoriteBox.isChecked());
            }
        } else if (R.id.delete_container == id) {
            MXAlertDialog.showConfirm(ApplicationDelegate.getContext(), null, ApplicationDelegate.getString(R.string.Do_you_want_to_delete_the_to_do_item), R.string.Delete, new MXAlertDialog.ConfirmCallback() {

                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                    // The confirm callback checks model again because the controller may have been
                    // released while the dialog was open.
                    if (model != null)
                        model.getUserCount();
                }
            });
        } else if (R.id.tv_reminder_me == id) {
            showReminderPicker();
        } else if (R.id.tv_task_due_date == id) {
            showDueDatePicker();
        } else if (R.id.title_text == id) {
            showTitleEditor();
        } else if (R.id.tv_task_note == id) {
            // The note editor receives the controller through the static currentComment field,
            // which must be set before its activity starts.
            TodoCommentEditFragment.currentComment = this.model;
            AppUtils.startStackActivity(getActivity(), MXStackActivity.class, TodoCommentEditFragment.class.getName(), null);
        } else if (R.id.tv_task_copy_or_move == id) {
            this.showCopyMoveMenu(buttonView);
        }
    }


    /**
     * Offers Copy to (id 0) and Move to (id 1). Tablets get a PopupMenu anchored at the tapped
     * row; phones get an action sheet whose onOtherButtonClick passes the button index. Both paths
     * depend on that order, since sendCopyOrMove treats 0 as copy.
     */
    private void showCopyMoveMenu(View anchor) {
        final ArrayList<ActionItem> actionItems = new ArrayList<>();
        actionItems.add(new ActionItem(0, ApplicationDelegate.getString(R.string.Copy_to), null));
        actionItems.add(new ActionItem(1, ApplicationDelegate.getString(R.string.Move_to__), null));

        if (AndroidUtils.isTablet(ApplicationDelegate.getContext())) {

            PopupMenu menu = new PopupMenu(getActivity(), anchor);
            for (int i = 0; i < actionItems.size(); i++) {
                ActionItem item = actionItems.get(i);
                menu.getMenu().add(0, item.getActionId(), 0, item.getTitle());
            }
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    int action = menuItem.getItemId();
                    sendCopyOrMove(action);
                    return false;
                }
            });
            menu.show();

        } else {
            ActionSheetFragment.Builder actionSheet = ActionSheetFragment.createBuilder(getActivity(), getFragmentManager());
            actionSheet.setCancelButtonTitle(ApplicationDelegate.getString(R.string.Cancel));
            actionSheet.setCancelableOnTouchOutside(true);
            actionSheet.setListener(this);
            actionSheet.setActionItems(actionItems);
            actionSheet.show();
        }
    }


    /**
     * The assignee picker's answer: a null reply clears the assignee, else the reply is a
     * ContactItem whose data is a UserProfile or a MemberItem.
     */
    @com.squareup.otto.Subscribe
    public void processAssigneeEvent(Message event) {
        // Events with other codes, or arriving while no controller is bound, are ignored.
        if (model == null || event.getWhat() != 189)
            return;
        Object reply = event.getReplyTo();
        if (reply == null) {
            model.indexOfItem((UserProfile) null);
            return;
        }
        ContactItem contact = (ContactItem) reply;
        // A ContactItem whose data is neither type leaves the assignee unchanged.
        if (contact.getData() instanceof UserProfile) {
            model.indexOfItem((UserProfile) contact.getData());
        } else if (contact.getData() instanceof MemberItem) {
            model.indexOfRecord((MemberItem) contact.getData());
        }
    }

    /**
     * BoardEvent 189 carries an index into presenter.getUsers(): -1 clears the assignee and 2
     * assigns the third user. An index at or above the list size is dropped.
     */
    @com.squareup.otto.Subscribe
    public void processEvent(BoardEvent event) {
        int type = event.getCode();
        if (model == null)
            return;

        switch (type) {
            case 189: {
                int selectedIndex = ((Integer) event.getValue()).intValue();
                if (presenter != null && selectedIndex < presenter.getUsers().size()) {
                    if (selectedIndex == -1) {
                        model.indexOfItem((UserProfile) null);
                    } else {
                        UserProfile assignee = presenter.getUsers().get(selectedIndex);
                        model.indexOfItem(assignee);
                    }
                }
                break;
            }
            case 190: {
                // The value holds the pages chosen in the page picker (PageSelectAllFragment posts
                // 190 for this fragment, opened from onAddClick).
                List<PageItem> selectedPages = (List<PageItem>) event.getValue();
                this.model.addPages(selectedPages);
            }
            default:
                break;
        }
    }

    private void openTaskPage() {
        // Removes this fragment through its activity; no change to the task is sent.
        AppUtils.dismissFragment(getActivity(), this);
    }

    @Override
    public void onReminderRemoved() {
        if (model != null) {
            // A reminder time of 0 is what bindReminder shows as the Remind me prompt.
            model.indexOfRevision(0l);
        }
    }

    @Override
    public void onReminderSaved(Calendar reminderCalendar) {
        // The reminder row is redrawn here only when indexOfRevision returns 10000; for any other
        // result the row keeps its old text.
        if (model != null && model.indexOfRevision(reminderCalendar.getTimeInMillis()) == 10000) {
            bindReminder(model.getAssignment());
        }
    }

    /**
     * The due date is read from model.getSequence(); 0 means no date, and the picker then opens on
     * today.
     */
    public void showDueDatePicker() {
        if (isReadOnly2())
            return;

        showTitleText();

        Date d = new Date();
        if (model.getSequence() != 0)
            d.setTime(model.getSequence());
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(d);
        DatePickerFragment datePickerFragment = new DatePickerFragment(gc, this);

        final FragmentManager manager = getActivity().getSupportFragmentManager();
        datePickerFragment.show(manager, "dueDatePicker");
    }

    @Override
    public void onRemove() {
        if (model != null) {
            // A due date of 0 is what bindDueDate shows as the Set due date prompt.
            model.indexOfEntryId(0l);
        }
    }

    @Override
    public void onDateSelected(int year, int monthOfYear, int dayOfMonth) {
        // Builds local midnight of the chosen day; monthOfYear is zero-based, as DatePicker and
        // Calendar both use, and formatDate hides the midnight time.
        Calendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        if (model != null) {
            // As with reminders, the due-date row is redrawn here only for a result of 10000.
            if (model.indexOfEntryId(calendar.getTimeInMillis()) == 10000) {
                bindDueDate(model);
            }
        }
    }

    /**
     * Without a listener or with a null item it does nothing, though task is still overwritten.
     * The progress dialog stays up if openTodoDetail returns null; it is closed only once a
     * controller comes back.
     */
    public void showTaskDetails(BoardItem todo) {
        Log.d(TAG, "showTaskDetails");
        task = todo;
        if (todo != null && listener != null) {
            ProgressDialogs.show(getActivity());
            presenter = listener.getFileSource();
            releaseModel();
            // releaseModel keeps the old controller when presenter is null; this check then reuses
            // it instead of opening a second one.
            if (model == null && task != null) {
                model = presenter.openTodoDetail(task, this);
            }
            if (model != null) {
                ProgressDialogs.dismiss();
                bindTask(model);
            }
        }
    }

    /**
     * Resets and reopens the controller for the same task, then rebinds. It needs an earlier
     * showTaskDetails to have set presenter; bindTask does nothing if no controller comes back.
     */
    public void reload() {
        ProgressDialogs.dismiss();
        releaseModel();
        if (model == null && task != null) {
            model = presenter.openTodoDetail(task, this);
        }
        bindTask(model);
    }

    /**
     * Callers here always pass model, and the assignee enabled state, the reminder enabled state
     * and the attachment rows read model directly, so the argument and model must be the same
     * controller.
     */
    private void bindTask(BoardItem binderTask) {
        if (binderTask == null)
            return;

        String subject = binderTask.getId();
        if (titleText != null) {
            if (!TextUtils.isEmpty(subject)) {
                titleText.setText(subject);
            }
            // OR and AND-NOT on the paint flags toggle only strike-through, so any other flags on
            // the title survive.
            if (binderTask.isLocked()) {
                titleText.setPaintFlags(titleText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                titleText.setPaintFlags(titleText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
        }

        if (titleEdit != null) {
            // With an empty subject the editor shows the Unknown string, while the title view
            // keeps whatever text it had before.
            if (TextUtils.isEmpty(subject)) {
                titleEdit.setText(R.string.Unknown);
            } else {
                titleEdit.setText(subject);
            }
        }
        // A fresh adapter each time means listUsers rows are added to an empty list rather than
        // appended a second time.
        adapter = new TaskAttachmentAdapter(this);

        if (detailsList != null)
            detailsList.setAdapter(adapter);

        bindLatestActivity();

        bindCreatedBy(binderTask);

        bindDueDate(binderTask);

        bindReminder(binderTask.getAssignment());

        bindNote(binderTask);



        UserProfile assignee;
        if ((assignee = binderTask.getLinkedResource()) != null) {
            String routePath = null;
            if (assignee.getProfileImageUri() != null)
                routePath = assignee.getProfileImageUri().getPath();

            assigneeAvatar.setAvatarPicture(routePath, ContactItem.initialsOfUser(assignee));
            assigneeText.setText(assignee.getFullName());
            assigneeAvatar.setVisibility(View.VISIBLE);
        } else {
            assigneeText.setText(R.string.Assign_to);
            assigneeAvatar.setAvatarPictureResource(0);
            assigneeAvatar.setVisibility(View.GONE);
        }

        // Locked tasks cannot be reassigned; onClick also rejects the tap through isReadOnly2.
        assigneeText.setEnabled(!model.isLocked());

        completedBox.setChecked(binderTask.isLocked());
        Log.d(TAG, "task.isCompleted()=" + binderTask.isLocked());
        favoriteBox.setChecked(binderTask.isExternal());
        // Matches the isReadOnly2 check in onClick, which ignores favorite taps on a completed
        // task.
        favoriteBox.setEnabled(!binderTask.isLocked());

        adapter.addAttachments(model.listUsers());
    }

    private void bindNote(BoardItem binderTask) {
        if (binderTask != null) {
            // The note row shows getName of the task.
            String noteStr = binderTask.getName();
            if (noteText != null) {
                noteText.setText(noteStr);
            }
        }
    }


    /**
     * Writes Created by, the preferred name and the created time when getResourceItem is present,
     * casting it to TeamGroupInfo; otherwise the description keeps its earlier text. The row ends
     * visible either way.
     */
    private void bindCreatedBy(BoardItem binderTask) {
        String createDateStr = AndroidUtils.formatMessageTime(ApplicationDelegate.getContext(), binderTask.getCreatedTime(), false);

        if (binderTask.getResourceItem() != null) {
            String s = ApplicationDelegate.getFormattedString(R.string.Created_by, BinderDisplayUtils.getPreferredName((TeamGroupInfo) binderTask.getResourceItem()));
            s += " " + createDateStr;
            descriptionText.setText(s);
        }

        descriptionText.setVisibility(View.GONE);
        descriptionText.setVisibility(View.VISIBLE);
    }

    private void bindDueDate(BoardItem binderTask) {
        if (dueDateText == null) {
            return;
        }

        // getSequence holds the due time in milliseconds; 0 shows the Set due date prompt instead.
        if (binderTask.getSequence() != 0) {
            String dueDateStr = formatDate(binderTask.getSequence());
            dueDateText.setText(dueDateStr);
        } else {
            dueDateText.setText(R.string.Set_due_date);
        }

        dueDateText.setVisibility(View.GONE);
        dueDateText.setVisibility(View.VISIBLE);

        // A completed task's due date cannot be edited; showDueDatePicker also refuses through
        // isReadOnly2.
        dueDateText.setEnabled(!binderTask.isLocked());
    }

    /**
     * A null reminder or a revision of 0 shows the Remind me prompt. The enabled state reads
     * model.isLocked, so a controller must be bound.
     */
    private void bindReminder(DocumentPageView reminder) {
        if (reminderText == null)
            return;

        long time = 0;
        if (reminder != null)
            time = reminder.getDocumentRevision();

        if (time != 0) {
            String timeStr = BoardTitleFormatter.formatTime(reminder.getDocumentRevision());
            reminderText.setText(timeStr);
        } else {
            reminderText.setText(R.string.Remind_me);
        }

        reminderText.setVisibility(View.GONE);
        reminderText.setVisibility(View.VISIBLE);

        reminderText.setEnabled(!model.isLocked());
    }

    /**
     * Resets and drops the controller only when a presenter is also set; with no presenter the old
     * controller stays in model and callers reuse it.
     */
    private void releaseModel() {
        Log.d(TAG, "releaseTodoModel(), begin");
        if (model != null) {
            if (presenter != null) {
                model.reset();
                model = null;
                Log.d(TAG, "releaseTodoModel(), end");
            }
        }
    }

    @Override
    public void onAddClick(View v) {
        // Gated on task.isLocked rather than isReadOnly2, so it works even while no controller is
        // bound.
        if (task == null)
            return;

        if (!task.isLocked()) {
            Bundle args = new Bundle();
            // The board id and this class name are passed as arguments to the page picker, which
            // the picker reads when it starts.
            args.putString("boardID", task.getBoardId());
            args.putString("@pageview_activity@", TaskDetailsFragment.class.getName());
            args.putBoolean("abspagesframgent_no_back", true);
            AppUtils.startStackActivity(getActivity(), MXStackActivity.class, PageSelectAllFragment.class.getName(), args);
        }
    }

    @Override
    public BoardBase getPageManager() {
        // Lets the attachment adapter reach the same presenter this fragment edits through.
        return presenter;
    }

    @Override
    public boolean isReadOnly() {
        // Gives the attachment adapter the same read-only rule as the rest of the screen.
        return isReadOnly2();
    }

    @Override
    public void onPageClick(PageItem page) {
        Log.d(TAG, "onItemClicked page=" + page.getPageTitle());
        // Opens the page viewer on the presenter's session at the tapped page, so a presenter must
        // be set.
        PageViewLauncher.openPageViewAtPage(this.getActivity(), presenter.getSession(), page);
    }


    /**
     * Only acts while the editor is showing, that is, while the title view is GONE: it hides the
     * editor, saves, then shows the title. The adapter refresh runs on every call.
     */
    public void showTitleText() {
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
     * Refused while read-only. Otherwise it swaps the title for the editor, moves the cursor to
     * the end of the text and shows the soft keyboard.
     */
    public void showTitleEditor() {
        if (isReadOnly2())
            return;

        if (adapter != null)
            adapter.notifyDataSetChanged();

        if (titleText != null) {
            titleText.setVisibility(View.GONE);
        }
        if (titleEdit != null) {
            titleEdit.setVisibility(View.VISIBLE);
            titleEdit.requestFocus();
            titleEdit.setSelection(titleEdit.getText().length());
            AppUtils.showSoftKeyboard(getActivity().getBaseContext(), titleEdit);
        }
    }

    private boolean isReadOnly2() {
        // True when no controller is bound or the bound one reports isLocked, which bindTask also
        // treats as completed.
        return (model == null || model.isLocked());
    }

    /**
     * Passes the checkbox state to presenter.setTodoPending; without a presenter the change is
     * dropped.
     */
    public void setCompleted(boolean isCompleted) {
        if (presenter != null) {
            presenter.setTodoPending(task, isCompleted);
        }
    }

    public void refresh(boolean isCompleted) {
        // Commits any pending title edit through showTitleText.
        showTitleText();
    }

    private String formatDate(long timestamp) {
        // Gives weekday and date in abbreviated form; FORMAT_NO_MIDNIGHT leaves out the time when
        // it is midnight, as onDateSelected produces.
        return DateUtils.formatDateTime(getActivity(), timestamp, (DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_MIDNIGHT)).toString();
    }


    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Enter or the IME action saves the title; returning false leaves the editor's default
        // handling in place.
        if (AppUtils.isEnterKeyEvent(actionId, event)) {
            saveTitle(titleEdit);
        }
        return false;
    }

    /**
     * Sends the text through indexOfPageById only when it differs from model.getId. An unchanged
     * title returns before the editor is hidden, leaving that to showTitleText, and a controller
     * must be bound.
     */
    private void saveTitle(EditText editText) {
        if (titleEdit == null)
            return;

        String value = titleEdit.getText().toString();
        if (TextUtils.equals(model.getId(), value)) {
            return;
        }
        model.indexOfPageById(value);
        titleEdit.setVisibility(View.GONE);
        titleText.setVisibility(View.VISIBLE);
        AppUtils.hideSoftKeyboard(titleEdit.getContext(), titleEdit);
    }


    @Override
    public void onStatusChanged(int code, String message) {
        Log.d(TAG, "onTodoRequestFailed code=" + code);
    }

    @Override
    public void onSessionReset() {
        Log.d(TAG, "todoUpdated ");
        // Rebinds from the controller unless the fragment has been detached.
        if (!isDetached()) {
            bindTask(model);
        }
    }

    @Override
    public void onSessionClosed() {
        Log.d("MXTaskDetailsFragment", "todoDeleted");
        // A closed session means the task is gone; the host decides what to show next.
        if (listener != null)
            listener.onTaskDeleted();
    }

    @Override
    public void onUserAdded(BoardSummary attachment) {
        // Updates the adapter one row at a time; before the first bindTask the adapter is null and
        // these events are dropped.
        if (adapter != null)
            adapter.addAttachment(attachment);
    }

    @Override
    public void onUserRemoved(BoardSummary attachment) {
        if (adapter != null)
            adapter.removeAttachment(attachment);
    }

    @Override
    public void onUserScaleChanged(BoardSummary attachment, float progress) {

    }

    @Override
    public void onUserUpdated(BoardSummary attachment) {
        if (adapter != null) {
            // Redraws the rows in place; the attachment list itself is unchanged.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onUserPresenceChanged(BoardSummary attachment) {

    }

    @Override
    public void onUserDisconnected(BoardSummary attachment) {

    }

    @Override
    public void onPageAdded(PageComment todoComment) {
        // model updated, rebind task
        bindTask(model);

        // FileEvent 1, 2 and 3 mark page add, remove and update for other bus subscribers.
        FileEvent event = new FileEvent(1);
        EventBusHolder.getBus().post(event);
    }

    @Override
    public void onPageRemoved(PageComment todoComment) {
        // model updated, rebind task
        bindTask(model);

        FileEvent event = new FileEvent(2);
        EventBusHolder.getBus().post(event);
    }

    @Override
    public void onPageUpdated(PageComment todoComment) {
        // model updated, rebind task
        bindTask(model);

        FileEvent event = new FileEvent(3);
        EventBusHolder.getBus().post(event);
    }

    @Override
    public void onWidgetAdded(DocumentPageView assignReminder) {
        // The reminder row redraws from the value passed in, not from model.getAssignment.
        bindReminder(assignReminder);
    }

    @Override
    public void onWidgetRemoved(DocumentPageView unassignReminder) {
        bindReminder(unassignReminder);
    }

    @Override
    public void onWidgetUpdated(DocumentPageView updateReminder) {
        // Passing null shows the Remind me prompt whatever the updated value holds.
        bindReminder(null);
    }

    @Override
    public void onAnnotationAdded(FeedItem item) {
    }

    @Override
    public void onAnnotationUpdated(FeedItem item) {
    }

    @Override
    public void onAnnotationRemoved(FeedItem item) {
    }

    @Override
    public void onDismiss(ActionSheetFragment actionSheet, boolean isCancel) {
    }

    @Override
    public void onOtherButtonClick(ActionSheetFragment actionSheet, int index) {
        sendCopyOrMove(index);
    }

    /**
     * Posts BoardEvent 219 with the task and a copy_to flag, e.g. action 1 gives copy_to false;
     * this class only posts it and does not copy or move anything itself.
     */
    private void sendCopyOrMove(int action) {
        BoardEvent event = new BoardEvent(219);
        event.setValue(task);

        Bundle arg = new Bundle();
        arg.putBoolean("copy_to", action == 0);
        event.setBundle(arg);
        EventBusHolder.getBus().post(event);
    }
}
