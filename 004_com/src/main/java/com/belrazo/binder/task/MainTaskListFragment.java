/*
 * Shows a searchable list of task groups taken from UserContactModel and keeps it in step with
 * user-contact events from the shared event bus. onCreate registers on the bus, shows a progress
 * dialog and schedules loadTasks 800 ms later; loadTasks builds the adapter, fills and sorts it,
 * and dismisses the dialog. The event handlers then add, update or remove groups in that same
 * adapter. A click opens either one group or, for the adapter's assignedToMe entry, every group
 * from index 1 up that still holds tasks. The search box filters the adapter on each keystroke.
 */
package com.belrazo.binder.task;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.event.UserEvent;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.h.BaseListFragment;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressDialogs;

import java.util.ArrayList;
import java.util.List;

public class MainTaskListFragment extends BaseListFragment implements TextWatcher, View.OnClickListener,
        TaskListAdapter.CountProvider, ActionBarProvider {
    /**
     * Null until the delayed loadTasks runs with an attached activity; every method that reads
     * this field checks for null first, so events or keystrokes arriving earlier are dropped.
     */
    private TaskListAdapter adapter = null;
    private EditText searchBox = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so UserEvent posts reach this fragment
        // for its whole lifetime, not only while its view exists.
        EventBusHolder.getBus().register(this);

        // The Handler binds to the thread running onCreate, the main thread, so loadTasks runs
        // there too; until the 800 ms pass the list has no adapter and the progress dialog covers
        // it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadTasks();
            }
        }, 800);
        ProgressDialogs.show(getActivity(), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_main_task_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set search view.
        searchBox = (EditText) view.findViewById(R.id.et_search);
        // The layout may lack et_search, in which case no filtering is wired up.
        if (searchBox != null) {
            searchBox.addTextChangedListener(this);
        }

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any drag or fling hides the keyboard; returning to idle does nothing.
                if (scrollState != SCROLL_STATE_IDLE) {
                    AppUtils.hideSoftKeyboard(getActivity(), searchBox);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void loadTasks() {
        // If the fragment is detached when the delayed call fires, no adapter is set, but the
        // progress dialog is still dismissed below.
        if (getActivity() != null) {
            adapter = new TaskListAdapter(getActivity(), this);
            List<BoardItem3> taskGroups = UserContactModel.getInstance().getUsersWithId();
            if (taskGroups != null && !taskGroups.isEmpty()) {
                adapter.addAll(taskGroups);
                // sort2 runs only when groups were added; an empty or null source still gets an
                // adapter, so later add events have a list to go into.
                adapter.sort2();
            }
            super.setListAdapter(adapter);
        }

        ProgressDialogs.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusHolder.getBus().unregister(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        BoardItem3 task = (BoardItem3) l.getAdapter().getItem(position);
        if (task == null) {
            return;
        }

        // assignedToMe is compared by reference, so only that exact entry opens the combined view;
        // any other group is handed to TaskListActivity through a static setter before the
        // activity starts.
        if (task == TaskListAdapter.assignedToMe) {
            // The list must be stored before startStackActivity, because TaskListActivity2 reads
            // the static field when it builds its fragment.
            TaskListActivity2.setPendingTasks(collectTasksWithItems());
            AppUtils.startStackActivity(getActivity(), TaskListActivity2.class, null, null, true);
        } else {
            TaskListActivity.setTaskList(task);
            AppUtils.startStackActivity(getActivity(), TaskListActivity.class, null, null, true);
        }
    }

    private List<BoardItem3> collectTasksWithItems() {
        List<BoardItem3> items = new ArrayList<BoardItem3>();

        if (adapter != null) {
            // Starts at index 1, so the entry at index 0 is never included; for entries [X, A with
            // 2 tasks, B with none] the result is [A].
            for (int i = 1; i < adapter.getCount(); i++) {
                BoardItem3 tb = adapter.getItem(i);
                if (tb != null) {
                    List<BoardItem> todos = tb.getTasks();
                    if (todos != null && !todos.isEmpty()) {
                        items.add(tb);
                    }
                }
            }
        }

        return items;
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean back) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(R.string.To_Do_);
                actionBar.showLeftButtonAsImage(R.drawable.nav_slide_button);
            }
        };
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left_image) {
            BoardEvent openEvent = new BoardEvent(168);
            EventBusHolder.getBus().post(openEvent);
        }
    }

    @Subscribe
    public void onUserContactEvent(UserEvent data) {
        // Type 0 adds, 1 removes and 2 updates, as UserContactModel posts them. Other types and a
        // null payload are ignored.
        switch (data.getCode()) {
            case 0: {
                BoardItem3 item = (BoardItem3) data.getPayload();
                if (item != null) {
                    addTask(item);
                }
                break;
            }

            case 2: {
                BoardItem3 item = (BoardItem3) data.getPayload();
                if (item != null) {
                    updateTask(item);
                }
                break;
            }

            case 1: {
                BoardItem3 item = (BoardItem3) data.getPayload();
                if (item != null) {
                    removeTask(item);
                }
                break;
            }
        }
    }

    private void removeTask(BoardItem3 boardItem) {
        if (adapter == null || boardItem == null) {
            return;
        }

        // Membership is checked by reference, so a different BoardItem3 instance for the same board
        // is not removed.
        if (containsTask(boardItem)) {
            adapter.remove(boardItem);
            adapter.notifyDataSetChanged();
        }
    }

    private void addTask(BoardItem3 boardItem) {
        if (adapter == null || boardItem == null) {
            return;
        }

        // Only groups where the user is a BOARD_MEMBER and getTodoCount is nonzero are shown.
        // There is no containsTask check here, so an add event for an instance already listed
        // gives it a second row. Re-sorting keeps sort2's order after the insert.
        if (boardItem.getMemberStatus() == BinderTypes.BoardMemberStatus.BOARD_MEMBER && boardItem.getTodoCount() != 0) {
            adapter.add(boardItem);
            adapter.sort2();
            adapter.notifyDataSetChanged();
        }
    }

    private void updateTask(BoardItem3 boardItem) {
        if (adapter == null || boardItem == null) {
            return;
        }

        if (containsTask(boardItem)) {
            if (boardItem.getTodoCount() == 0) {
                adapter.remove(boardItem);
            }
            adapter.sort2();
            adapter.notifyDataSetChanged();
        } else {
            if (boardItem.getMemberStatus() == BinderTypes.BoardMemberStatus.BOARD_MEMBER && boardItem.getTodoCount() != 0) {
                adapter.add(boardItem);
                adapter.sort2();
                adapter.notifyDataSetChanged();
            }
        }
    }

    private boolean containsTask(BoardItem3 boardItem) {
        if (adapter == null) {
            return false;
        }

        // Linear scan by reference over every position, including index 0.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == boardItem) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int getAssignedCount() {
        return countPendingItems();
    }

    private int countPendingItems() {
        int count = 0;
        if (adapter != null) {
            for (int i = 1; i < adapter.getCount(); i++) {
                BoardItem3 tb = adapter.getItem(i);
                if (tb != null) {
                    List<BoardItem> todos = tb.getTasks();
                    if (todos != null) {
                        for (BoardItem todo : todos) {
                            if (!todo.isLocked()) {
                                count++;
                            }
                        }
                    }
                }
            }
        }

        return count;
    }

    @Override
    public int getActivityCount() {
        return 0;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Filtering runs on every keystroke; text typed before loadTasks creates the adapter is
        // not applied to it.
        if (adapter != null) {
            adapter.filter(s.toString());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

}
