package com.belrazo.binder.todo;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.FeatureFlags;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardPresenter;
import com.belrazo.binder.board.BoardSummary;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.BaseFragment;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.event.PairEvent;
import com.belrazo.binder.member.SelectBinderForwardFragment;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.FragmentUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.ArrayList;
import java.util.List;

public class TaskListFragment extends BaseFragment implements DrawerLayout.DrawerListener, View.OnClickListener,
        DialogStackActivity.BackPressListener, TodoFragment.TodoListener, TaskDetailsFragment.Host, ActionBarProvider {
    private TodoFragment todoListFragment;
    private TaskDetailsFragment todoDetailsFragment;

    private DrawerLayout drawerLayout;
    /**
     * Static, so it is shared by every instance; newInstance sets it and onCreate reads it to
     * build the controller, so newInstance must run first.
     */
    private static BoardItem3 board;
    private BoardBase boardController = null;
    private BoardItem selectedTodo;
    /**
     * The task waiting for a destination board chosen in the picker; it is cleared once
     * processEvent handles it.
     */
    private BoardItem pendingMoveTodo;
    private long selectedTodoSequence;

    public static TaskListFragment newInstance(BoardItem3 boardItem3) {
        TaskListFragment fragment = new TaskListFragment();
        board = boardItem3;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for the bus events handled by the @Subscribe methods; onDestroy unregisters.
        EventBus.getInstance().register(this);
        boardController = BoardPresenter.forBoard(board, true).getController();
    }

    @Override
    public void onDestroy() {
        if (boardController != null) {
            boardController.cleanup();
            boardController = null;
        }
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_task_list, container, false);
        this.rootView = root;
        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left_text:
                AppUtils.finishActivity(getActivity());
                break;
        }
    }

    @Subscribe
    public void onBoardViewEvent(PairEvent event) {
        // Passes two event codes on to the details pane when it exists and ignores the rest.
        switch (event.getCode()) {
            case 49:
                if (todoDetailsFragment != null) {
                    todoDetailsFragment.onUserUpdated((BoardSummary) null);
                }
                break;

            case 54:
                if (todoDetailsFragment != null) {
                    todoDetailsFragment.reloadTodo();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerListener(this);
        // The drawer stays locked closed so it cannot be swiped open; it opens only through
        // onTaskClick, and onDrawerOpened then unlocks it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Runs before any onTaskClick below so the details pane exists to show the task.
        setupChildFragments(savedInstanceState);
        // On a fresh start this replays a selection made before the view existed; on restore a
        // saved value of 0 means no task was selected.
        if (savedInstanceState == null) {
            if (selectedTodo != null) {
                onTaskClick(selectedTodo);
            }
        } else {
            selectedTodoSequence = savedInstanceState.getLong("current_todo_sequence", 0);
            if (selectedTodoSequence != 0 && boardController != null) {
                selectedTodo =  boardController.getTodoAt(selectedTodoSequence);
                onTaskClick(selectedTodo);
            }
        }

        if (todoDetailsFragment != null) {
            todoDetailsFragment.setCallback(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedTodo != null) {
            // The task's getParentId is saved, and onViewCreated passes it to getTodoAt.
            outState.putLong("current_todo_sequence", selectedTodo.getParentId());
        }
    }

    @Override
    public boolean handleBack() {
        boolean handled = false;
        // Back is consumed only to close an open end drawer.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawers();
            handled = true;
        }
        return handled;
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean isLand) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(getBoardTitle());
                actionBarView.showLeftButtonAsNormal(R.string.Back);
            }
        };
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Clearing the selection keeps a later save from storing a task that is no longer shown.
        selectedTodo = null;
        if (todoDetailsFragment != null) {
            todoDetailsFragment.endTitleEdit();
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    @Override
    public List<BoardItem> getSavedOrder() {
        if (boardController != null) {
            return boardController.getCompletedTodos();
        }
        return new ArrayList<>();
    }

    @Override
    public boolean isSearchEnabled() {
        return boardController != null ? boardController.isLoaded() : false;
    }

    @Override
    public void onTaskClick(BoardItem task) {
        // Stored before the drawer opens, so onDetailsViewCreated can show the task again if the
        // details pane is created later.
        selectedTodo = task;
        if (todoDetailsFragment != null) {
            todoDetailsFragment.showTask(selectedTodo);
        }
        if (drawerLayout != null) {
            drawerLayout.openDrawer(Gravity.END);
        }
    }

    @Override
    public void onSendText(String text) {
        if (boardController != null) {
            boardController.getTodoById(text);
        }
    }

    @Override
    public void onTaskChecked(BoardItem task, boolean checked) {
        if (boardController != null) {
            boardController.setTodoPending(task, checked);
        }
    }

    @Override
    public void onTaskFlagged(BoardItem task, boolean flagged) {
        if (boardController != null) {
            boardController.setTodoDone(task, flagged);
        }
    }

    @Override
    public void refresh() {
    }

    @Override
    public void showError(String text) {

    }

    @Override
    public void onTaskEdit(BoardItem task) {
        if (task != null && boardController != null) {
            boardController.addTodo(task);
        }
    }

    @Override
    public void onTaskOpen(BoardItem task) {
        startTodoInvite(task, true);
    }

    @Override
    public void onTasksLoaded(List<BoardItem> tasks) {
        if (tasks != null && boardController != null) {
            // Hands the loaded list to the controller to reorder.
            boardController.reorderTodos(tasks);
        }
    }

    @Override
    public void onTaskMoved(BoardItem source, BoardItem target) {
        if (source != null && boardController != null ) {
            boardController.moveTodo(source, target);
        }
    }

    @Override
    public List<BoardItem> getTasks() {
        return boardController == null ? new ArrayList<BoardItem>() : boardController.getTodos();
    }

    @Override
    public BoardBase getBoard() {
        return boardController;
    }

    @Override
    public void onDetailsViewCreated() {
        if (selectedTodo != null) {
            onTaskClick(selectedTodo);
        }
    }

    @Override
    public void onTaskDeleted() {
        // The drawer must already be set up by onViewCreated.
        drawerLayout.closeDrawers();
    }

    @Override
    public BoardBase getConversation() {
        return boardController;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public void onMessageAdded(BoardItem task) {
        onTaskClick(task);
    }

    @Override
    public void onMessageUpdated(BoardItem task) {
    }

    @Override
    public void onMessageRemoved(BoardItem task) {
        // Removing a message starts the invite flow with copy-only on.
        onTaskOpen(task);
    }

    @Subscribe
    public void processEvent(Message msg) {
        switch (msg.getWhat()) {
            case 154: {
                // Finishes a pending invite: the destination board is the message's reply-to. The
                // task is assigned to it, and addTodo also runs when copy_to is false; copy_to
                // defaults to true. pendingMoveTodo is then cleared, so a repeated message does
                // nothing.
                Bundle bundle = msg.getBundle();
                if (bundle != null) {
                    BoardItem3 target = (BoardItem3) msg.getReplyTo();
                    String type = bundle.getString("invite_type");
                    if (type.equals("TODO")) {
                        boolean copyOnly = bundle.getBoolean("copy_to", true);
                        if (pendingMoveTodo != null && boardController != null) {
                            boardController.assignTodo(pendingMoveTodo, target);
                            if (!copyOnly) {
                                boardController.addTodo(pendingMoveTodo);
                            }
                            pendingMoveTodo = null;
                            AppUtils.showLongToast(getActivity(), copyOnly ?
                                    R.string.Forwarded_successfully :
                                    R.string.Move_successfully);
                        }
                    }
                }
            }
            break;

            case 219: {
                Bundle bundle = msg.getBundle();
                if (bundle != null) {
                    // Starts the invite flow for the message's reply-to task, with copy_to
                    // defaulting to true.
                    boolean copyOnly = bundle.getBoolean("copy_to", true);
                    startTodoInvite((BoardItem) msg.getReplyTo(), copyOnly);
                }
            }
            break;

            default:
                break;
        }
    }

    private void setupChildFragments(Bundle savedInstanceState) {
        // On a fresh start the children are created; on restore they are found again in the child
        // fragment manager by container id. The list listener is set on both paths.
        if (FeatureFlags.getInstance().isShowTodo()) {
            if (savedInstanceState == null) {
                todoListFragment = new TodoFragment();
                Bundle args = new Bundle();
                args.putBoolean("lazy_loading_enabled", false);
                FragmentUtils.addFragment(getChildFragmentManager(), todoListFragment, args, R.id.todo_list_container);
            } else {
                todoListFragment =  (TodoFragment) FragmentUtils.findFragment(getChildFragmentManager(), R.id.todo_list_container);
            }
            if (todoListFragment != null) {
                todoListFragment.setListener(this);
            }
        }
        if (savedInstanceState == null) {
            todoDetailsFragment = new TaskDetailsFragment();
            FragmentUtils.addFragment(getChildFragmentManager(), todoDetailsFragment, null, R.id.todo_details);
        } else {
            todoDetailsFragment = (TaskDetailsFragment) FragmentUtils.findFragment(getChildFragmentManager(), R.id.todo_details);
        }
    }

    private void startTodoInvite(BoardItem task, boolean copyOnly) {
        // Remembers the task and opens the board picker with the source board id, invite type and
        // copy flag; the result comes back as a bus Message to processEvent.
        if (task != null && boardController != null) {
            pendingMoveTodo = task;
            Bundle args = new Bundle();
            args.putString("sourceBoardId", boardController.getBoardId());
            args.putString("invite_type", "TODO");
            args.putBoolean("copy_to", copyOnly);
            AppUtils.startStackActivity(getActivity(), MXStackActivity.class, SelectBinderForwardFragment.class.getName(), args);
        }
    }

    private String getBoardTitle() {
        // Reads the static board set by newInstance.
        return BinderDisplayUtils.getBoardItemName(board);
    }
}
