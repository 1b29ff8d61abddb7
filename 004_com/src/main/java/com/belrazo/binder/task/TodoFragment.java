/*
 * Shows a task board as a list pane plus a details pane held in an end-side drawer, and acts as
 * the listener for both child fragments. onCreate builds a BoardBase controller from the static
 * board set by newInstance. Most callbacks forward to that controller after a null check, and fall
 * back to empty lists or no-ops once it is gone. Selecting a task stores it, fills the details
 * pane and opens the drawer, and closing the drawer clears it. Forward and move flows go through a
 * member picker activity whose result arrives on the Otto bus, which this fragment joins in
 * onCreate and leaves in onDestroy.
 */
package com.belrazo.binder.task;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardPresenter;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardSummary;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.event.PairEvent;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.h.BaseFragment;
import com.belrazo.binder.BrandingConfig;
import com.belrazo.binder.member.SelectBinderForwardFragment;
import com.belrazo.binder.util.BoardTitleFormatter;
import com.belrazo.binder.util.FragmentUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.ArrayList;
import java.util.List;

public class TodoFragment extends BaseFragment implements DrawerLayout.DrawerListener, View.OnClickListener,
        DialogStackActivity.BackPressListener, TodoListFragment.TodoListListener,
        TaskDetailsFragment.DetailsListener, ActionBarProvider {

    /**
     * Static, so every instance shares it. newInstance must set it before onCreate reads it, and
     * getBoardTitle reads it when the action bar is configured.
     */
    private static BoardItem3 board;
    private TodoListFragment listFragment;
    private TaskDetailsFragment detailsFragment;
    private DrawerLayout drawerLayout;
    private BoardBase todoManager = null;
    /**
     * Task waiting for the member picker result. launchMemberPicker sets it and the 154 branch of
     * processEvent consumes it.
     */
    private BoardItem pendingCopyTodo;
    private BoardItem selectedTodo;
    /**
     * Sequence of the selected task read back from saved state; zero means none was saved.
     */
    private long currentSequence;

    public static TodoFragment newInstance(BoardItem3 todoBoard) {
        TodoFragment f = new TodoFragment();
        board = todoBoard;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusHolder.getBus().register(this);
        todoManager = BoardPresenter.forBoard(board, true).getController();
    }

    @Override
    public void onDestroy() {
        if (todoManager != null) {
            todoManager.cleanup();
            todoManager = null;
        }
        EventBusHolder.getBus().unregister(this);
        super.onDestroy();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_task_list, container, false);
        return rootView;
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean forDialog) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionbar) {
                String title = getBoardTitle();
                actionbar.setTitle(title);
                actionbar.showDefaultBackButton(R.string.Back);
            }
        };
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);

        drawerLayout.setDrawerListener(this);
        // The drawer starts locked closed, so only openDrawer in onTaskSelected can open it.
        // onDrawerOpened unlocks it so the user can swipe it shut, and onDrawerClosed locks it
        // again.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        setupFragments(savedInstanceState);

        // Without saved state, a selection still held by this instance is shown again. After
        // recreation, the task is looked up by the sequence that onSaveInstanceState stored.
        if (savedInstanceState == null) {
            if (selectedTodo != null) {
                onTaskSelected(selectedTodo);
            }
        } else {
            currentSequence = savedInstanceState.getLong("current_todo_sequence", 0);
            if (currentSequence != 0 && todoManager != null) {
                selectedTodo = todoManager.getTodoAt(currentSequence);
                onTaskSelected(selectedTodo);
            }
        }

        // Set after setupFragments so it reaches both a newly added and a restored details
        // fragment.
        if (detailsFragment != null) {
            detailsFragment.setListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved while no task is selected, and closing the drawer clears the selection,
        // so only an open details view comes back after recreation.
        if (selectedTodo != null) {
            outState.putLong("current_todo_sequence", selectedTodo.getSequence());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left_text:
                AppUtils.finishActivity(getActivity());
                break;

            default:
                break;
        }
    }

    @Override
    public boolean handleBack() {
        boolean ret = false;

        // Back is consumed only to close an open drawer; returning false leaves it to the
        // activity.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawers();
            ret = true;
        }

        return ret;
    }

    /*
     * DrawerListener interface
     */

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

        // Clearing the selection makes onViewReady a no-op until another task is selected.
        selectedTodo = null;

        if (detailsFragment != null) {
            detailsFragment.showTitleText();
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    @Override
    public List<BoardItem> getSortedTasks() {
        List<BoardItem> ret;

        if (todoManager == null) {
            ret = new ArrayList<BoardItem>();
        } else {
            ret = todoManager.getCompletedTodos();
        }

        return ret;
    }

    @Override
    public void onTaskSelected(BoardItem item) {
        selectedTodo = item;

        if (detailsFragment != null) {
            detailsFragment.showTaskDetails(item);
        }

        if (drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.END);
        }
    }

    @Override
    public void onSendMessage(String string) {
        if (todoManager != null) {
            todoManager.getTodoById(string);
        }
    }

    @Override
    public void onTaskChecked(BoardItem item, boolean checked) {
        // Checking a task calls setTodoPending and expanding one calls setTodoDone, each with the
        // flag passed through unchanged.
        if (todoManager != null) {
            todoManager.setTodoPending(item, checked);
        }
    }

    @Override
    public void onTaskExpanded(BoardItem item, boolean expanded) {
        if (todoManager != null) {
            todoManager.setTodoDone(item, expanded);
        }
    }

    @Override
    public void onTaskEdit(BoardItem item) {
        if (item == null || todoManager == null) {
            return;
        }

        todoManager.addTodo(item);
    }

    @Override
    public void onTaskDelete(BoardItem item) {
        // Delete opens the member picker with copy_to true, so the 154 branch of processEvent
        // handles the result as a forward.
        launchMemberPicker(item, true);
    }

    @Override
    public void setTasks(List<BoardItem> tasks) {
        if (tasks == null || todoManager == null) {
            return;
        }

        // A null list is ignored; otherwise the controller receives the whole list in its new
        // order.
        todoManager.reorderTodos(tasks);
    }

    @Override
    public void onTaskMoved(BoardItem toBeMoved, BoardItem target) {
        if (toBeMoved == null || todoManager == null) {
            return;
        }

        todoManager.moveTodo(toBeMoved, target);
    }

    @Override
    public List<BoardItem> getPendingTasks() {
        if (todoManager == null) {
            return new ArrayList<BoardItem>();
        }

        return todoManager.getTodos();
    }

    @Override
    public BoardBase getFileSource() {
        return todoManager;
    }

    @Override
    public void onViewReady() {
        if (selectedTodo != null) {
            onTaskSelected(selectedTodo);
        }
    }

    @Override
    public void onTaskDeleted() {
        drawerLayout.closeDrawers();
    }

    @Override
    public BoardBase getBoardViewModel() {
        return todoManager;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void onPageAdded(BoardItem page) {
        // A newly added page is selected, which fills the details pane and opens the drawer.
        this.onTaskSelected(page);
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onPageRemoved(BoardItem page) {
        // Removing a page takes the delete path, which opens the member picker rather than
        // deleting directly.
        this.onTaskDelete(page);
    }

    @Override
    public void onMessage(String string) {
    }

    private void setupFragments(Bundle savedInstanceState) {
        // create or retrieve the todo list fragment
        if (BrandingConfig.getInstance().isShowTodo()) {
            if (savedInstanceState == null) {
                listFragment = new TodoListFragment();
                FragmentUtils.addFragment(getChildFragmentManager(), listFragment, getArguments(), R.id.todo_list_container);
            } else {
                listFragment = (TodoListFragment) FragmentUtils.findFragment(getChildFragmentManager(),
                        R.id.todo_list_container);
            }

            if (listFragment != null) {
                listFragment.setListener(this);
            }
        }

        if (savedInstanceState == null) {
            detailsFragment = new TaskDetailsFragment();
            FragmentUtils.addFragment(getChildFragmentManager(), detailsFragment, null, R.id.todo_details);
        } else {
            detailsFragment = (TaskDetailsFragment) FragmentUtils.findFragment(getChildFragmentManager(),
                    R.id.todo_details);
        }

    }

    private void launchMemberPicker(BoardItem item, boolean copyTo) {
        if (item == null || todoManager == null) {
            return;
        }

        pendingCopyTodo = item;

        Bundle bundle = new Bundle();
        bundle.putString("sourceBoardId", todoManager.getBoardId());
        bundle.putString("invite_type", "TODO");
        bundle.putBoolean("copy_to", copyTo);

        // launch the members picker fragment to choose an user
        AppUtils.startStackActivity(getActivity(), MXStackActivity.class, SelectBinderForwardFragment.class.getName(), bundle);
    }

    private String getBoardTitle() {
        return BoardTitleFormatter.formatTitle(board);
    }

    /*
     * BoardEvent receiver
     */
    @Subscribe
    public void processEvent(BoardEvent evt) {
        switch (evt.getCode()) {
            case 154:
                Bundle data = evt.getBundle();
                if (data == null) {
                    break;
                }

                BoardItem3 board = (BoardItem3) evt.getValue();

                boolean isValid = false;
                String INVITE_TYPE = data.getString("invite_type");
                if (INVITE_TYPE.equals("TODO")) {
                    isValid = true;
                }

                if (!isValid) {
                    break;
                }

                // copy_to defaults to true when absent. Without a pending task nothing is assigned
                // and no toast appears.
                boolean copyTo = data.getBoolean("copy_to", true);
                if (pendingCopyTodo != null && todoManager != null) {
                    todoManager.assignTodo(pendingCopyTodo, board);

                    // When copy_to is false, the item is also passed to addTodo after
                    // assignTodo.
                    if (!copyTo) {
                        todoManager.addTodo(pendingCopyTodo);
                    }

                    // Cleared so a later result cannot apply to the same task again.
                    pendingCopyTodo = null;

                    int resId = copyTo ? R.string.Forwarded_successfully : R.string.Move_successfully;
                    AppUtils.showToast(getActivity(), resId);
                }

                break;
            case 219:
                Bundle data2 = evt.getBundle();
                if (data2 != null) {
                    // Starts the picker for the task carried by the event, using the event's
                    // copy_to flag (default true); without a bundle the event is ignored.
                    launchMemberPicker((BoardItem) evt.getValue(), data2.getBoolean("copy_to", true));
                }

                break;

        }
    }

    @Subscribe
    public void onBoardViewEvent(PairEvent evt) {
        switch (evt.getCode()) {
            // Both codes only refresh the details pane, and only when it exists.
            case 49:
                if (detailsFragment != null) {
                    detailsFragment.onUserUpdated((BoardSummary) null);
                }
                break;
            case 54:
                if (detailsFragment != null) {
                    detailsFragment.reload();
                }
                break;
        }
    }
}
