package com.belrazo.binder.task;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardPresenter;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardSummary;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.event.PairEvent;
import com.belrazo.binder.event.UserEvent;
import com.belrazo.binder.member.SelectBinderForwardFragment;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.h.BaseListFragment;
import com.belrazo.binder.util.ClipboardUtils;
import com.belrazo.binder.util.FragmentUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressDialogs;

import java.util.ArrayList;
import java.util.List;

public class TaskListFragment extends BaseListFragment implements
        DrawerLayout.DrawerListener, TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener,
        DialogStackActivity.BackPressListener, TaskDetailsFragment.DetailsListener, TodoListAdapter.CheckChangeListener,
        TodoListAdapter.StarChangeListener, TodoListAdapter.CountListener,
        ActionBarProvider {
    private DrawerLayout drawerLayout = null;
    private TaskDetailsFragment detailsFragment = null;

    /**
     * Static, so the list and selection outlive a fragment instance and are reused after
     * recreation; newInstance replaces the list and clears both selections.
     */
    private static List<BoardItem3> pendingTasks = null;
    private static BoardItem selectedTask = null;
    private static BoardItem3 selectedBoardTask = null;
    /**
     * Created by getFileSource and cleaned up in onDestroy; delete, share, copy and the forward
     * reply all do nothing while it is null.
     */
    private BoardBase taskBoard = null;
    private TodoListAdapter taskAdapter = null;

    private BoardItem taskToShare = null;

    @Override
    public void onCountChanged(int size) {
        getListView().setSelection(size);
    }

    public static TaskListFragment newInstance(List<BoardItem3> tasks) {
        TaskListFragment fragment = new TaskListFragment();
        TaskListFragment.pendingTasks = tasks;
        selectedBoardTask = null;
        selectedTask = null;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusHolder.getBus().register(this);
    }

    /**
     * Returns true only when it closed an open end drawer, so otherwise the activity's own back
     * handling runs.
     */
    @Override
    public boolean handleBack() {
        boolean intercept = false;
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawers();
            intercept = true;
        }

        return intercept;
    }

    private void collectTasks(List<BoardItem> todos) {
        // Called from the AsyncTask's background thread and reads the static group list there.
        collectUnfinished(todos, pendingTasks);
    }

    @Override
    public void onDestroy() {
        // Cleans up the board controller and releases the adapter's views before super.onDestroy,
        // and unregisters from the bus so no more events arrive after destruction.
        if (taskBoard != null) {
            taskBoard.cleanup();
        }
        ViewRecycler.releaseViews(taskAdapter);
        EventBusHolder.getBus().unregister(this);
        super.onDestroy();
    }

    private void collectUnfinished(List<BoardItem> tasks, List<BoardItem3> boardList) {
        if (boardList == null) {
            return;
        }

        for (BoardItem3 tb : boardList) {
            if (tb != null) {
                List<BoardItem> todos = tb.getTasks();
                if (todos != null && !todos.isEmpty()) {
                    for (BoardItem todo : todos) {
                        if (!todo.isLocked()) {
                            tasks.add(todo);
                        }
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_my_task_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stays on screen until the background collection delivers its result in onPostExecute.
        ProgressDialogs.show(getActivity());

        // set item click listener
        getListView().setOnItemClickListener(this);

        // set list adapter
        taskAdapter = new TodoListAdapter(getActivity(), true, 0,
                this, this, this);
        setListAdapter(taskAdapter);

        new AsyncTask<Void, Void, Void>() {
            private List<BoardItem> tasks = new ArrayList<BoardItem>();

            @Override
            protected Void doInBackground(Void... params) {
                collectTasks(tasks);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (taskAdapter != null) {
                    taskAdapter.clear();
                    taskAdapter.addAll(tasks);
                    taskAdapter.notifyDataSetChanged();
                }
                ProgressDialogs.dismiss();
            }
        }.execute();

        // set drawer layout
        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerListener(this);
        // Locked closed so the drawer can't be swiped open; showTaskDetails opens it from code and
        // onDrawerOpened unlocks it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // A fresh view adds a new details fragment. After recreation, the child fragment manager
        // already holds one, so it is looked up and the static selection, if any, is reopened.
        if (savedInstanceState == null) {
            detailsFragment = new TaskDetailsFragment();
            FragmentUtils.addFragment(getChildFragmentManager(), detailsFragment, null, R.id.todo_details);
        } else {
            detailsFragment = (TaskDetailsFragment) FragmentUtils.findFragment(getChildFragmentManager(),
                    R.id.todo_details);
            if (selectedTask != null) {
                showTaskDetails(selectedTask);
            }
        }

        if (detailsFragment != null) {
            // Set in both branches so a recovered details fragment also reports back to this
            // fragment.
            detailsFragment.setListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left_text) {
            AppUtils.popFragment(getActivity());
        }
    }

    @Override
    public ActionBarConfig getActionBarConfig(final boolean back) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(TaskListFragment.this.getTitle());
                actionBar.showLeftButtonAsNormal(R.string.Back);
            }
        };
    }

    private String getTitle() {
        return ApplicationDelegate.getString(R.string.Assigned_to_me);
    }

    @Override
    public void onCheckChanged(BoardItem todo, boolean checked) {
        if (todo == null) {
            return;
        }
        TaskListFragment.selectedTask = todo;
        UserContactModel.getInstance().getRepository().setTodoCompleted(todo, checked);
    }

    @Override
    public void onStarChanged(BoardItem todo, boolean starred) {
        if (todo == null) {
            return;
        }
        TaskListFragment.selectedTask = todo;
        UserContactModel.getInstance().getRepository().updateTodo(todo, starred);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int posi, long id) {
        BoardItem task = (BoardItem) getListAdapter().getItem(posi);
        showTaskDetails(task);
    }

    private void showTaskDetails(BoardItem todo) {
        TaskListFragment.selectedTask = todo;

        if (detailsFragment != null) {
            detailsFragment.showTaskDetails(todo);
        }
        if (drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.END);
        }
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
        // Clearing the selection here keeps onViewReady and recreation from reopening a drawer the
        // user closed.
        selectedTask = null;

        if (detailsFragment != null) {
            detailsFragment.showTitleText();
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public BoardBase getFileSource() {
        if (selectedTask != null) {
            if (taskBoard != null && selectedBoardTask != null) {
                if (selectedBoardTask.getBoardKey().equals(taskBoard.getBoardId())) {
                    return taskBoard;
                }
                taskBoard.cleanup();
            }
            taskBoard = BoardPresenter.forBoardId(selectedTask.getBoardId()).getController();
        }
        return taskBoard;
    }

    @Override
    public void onViewReady() {
        // As a DetailsListener callback, this shows a selection made before the details fragment
        // was ready.
        if (selectedTask != null) {
            showTaskDetails(selectedTask);
        }
    }

    @Override
    public void onTaskDeleted() {
        drawerLayout.closeDrawers();
    }

    public void refreshTasks(BoardItem3 boardItem) {
        if (pendingTasks == null || pendingTasks.isEmpty()) {
            return;
        }

        for (BoardItem3 item : pendingTasks) {
            if (boardItem == item) {
                List<BoardItem> tasks = new ArrayList<BoardItem>();
                collectUnfinished(tasks, pendingTasks);
                if (taskAdapter != null) {
                    taskAdapter.clear();
                    taskAdapter.addAll(tasks);
                    taskAdapter.notifyDataSetChanged();
                }
                return;
            }
        }
    }

    public void updateTaskItems(BoardItem3 boardItem) {
        if (boardItem == null) {
            return;
        }

        List<BoardItem> tasks = boardItem.getTasks();
        if (tasks == null || tasks.isEmpty()) {
            return;
        }

        if (taskAdapter != null) {
            taskAdapter.clear();
            taskAdapter.addAll(tasks);
            taskAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same rebuild as refreshTasks but without returning after a match, so a group listed twice
     * triggers two identical rebuilds.
     */
    public void refreshTaskGroup(BoardItem3 tb) {
        if (pendingTasks == null || pendingTasks.isEmpty()) {
            return;
        }

        for (BoardItem3 tb1 : pendingTasks) {
            if (tb == tb1) {
                List<BoardItem> tasks = new ArrayList<BoardItem>();
                collectUnfinished(tasks, pendingTasks);
                if (taskAdapter != null) {
                    taskAdapter.clear();
                    taskAdapter.addAll(tasks);
                    taskAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (taskAdapter != null) {
            taskAdapter.filter(s.toString());
            taskAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Subscribe
    public void onBoardViewEvent(PairEvent event) {
        // Forwards two event codes to the details fragment; all others are ignored.
        switch (event.getCode()) {
            case 49: {
                if (detailsFragment != null) {
                    detailsFragment.onUserUpdated((BoardSummary) null);
                }
                break;
            }

            case 54:
                if (detailsFragment != null) {
                    detailsFragment.reload();
                }
                break;

            default:
                break;
        }
    }

    @Subscribe
    public void onUserContactEvent(UserEvent data) {
        switch (data.getCode()) {
            case 0: {
                BoardItem3 item = (BoardItem3) data.getPayload();
                if (item != null) {
                    updateTaskItems(item);
                }
                break;
            }

            case 1: {
                BoardItem3 item = (BoardItem3) data.getPayload();
                if (item != null) {
                    refreshTasks(item);
                }
                break;
            }

            case 2: {
                BoardItem3 item = (BoardItem3) data.getPayload();
                if (item != null) {
                    refreshTaskGroup(item);
                }
                break;
            }

            // These four codes only redraw the existing rows without rebuilding the list.
            case 16:
                taskAdapter.notifyDataSetChanged();
                break;
            case 17:
                taskAdapter.notifyDataSetChanged();
                break;
            case 18:
                taskAdapter.notifyDataSetChanged();
                break;
            case 19:
                taskAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only items in group 8 belong to this list's menu; any other group goes straight to the
        // superclass.
        if (item.getGroupId() != 8) {
            return super.onContextItemSelected(item);
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info.position >= getListAdapter().getCount()) {
            // we may have opened the menu but the list has changed
            return true;
        }
        BoardItem todo = (BoardItem) getListAdapter().getItem(info.position);

        switch (item.getOrder()) {

            case 0:
                deleteTask(todo);
                break;

            case 1:
                if (todo != null) {
                    ClipboardUtils.copyText(getActivity(), todo.getId());
                    AppUtils.showToast(getActivity(), getString(R.string.Copy_successfully));
                }

                break;

            case 2:
                shareTask(todo);
                break;

            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    private void deleteTask(BoardItem todoItem) {
        // Does nothing until getFileSource has created a source.
        if (todoItem == null || taskBoard == null) {
            return;
        }

        taskBoard.addTodo(todoItem);
    }

    private void shareTask(BoardItem todoItem) {
        if (todoItem == null || taskBoard == null) {
            return;
        }

        //share task
        this.taskToShare = todoItem;
        Bundle args = new Bundle();
        args.putString("sourceBoardId", taskBoard.getBoardId());
        args.putString("invite_type", "TODO");
        AppUtils.startStackActivity(getActivity(), MXStackActivity.class, SelectBinderForwardFragment.class.getName(), args);
    }


    @Subscribe
    public void processEvent(BoardEvent boardEvent) {
        switch (boardEvent.getCode()) {
            case 154: {
                Bundle data = boardEvent.getBundle();
                if (data != null) {
                    BoardItem3 board = (BoardItem3) boardEvent.getValue();
                    String type = data.getString("invite_type");
                    if (type.equals("TODO")) {
                        boolean isCopy = data.getBoolean("copy_to", true);
                        if (taskToShare != null && taskBoard != null) {
                            taskBoard.assignTodo(taskToShare, board);
                            if (!isCopy) {
                                // delete current task if move to another board
                                taskBoard.addTodo(taskToShare);
                            }
                            taskToShare = null;
                            AppUtils.showToast(getActivity(), isCopy ? R.string.Forwarded_successfully : R.string.Move_successfully);
                        }
                    }
                }
            }
            break;

            case 219: {
                Bundle data = boardEvent.getBundle();
                if (data != null) {
                    boolean isCopy = data.getBoolean("copy_to", true);
                    BoardItem todoItem = (BoardItem) boardEvent.getValue();
                    copyTaskTo(todoItem, isCopy);
                }
            }
            break;

            default:
                break;
        }
    }

    private void copyTaskTo(BoardItem todoItem, boolean isCopy) {
        if (todoItem == null || taskBoard == null) {
            return;
        }
        //share task
        this.taskToShare = todoItem;
        Bundle args = new Bundle();
        args.putString("sourceBoardId", taskBoard.getBoardId());
        args.putString("invite_type", "TODO");
        args.putBoolean("copy_to", isCopy);
        AppUtils.startStackActivity(getActivity(), MXStackActivity.class, SelectBinderForwardFragment.class.getName(), args);
    }
}
