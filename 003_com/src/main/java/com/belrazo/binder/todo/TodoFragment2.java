package com.belrazo.binder.todo;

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
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.BaseListFragment;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.event.UserEvent;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressHud;

import java.util.ArrayList;
import java.util.List;

/*
    Todo List: Binder, Assigned to Me
 */
public class TodoFragment2 extends BaseListFragment implements TextWatcher, View.OnClickListener, TaskListAdapter2.CountProvider, ActionBarProvider {

    /**
     * Null until loadList runs. Each handler checks it, so bus events that arrive before the
     * delayed load are dropped.
     */
    private TaskListAdapter2 adapter = null;

    private EditText searchEditText = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getInstance().register(this);

        // The Handler is made on the main thread in onCreate, so loadList runs there 800 ms later.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadList();
            }
        }, 800);
        // we need HUD here since handler will delay loadList().
        ProgressHud.showNoMessage(getActivity(), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_task_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchEditText = (EditText) view.findViewById(R.id.et_search);
        if (searchEditText != null) {
            searchEditText.addTextChangedListener(this);
        }

        super.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll that is not idle hides the soft keyboard opened from the search box.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    AppUtils.hideSoftKeyboard(getActivity(), searchEditText);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * If the fragment is no longer attached when the delay ends, no adapter is built, but the HUD
     * is still dismissed. Otherwise the adapter is rebuilt from the contact model's boards and
     * sorted before it is set.
     */
    private void loadList() {
        if(getActivity() != null) {
            adapter = new TaskListAdapter2(getActivity(), this);

            List<BoardItem3> boardItems = UserContactModel.getInstance().getUsersWithId();
            if(boardItems != null && !boardItems.isEmpty()) {
                adapter.addAll(boardItems);
                adapter.sort2();
            }
            super.setListAdapter(adapter);
        }
        ProgressHud.dismiss2();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        BoardItem3 item = (BoardItem3) l.getAdapter().getItem(position);
        if(item == null) {
            return;
        }
        if(item == TaskListAdapter2.assignedToMeItem) {
            TodoListActivity.setPendingItems(collectTaskItems());

            AppUtils.startStackActivity(getActivity(), TodoListActivity.class, null, null, true);
        }
        else {
            TodoActivity.setPendingTask(item);

            AppUtils.startStackActivity(getActivity(), TodoActivity.class, null, null, true);
        }
    }

    /**
     * Starts at index 1, skipping the first row. A board is kept when its task list is non-empty,
     * even if every task is locked, since AssignedTodoFragment filters locked tasks later.
     * Example: rows [special, A with 2 tasks, B with none] give [A].
     */
    private List<BoardItem3> collectTaskItems() {
        List<BoardItem3> pendingItems = new ArrayList<BoardItem3>();
        if(adapter != null) {
            for(int i=1; i<adapter.getCount(); ++i) {
                BoardItem3 boardItem = adapter.getItem(i);
                if(boardItem != null) {
                    List<BoardItem> items = boardItem.getTasks();
                    if(items != null && !items.isEmpty()) {
                        pendingItems.add(boardItem);
                    }
                }
            }
        }
        return pendingItems;
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean isActionMode) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(R.string.To_Do_);
                actionBar.showLeftButtonAsImage(R.drawable.nav_slide_button);
            }
        };
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_left_image: {
                // The left image button posts message 168 on the bus instead of acting itself.
                Message message = new Message(168);
                EventBus.getInstance().post(message);
            }
            break;
        }
    }

    /*
        0: added, 1: updated, 2: removed binder item
     */
    @Subscribe
    public void onUserContactEvent(UserEvent event) {
        switch (event.getCode()) {
            case 0: {
                BoardItem3 boardItem = (BoardItem3) event.getPayload();
                if (boardItem != null) {
                    addItem(boardItem);
                }
            }
            break;
            case 1: {
                BoardItem3 boardItem = (BoardItem3) event.getPayload();
                if (boardItem != null) {
                    updateItem(boardItem);
                }
            }
            break;
            case 2: {
                BoardItem3 boardItem = (BoardItem3) event.getPayload();
                if (boardItem != null) {
                    removeItem(boardItem);
                }
            }
            break;
        }
    }

    /**
     * Removes the board only when the adapter holds that same reference.
     */
    private void removeItem(BoardItem3 boardItem) {
        if(adapter == null || boardItem == null) {
            return;
        }
        if(containsItem(boardItem)) {
            adapter.remove(boardItem);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A new board is listed only if the user is a member and its last activity time is non-zero.
     * The list is resorted after each add.
     */
    private void addItem(BoardItem3 boardItem) {
        if(adapter == null || boardItem == null) {
            return;
        }
        if(boardItem.getMemberStatus() == BinderTypes.BoardMemberStatus.BOARD_MEMBER
                && boardItem.getLastActivityTime() != 0) {
            adapter.add(boardItem);
            adapter.sort2();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A listed board whose activity time has become zero is removed. The rest are resorted, since
     * an update may move them. An unlisted board is added under the same rule as addItem.
     */
    private void updateItem(BoardItem3 boardItem) {
        if(adapter == null || boardItem == null) {
            return;
        }
        if(containsItem(boardItem)) {
            // Active -> Inactive
            if(boardItem.getLastActivityTime() == 0) {
                adapter.remove(boardItem);
            }
            adapter.sort2();
            adapter.notifyDataSetChanged();
        }
        else {
            // Inactive -> Active
            if(boardItem.getMemberStatus() == BinderTypes.BoardMemberStatus.BOARD_MEMBER
                    && boardItem.getLastActivityTime() != 0) {
                adapter.add(boardItem);
                adapter.sort2();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Linear scan by reference, not equals, so a different object for the same board counts as
     * missing.
     */
    private boolean containsItem(BoardItem3 boardItem) {
        if(adapter == null) {
            return false;
        }

        for(int i=0; i<adapter.getCount(); ++i) {
            if(adapter.getItem(i) == boardItem) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getAssignedCount() {
        return countOpenTasks();
    }

    /**
     * Counts unlocked tasks on every row from index 1, skipping the first row. Example: A
     * [unlocked, locked] and B [unlocked] give 2. Before loadList it returns 0.
     */
    private int countOpenTasks() {
        int count = 0;
        if(adapter != null) {
            for(int i=1; i<adapter.getCount(); ++i) {
                BoardItem3 boardItem = adapter.getItem(i);
                if(boardItem != null) {
                    List<BoardItem> items = boardItem.getTasks();
                    if(items != null) {
                        for(BoardItem item : items) {
                            if(!item.isLocked()) {
                                ++count;
                            }
                        }
                    }
                }
            }
        }
        return count;
    }

    @Override
    public int getActivitiesCount() {
        return 0;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Filters the adapter's rows on every keystroke with the full query.
        if(adapter != null) {
            adapter.filter(s.toString());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
