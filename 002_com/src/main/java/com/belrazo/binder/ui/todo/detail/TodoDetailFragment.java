package com.belrazo.binder.ui.todo.detail;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.actionsheet.widget.ActionSheetFragment;
import com.bumptech.glide.Glide;
import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.chooser.binder.ForwardBinderFragment;
import com.belrazo.binder.ui.chooser.file.SelectFilesFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.todo.detail.assignee.TodoAssigneeListFragment;
import com.belrazo.binder.ui.todo.detail.comment.TodoCommentsFragment;
import com.belrazo.binder.ui.todo.detail.description.TodoDescriptionEditFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.DateTimePicker;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.emoji.EmojiconTextView;
import com.belrazo.common.framework.R;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.sdk.chat.controller.TodoController;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import icepick.Icepick;
import icepick.State;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.londatiga.android.ActionItem;

public class TodoDetailFragment extends MvpFragment<TodoDetailPresenter> implements TodoDetailView, SimpleBarConfigurationFactory, View.OnClickListener,
    TodoAttachmentAdapter.OnActionsListener, TextView.OnEditorActionListener, ActionSheetFragment.ActionSheetListener {
    private static final String TAG = TodoDetailFragment.class.getSimpleName();

    /**
     * Data object attached to the footer view when it is added to the list.
     */
    public static final String FOOTER = "FOOTER";
    /**
     * The three ids survive recreation through Icepick. They come from the arguments on first
     * creation, are refreshed by showTodoDetails and are cleared by onViewClosed.
     */
    @State
    String mTodoId;
    @State
    String mTodoObjectId;
    @State
    String mBinderId;
    private MXAvatarImageView senderAvatar;
    private TextView senderName;
    private EmojiconTextView activityDescription;
    private TextView createDate;
    private TextView activitiesNumber;
    private View deleteItemView;
    private View addCommentButton;
    private android.widget.ListView detailsListView;
    private View headerView;
    private View footerView;
    private TextView copyOrMoveButton;
    private TodoAttachmentAdapter attachmentAdapter;
    private TextView titleText;
    private EditText titleEdit;
    private MXAvatarImageView assigneeAvatar;
    private TextView assigneeText;
    private BinderTodo todo;
    private CheckBox completedCheckBox;
    private CheckBox favoriteCheckBox;
    /**
     * dueDateText and reminderText are package-private so the long-click listeners can anchor
     * their popups to them.
     */
    TextView dueDateText;
    TextView reminderText;
    private TextView createdByText;
    private TextView noteText;
    private TextView deleteTopicText;
    /**
     * Starts true and is reset from canWrite in onCreate and showTodoDetails. When false, editing
     * views are disabled and add comment is hidden.
     */
    private boolean editable = true;
    protected DateTimePicker builder;
    private BinderObject binderObject;
    private TodoController.TodoDetailActionListener todoDetailActionListener;
    private OnAnimationActionCallback animationActionCallback;

    /**
     * The listener's onClose is called from hideTodoDetails.
     */
    public void setTodoDetailActionListener(TodoController.TodoDetailActionListener l) {
        todoDetailActionListener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restore runs before the arguments are read, and the arguments are read only without
        // saved state, so saved ids take precedence.
        Icepick.restoreInstanceState(this, savedInstanceState);
        Log.d(TAG, "onCreate");
        if (savedInstanceState == null && (getArguments() != null)) {
            mTodoId = getArguments().getString("todo_id", null);
            mBinderId = getArguments().getString("binder_id", null);
            mTodoObjectId = getArguments().getString("todo_object_id", null);
        }
        if (!TextUtils.isEmpty(mTodoId) && mBinderId != null) {
            todo = new BinderTodo();
            todo.setId(mTodoId);
            todo.setObjectId(mTodoObjectId);
            binderObject = new BinderObject();
            binderObject.setObjectId(mBinderId);
            // canWrite is asked of a BinderObject that holds only the binder id.
            editable = binderObject.canWrite();
        }

        // A new presenter is made on every onCreate, including after recreation.
        mPresenter = new TodoDetailPresenterImpl();
        mPresenter.initialize(todo);
        // getStartFromTag reads getArguments directly, so the fragment needs arguments here.
        mPresenter.setStartFromTag(getStartFromTag());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onStop() {
        if (builder != null && builder.isShown()) {
            builder.dismiss();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (todo != null) {
            updateEditableViews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mRootView is inherited from MvpFragment.
        mRootView = inflater.inflate(R.layout.fragment_task_details, container, false);
        return mRootView;
    }

    public void setOnAnimationActionCallback(OnAnimationActionCallback callback) {
        this.animationActionCallback = callback;
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        // When no animation resource is given (0 or less), null is returned and the default
        // transition applies.
        if (nextAnim <= 0) {
            return null;
        }
        Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        // Enter animations report when they start and exit animations report when they end. Both
        // calls are skipped when no callback is set.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (enter && animationActionCallback != null) {
                    animationActionCallback.onEnterAnimationStarted();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!enter && animationActionCallback != null) {
                    animationActionCallback.onExitAnimationEnded();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return animation;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        detailsListView = (android.widget.ListView) view.findViewById(R.id.details_content);

        detailsListView.setRecyclerListener(new AbsListView.RecyclerListener() {

            @Override
            public void onMovedToScrapHeap(View view) {
                // Only file rows have a thumbnail to clear. Other view holders are left alone.
                Object tag = view.getTag();
                if (tag instanceof TodoAttachmentAdapter.FileViewHolder) {
                    TodoAttachmentAdapter.BaseViewHolder2 holder = (TodoAttachmentAdapter.FileViewHolder) tag;
                    // stop loading the thumbnail of the recycled view
                    Glide.with(ApplicationDelegate.getContext()).clear(holder.fileThumbImageView);
                }
            }
        });
        // Delete is offered (group 2, id 0) only for an editable item that is not completed.
        // onContextItemSelected matches on those same ids.
        detailsListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (!todo.isCompleted() && editable) {
                    menu.add(2, 0, 0, R.string.Delete);
                }
            }
        });

        // The header and footer are added before setAdapter below, which older ListView versions
        // require.
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.task_detailview_header, null);
        assigneeText = (TextView) headerView.findViewById(R.id.tv_set_assignee);
        assigneeAvatar = (MXAvatarImageView) headerView.findViewById(R.id.riv_assignee_avatar);
        assigneeAvatar.setBorder(1, 0xFFDDDDDD);
        assigneeText.setOnClickListener(this);

        dueDateText = (TextView) headerView.findViewById(R.id.tv_task_due_date);
        dueDateText.setOnClickListener(this);
        // Long press opens the Remove popups. bindDueDate and bindReminder decide when long press
        // is active.
        dueDateText.setOnLongClickListener(new DueDateLongClickListener(this));
        reminderText = (TextView) headerView.findViewById(R.id.tv_reminder_me);
        reminderText.setOnClickListener(this);
        reminderText.setOnLongClickListener(new ReminderLongClickListener(this));
        detailsListView.addHeaderView(headerView);

        addCommentButton = view.findViewById(R.id.tv_add_comment);
        addCommentButton.setOnClickListener(this);
        view.findViewById(R.id.last_comment_container).setOnClickListener(this);

        titleText = (TextView) view.findViewById(R.id.title_text);
        titleText.setOnClickListener(this);
        titleEdit = (EditText) view.findViewById(R.id.title_edit);
        titleEdit.setOnEditorActionListener(this);

        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.task_detailview_footer, null);
        // The third argument true makes the footer selectable.
        detailsListView.addFooterView(footerView, FOOTER, true);
        createdByText = (TextView) footerView.findViewById(R.id.tv_delete_description);
        deleteTopicText = (TextView) footerView.findViewById(R.id.tv_delete_topic);
        deleteItemView = footerView.findViewById(R.id.delete_item);
        deleteItemView.setOnClickListener(this);

        noteText = (TextView) footerView.findViewById(R.id.tv_task_note);
        noteText.setOnClickListener(this);
        copyOrMoveButton = (TextView) footerView.findViewById(R.id.tv_task_copy_or_move);
        copyOrMoveButton.setOnClickListener(this);

        completedCheckBox = (CheckBox) view.findViewById(R.id.chk_task_completed);
        favoriteCheckBox = (CheckBox) view.findViewById(R.id.chk_task_favorite);
        favoriteCheckBox.setOnClickListener(this);
        completedCheckBox.setOnClickListener(this);

        senderAvatar = (MXAvatarImageView) view.findViewById(R.id.iv_sender_avatar);
        senderName = (TextView) view.findViewById(R.id.tv_sender_name);
        activityDescription = (EmojiconTextView) view.findViewById(R.id.tv_activity_description);
        createDate = (TextView) view.findViewById(R.id.tv_create_date);
        activitiesNumber = (TextView) view.findViewById(R.id.tv_activities_number);

        // The adapter is created only when missing, so it outlives view recreation. It is set on
        // each new ListView.
        if (attachmentAdapter == null) {
            attachmentAdapter = new TodoAttachmentAdapter(this);
        }
        if (detailsListView != null) {
            detailsListView.setAdapter(attachmentAdapter);
        }

        // The presenter gets the view before the first bind.
        mPresenter.onViewCreate(this);
        if (todo != null) {
            refreshTodoDetails();
        }

        // check for action sheet
        Fragment fragment = getFragmentManager().findFragmentByTag("action_sheet");
        // An action sheet left under the tag used by showCopyOrMoveMenu is dismissed when the view
        // is rebuilt.
        if (fragment instanceof ActionSheetFragment) {
            ((ActionSheetFragment) fragment).dismissSheet();
        }
    }

    private void updateEditableViews() {
        if (titleText != null) {
            titleText.setEnabled(editable && !todo.isCompleted());
        }
        if (titleEdit != null) {
            titleEdit.setEnabled(editable && !todo.isCompleted());
        }
        if (assigneeAvatar != null) {
            assigneeAvatar.setEnabled(editable && !todo.isCompleted());
        }
        if (assigneeText != null) {
            assigneeText.setEnabled(editable && !todo.isCompleted());
        }
        if (reminderText != null) {
            reminderText.setEnabled(editable && !todo.isCompleted());
        }
        if (completedCheckBox != null) {
            completedCheckBox.setEnabled(editable);
        }
        if (favoriteCheckBox != null) {
            favoriteCheckBox.setEnabled(editable && !todo.isCompleted());
        }
        if (dueDateText != null) {
            dueDateText.setEnabled(editable && !todo.isCompleted());
        }
        if (attachmentAdapter != null) {
            attachmentAdapter.setReadOnly(!editable);
            attachmentAdapter.notifyDataSetChanged();
        }
        if (deleteItemView != null) {
            deleteItemView.setEnabled(editable);
        }
        if (deleteTopicText != null) {
            deleteTopicText.setEnabled(editable);
        }
        if (createdByText != null) {
            createdByText.setEnabled(editable);
        }
        if (addCommentButton != null) {
            addCommentButton.setVisibility(editable ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean normalState) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.showRightButtonAsNormal(R.string.Close);
            }
        };
    }

    private Bundle buildTodoArguments() {
        Bundle args = new Bundle();
        args.putString("todo_id", todo.getId());
        args.putString("todo_object_id", todo.getObjectId());
        args.putString("binder_id", todo.getBinderId());
        return args;
    }

    /**
     * Opens a date picker that starts at the current due date, or at today when none is set (0 or
     * less). The chosen date keeps the calendar's time of day: a due date at 17:30 moved to
     * another day stays at 17:30. The new millisecond value goes to the presenter.
     */
    public void taskDueDateClicked() {
        if (todo == null || todo.isCompleted()) {
            return;
        }
        // Any open title edit is saved and closed before the dialog opens.
        resetTitleView();
        final Calendar calendar = Calendar.getInstance();
        if (todo.getDueDate() > 0) {
            calendar.setTimeInMillis(todo.getDueDate());
        }

        DatePickerDialog dateDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                calendar.set(year, month, day);
                mPresenter.setDueDate(calendar.getTimeInMillis());
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dateDialog.show(getActivity().getFragmentManager(), "Datepickerdialog");
    }

    /**
     * Reminder picking has two steps. This date dialog hands the shared Calendar to
     * ReminderDateSetListener, which opens a time dialog, and ReminderTimeSetListener sends the
     * final time to the presenter. The Calendar starts at the existing reminder, or now when none
     * is set.
     */
    public void taskReminderClicked() {
        if (todo.isCompleted()) {
            return;
        }
        resetTitleView();
        final Calendar calendar = Calendar.getInstance();
        if (todo.getReminderTime() > 0) {
            calendar.setTimeInMillis(todo.getReminderTime());
        }
        DatePickerDialog dateDialog = DatePickerDialog.newInstance(new ReminderDateSetListener(this, calendar),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dateDialog.show(getActivity().getFragmentManager(), "Datepickerdialog");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles only the Delete item added by the context menu listener in onViewCreated.
        if (item.getGroupId() == 2 && item.getItemId() == 0) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            // the list header takes the first position
            int position = menuInfo.position - 1;
            Log.d(TAG, "onContextItemSelected try to delete dataPostion=" + position);
            // Long-pressing the first attachment gives list position 1 and data position 0. The
            // footer gives a position equal to getCount, which this bounds check drops.
            if (position >= 0 && position < attachmentAdapter.getCount()) {
                final BinderReference attachmentItem = (BinderReference) attachmentAdapter.getItem(position);
                mPresenter.deleteAttachment(attachmentItem);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Every click first saves and closes an open title edit, so tapping elsewhere commits the
        // name.
        resetTitleView();
        if (R.id.btn_right_text == id) {
            onClose();
        } else if (R.id.tv_add_comment == id || R.id.last_comment_container == id) {
            Bundle args = buildTodoArguments();
            // Add comment asks the comments screen to open the keyboard; the last-comment row
            // opens it without.
            if (id == R.id.tv_add_comment) {
                args.putBoolean("openKeyboard", true);
            } else {
                args.putBoolean("openKeyboard", false);
            }
            UIDevice.showAdaptiveUI(getActivity(),
                    Navigator.getActivity(Navigator.STACK_ACTIVITY),
                    TodoCommentsFragment.class.getName(),
                    args);
        } else if (R.id.tv_set_assignee == id) {
            // A completed item cannot be reassigned. updateEditableViews also disables this view.
            if (todo.isCompleted()) {
                return;
            }
            UIDevice.showAdaptiveUI(getActivity(),
                    Navigator.getActivity(Navigator.STACK_ACTIVITY),
                    TodoAssigneeListFragment.class.getName(),
                    buildTodoArguments());
        } else if (R.id.chk_task_completed == id) {
            // A checkbox has already toggled when onClick runs, so isChecked is the new state.
            mPresenter.completeTodo(completedCheckBox.isChecked());
        } else if (R.id.chk_task_favorite == id) {
            mPresenter.flagTodo(favoriteCheckBox.isChecked());
        } else if (R.id.delete_item == id) {
            mPresenter.onDeleteClick();
        } else if (R.id.tv_reminder_me == id) {
            taskReminderClicked();
        } else if (R.id.tv_task_due_date == id) {
            taskDueDateClicked();
        } else if (R.id.title_text == id) {
            enableTaskNameEdit();
        } else if (R.id.tv_task_note == id) {
            Bundle args = buildTodoArguments();
            UIDevice.showAdaptiveUI(getActivity(),
                    Navigator.getActivity(Navigator.STACK_ACTIVITY),
                    TodoDescriptionEditFragment.class.getName(),
                    args);
        } else if (R.id.tv_task_copy_or_move == id) {
            showCopyOrMoveMenu(view);
        }
    }

    @Override
    public void onAddFileClick(View v) {
        // No file picker opens when there is no item or it is completed.
        if (todo == null || todo.isCompleted()) {
            return;
        }
        Bundle args = new Bundle();
        args.putInt("action_id", 113);
        args.putString("binder_id", mBinderId);
        args.putInt("arg_start_from_tag", getStartFromTag());
        UIDevice.showAdaptiveUI(getActivity(),
                Navigator.getActivity(Navigator.STACK_ACTIVITY),
                SelectFilesFragment.class,
                args);
    }

    @Override
    public boolean isCompleted() {
        if (todo != null) {
            return todo.isCompleted();
        } else {
            return false;
        }
    }

    @Override
    public void onItemClicked(BinderPage page) {
        Log.d(TAG, "onItemClicked: page = {}", page);
        // Each click replaces binderObject with a new one holding only mBinderId, and navigation
        // uses that object.
        binderObject = new BinderObject();
        binderObject.setObjectId(mBinderId);
        Navigator.navigateToPageView(getActivity(), binderObject, page);
    }

    @Override
    public void onItemClicked(BinderFile file) {
        Log.d(TAG, "onItemClicked: file = {}", file);
        binderObject = new BinderObject();
        binderObject.setObjectId(mBinderId);
        Navigator.navigateToPageView(getActivity(), binderObject, file);
    }

    /**
     * Swaps the title label for the edit field, moves the cursor to the end and shows the
     * keyboard. resetTitleView and saveTaskName swap them back.
     */
    public void enableTaskNameEdit() {
        if (todo.isCompleted()) {
            return;
        }
        if (attachmentAdapter != null) {
            attachmentAdapter.notifyDataSetChanged();
        }
        if (titleText != null) {
            titleText.setVisibility(View.GONE);
        }
        if (titleEdit != null) {
            titleEdit.setVisibility(View.VISIBLE);
            titleEdit.requestFocus();
            titleEdit.setSelection(titleEdit.getText().length());
            UIDevice.showSoftKeyboard(getActivity().getBaseContext(), titleEdit);
        }
    }

    /**
     * A GONE titleText marks an edit in progress. In that case the edit field is hidden, its text
     * saved and the label shown again. Otherwise only the adapter is refreshed.
     */
    private void resetTitleView() {
        if (attachmentAdapter != null) {
            attachmentAdapter.notifyDataSetChanged();
        }
        if (titleText != null && titleText.getVisibility() == View.GONE) {
            if (titleEdit != null) {
                titleEdit.setVisibility(View.GONE);
                saveTaskName();
            }
            titleText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (UIDevice.isActionDone(actionId, event)) {
            saveTaskName();
        }
        // Returning false leaves the editor action unconsumed, so default handling still runs.
        return false;
    }

    /**
     * Trims the input. An empty result returns early, so the field stays open, except after
     * resetTitleView, which has already hidden it. The presenter is called only when the trimmed
     * name differs: "Buy milk " against "Buy milk" sends nothing but still closes the edit.
     */
    private void saveTaskName() {
        if (titleEdit == null) {
            return;
        }
        String newName = titleEdit.getText().toString().trim();
        String oldName = todo.getName();
        if (TextUtils.isEmpty(newName)) {
            return;
        }
        if (!TextUtils.equals(oldName, newName)) {
            this.mPresenter.updateName(newName);
        }
        titleEdit.setVisibility(View.GONE);
        titleText.setVisibility(View.VISIBLE);
        UIDevice.hideSoftKeyboard(titleEdit.getContext(), titleEdit);
    }

    @Override
    public void onDismiss(ActionSheetFragment actionSheet, boolean isCancel) {

    }

    @Override
    public void showDeleteConfirmDialog() {
        // Deletion waits for the user's confirmation. Cancel does nothing.
        MXAlertDialog.showConfirmDialog(ApplicationDelegate.getContext(), null, ApplicationDelegate.getString(R.string.Do_you_want_to_delete_the_to_do_item), R.string.Delete, new MXAlertDialog.OnConfirmDialogListener() {
            @Override
            public void onConfirmed() {
                if (mPresenter != null) {
                    mPresenter.deleteTodo();
                }
            }

            @Override
            public void onCancelled() {
            }
        });
    }

    @Override
    public void showTodoDetails(BinderTodo todo) {
        // Replaces the stub from onCreate with the presenter's item. The ids are copied into the
        // @State fields so a later save keeps them, and editable is recomputed before rebinding.
        this.todo = todo;
        mTodoId = this.todo.getId();
        mTodoObjectId = this.todo.getObjectId();
        mBinderId = this.todo.getBinderId();
        binderObject = new BinderObject();
        binderObject.setObjectId(mBinderId);
        editable = binderObject.canWrite();
        refreshTodoDetails();
    }

    private void refreshTodoDetails() {
        Log.d(TAG, "showTaskDetails");
        if (todo == null) {
            return;
        }
        bindTodo(todo);
    }

    private void bindTodo(BinderTodo task) {
        if (task == null) {
            return;
        }
        String name = task.getName();
        if (titleText != null) {
            // An empty name leaves the label's previous text, while the edit field shows Unknown
            // instead.
            if (!TextUtils.isEmpty(name)) {
                titleText.setText(name);
            }
            if (task.isCompleted()) {
                titleText.setPaintFlags(titleText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                titleText.setPaintFlags(titleText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
        if (titleEdit != null) {
            if (TextUtils.isEmpty(name)) {
                titleEdit.setText(R.string.Unknown);
            } else {
                titleEdit.setText(name);
            }
        }
        // The adapter is created if missing and set on the list again before its rows are filled.
        if (attachmentAdapter == null) {
            attachmentAdapter = new TodoAttachmentAdapter(TodoDetailFragment.this);
        }
        if (detailsListView != null) {
            detailsListView.setAdapter(attachmentAdapter);
        }

        attachmentAdapter.addAll(todo.getReferences());

        bindCreatedInfo(task);

        bindDueDate(task);

        bindReminder(task.getReminderTime());

        bindNote(task);

        // assigneeText is hidden while its text and the avatar change, then shown again.
        assigneeText.setVisibility(View.GONE);
        BinderMember assignee = task.getAssignee();
        // An assignee counts only with a non-empty id. A team shows a fixed avatar and the team
        // name; a person shows the cached avatar or initials and their name. With no assignee, the
        // Assign to prompt shows and the avatar is hidden.
        if (assignee != null && !TextUtils.isEmpty(assignee.getId())) {
            ((FrameLayout) assigneeAvatar).setVisibility(View.GONE);
            if (assignee.isTeam()) {
                assigneeAvatar.setAvatarPictureResource(R.drawable.mx_team_avatar);
                assigneeText.setText(assignee.getTeamName());
            } else {
                String avatarPath = UserAvatarUtil.getCachedAvatar(assignee);
                assigneeAvatar.setAvatarPicture(avatarPath, ContactInfo.getInitials(assignee));
                assigneeText.setText(assignee.getName());
            }
            ((FrameLayout) assigneeAvatar).setVisibility(View.VISIBLE);
        } else {
            assigneeText.setText(R.string.Assign_to);
            assigneeAvatar.setAvatarPictureResource(0);
            ((FrameLayout) assigneeAvatar).setVisibility(View.GONE);
        }
        assigneeText.setVisibility(View.VISIBLE);
        assigneeText.setEnabled(!todo.isCompleted());

        completedCheckBox.setChecked(task.isCompleted());
        Log.d(TAG, "task.isCompleted()=" + task.isCompleted());
        favoriteCheckBox.setChecked(task.isMarked());
        // These enable states are overwritten by updateEditableViews below, which also takes
        // editable into account.
        favoriteCheckBox.setEnabled(!task.isCompleted());

        updateEditableViews();
    }

    private void bindNote(BinderTodo task) {
        if (task == null) {
            return;
        }
        String note = task.getNote();
        if (noteText != null) {
            noteText.setText(note);
        }
    }

    private void bindCreatedInfo(BinderTodo task) {
        // Without a creator the previous text stays, but the view is still made visible.
        String dateTime = AndroidUtils.formatTimeStampString(ApplicationDelegate.getContext(), task.getCreatedTime(), false);
        if (task.getCreator() != null) {
            String creator = UserNameUtil.getActorFirstName(task.getCreator());
            String createInfo = ApplicationDelegate.getString(R.string.Created_by, creator, dateTime);
            createdByText.setText(createInfo);
        }
        createdByText.setVisibility(View.VISIBLE);
    }

    private void bindDueDate(BinderTodo task) {
        if (dueDateText == null) {
            return;
        }
        // A due date of 0 means none is set: the Set due date prompt shows and long press is off.
        // The Remove popup therefore appears only for a set due date on an open item.
        if (task.getDueDate() != 0) {
            String dueDateInfo = AndroidUtils.formatDueDate(task.getDueDate());
            dueDateText.setText(dueDateInfo);
        } else {
            dueDateText.setText(R.string.Set_due_date);
        }
        dueDateText.setVisibility(View.GONE);
        dueDateText.setVisibility(View.VISIBLE);
        dueDateText.setEnabled(!task.isCompleted());
        dueDateText.setLongClickable(!task.isCompleted() && task.getDueDate() != 0);
    }

    private void bindReminder(long reminderTime) {
        if (reminderText == null) {
            return;
        }
        // reminderSign is the sign of reminderTime: -1, 0 or 1. Only 0 shows the Remind me
        // placeholder. Any nonzero value is formatted as a time and can be removed by long press.
        int reminderSign = reminderTime < 0 ? -1 : reminderTime == 0 ? 0 : 1;
        if (reminderSign != 0) {
            reminderText.setText(AndroidUtils.formatRelativeTimeStampString(ApplicationDelegate.getContext(), reminderTime));
        } else {
            reminderText.setText(R.string.Remind_me);
        }
        reminderText.setVisibility(View.GONE);
        reminderText.setVisibility(View.VISIBLE);
        reminderText.setEnabled(!todo.isCompleted());
        reminderText.setLongClickable(reminderSign != 0);
    }

    @Override
    public void showReferences(List<BinderReference> references) {
        // The presenter supplies the attachment rows, which go straight to the adapter.
        attachmentAdapter.addAll(references);
    }

    @Override
    public void showActivities(BinderFeed lastActivity, final int totalCount) {
        bindFeed(lastActivity);
        // totalCount both picks the plural form and fills it in: 1 gives the singular text with 1,
        // 3 gives the plural text with 3.
        activitiesNumber.setText(ApplicationDelegate.getQuantityString(R.plurals.activities, totalCount, totalCount));
    }

    @Override
    public void hideTodoDetails() {
        // Any open title edit is saved before the listener is told to close.
        resetTitleView();
        if (todoDetailActionListener != null) {
            todoDetailActionListener.onClose();
        }
    }

    private void bindFeed(BinderFeed activity) {
        // A null activity leaves the last-activity row as it was. Empty names or descriptions also
        // keep the earlier text instead of clearing it.
        if (activity != null) {
            String avatarPath = null;
            BinderMember actor = activity.getActor();
            if (actor != null) {
                avatarPath = UserAvatarUtil.getCachedAvatar(actor);
            }
            if (senderAvatar != null) {
                senderAvatar.setAvatarPicture(avatarPath, ContactInfo.getInitials(actor));
            }
            String senderFirstName = UserNameUtil.getActorFirstName(actor);
            if (!TextUtils.isEmpty(senderFirstName) && senderName != null) {
                senderName.setText(senderFirstName);
            }
            // For type 605, the text is the comment's own text. Other types use the description
            // BinderUtil builds.
            if (activity.getType() == 605) {
                BinderComment comment = activity.getTodoComment();
                if (comment != null) {
                    String desc = comment.getText();
                    if (!TextUtils.isEmpty(desc) && activityDescription != null) {
                        activityDescription.setText(desc);
                    }
                }
            } else {
                String description = BinderUtil.getTodoActivityDescription(activity);
                if (!TextUtils.isEmpty(description) && activityDescription != null) {
                    activityDescription.setText(description);
                }
            }
            if (createDate != null) {
                createDate.setText(AndroidUtils.formatRelativeTimeStampString(ApplicationDelegate.getContext(), activity.getTimestamp()));
            }
        }
    }

    @Override
    public void showBinderSelectView() {
        Bundle args = new Bundle();
        // Opens the binder chooser with the same start tag this fragment received.
        args.putInt("action_id", 110);
        args.putInt("arg_start_from_tag", getStartFromTag());
        args.putBoolean("show_current_binder", false);
        UIDevice.showAdaptiveUI(getActivity(),
                Navigator.getActivity(Navigator.STACK_ACTIVITY),
                ForwardBinderFragment.class, args);
    }

    @Override
    public void showCopySuccessMessage() {
        Toast.makeText(getActivity(), R.string.Forwarded_successfully, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showMoveSuccessMessage() {
        Toast.makeText(getActivity(), R.string.Move_successfully, Toast.LENGTH_LONG).show();
    }

    /**
     * Copy (id 0) needs internal sharing, and Move (id 1) needs internal sharing and editable.
     * Without an ACL manager, sharing counts as allowed. When sharing is off, no item is added and
     * no menu shows.
     */
    private void showCopyOrMoveMenu(View anchor) {
        ArrayList<ActionItem> items = new ArrayList<>();
        boolean internalShareEnabled = true;
        if (MEPCoreManager.getInstance().getACLManager() != null) {
            internalShareEnabled = MEPCoreManager.getInstance().getACLManager().canShareInternally();
        }
        if (internalShareEnabled) {
            items.add(new ActionItem(0, R.string.Copy_to));
        }
        if (editable && internalShareEnabled) {
            items.add(new ActionItem(1, R.string.Move_to));
        }
        if (items.isEmpty()) {
            Log.w(TAG, "copyOrMoveButtonPressed: no menu items!");
            return;
        }
        // Phones with the action sheet flag get an ActionSheetFragment under the tag onViewCreated
        // looks for, and its clicks come back through onOtherButtonClick. Tablets, or a disabled
        // flag, get a PopupMenu anchored to the button.
        if (!AndroidUtils.isTablet(ApplicationDelegate.getContext()) && Flaggr.getInstance().isEnabled(R.bool.enable_action_sheet)) {
            ActionSheetFragment.Builder actionSheetBuilder = ActionSheetFragment.createBuilder(getActivity(), getFragmentManager());
            actionSheetBuilder.setCancelButtonTitle(ApplicationDelegate.getString(R.string.Cancel));
            actionSheetBuilder.setCancelableOnTouchOutside(true);
            actionSheetBuilder.setListener(TodoDetailFragment.this);
            actionSheetBuilder.setActionItems(items);
            actionSheetBuilder.setTag("action_sheet");
            actionSheetBuilder.show();
        } else {
            PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
            for (int i = 0; i < items.size(); i++) {
                ActionItem item = items.get(i);
                // Each popup item's id is the action id, so handleCopyOrMoveChoice receives 0 or
                // 1.
                popupMenu.getMenu().add(Menu.NONE, item.getActionId(), Menu.NONE, item.getTitleResId());
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    handleCopyOrMoveChoice(item.getItemId());
                    return false;
                }
            });
            popupMenu.show();
        }
    }

    @Override
    public void onOtherButtonClick(ActionSheetFragment actionSheet, int index) {
        // When items is not empty it always starts with Copy, so a sheet position of 1 can only be
        // Move.
        handleCopyOrMoveChoice(index);
    }

    private void handleCopyOrMoveChoice(int whichButton) {
        // Only 1 means move; any other value, including 0, copies.
        mPresenter.onCopyOrMove(whichButton == 1);
    }

    @Override
    public void onViewClosed() {
        mTodoId = null;
        mTodoObjectId = null;
        mBinderId = null;
    }

    private int getStartFromTag() {
        // Bundle.getInt returns 0 when the key is absent. getArguments must not be null.
        return getArguments().getInt("arg_start_from_tag");
    }

    private void onClose() {
        UIDevice.destroyAdaptiveUI(getActivity(), TodoDetailFragment.this);
    }

    /**
     * The host implements this to learn when the enter animation starts and the exit animation
     * ends.
     */
    public interface OnAnimationActionCallback {
        void onEnterAnimationStarted();

        void onExitAnimationEnded();
    }

    public interface OnOpenTodoListener {
        void openTodo(AbsTodo todo, boolean flag);
    }
}
