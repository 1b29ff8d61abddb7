package com.belrazo.binder.todo;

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
import android.widget.EditText;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardPresenter;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.BaseListFragment;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.event.PairEvent;
import com.belrazo.binder.event.UserEvent;
import com.belrazo.binder.member.SelectBinderForwardFragment;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.ClipboardUtils;
import com.belrazo.binder.util.FragmentUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.binder.EventBus;

import java.util.ArrayList;
import java.util.List;

public class AssignedTodoFragment extends BaseListFragment implements DrawerLayout.DrawerListener, TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, DialogStackActivity.BackPressListener, TaskListAdapter.OnCompleteChangedListener, TaskListAdapter.OnStarChangedListener, TaskListAdapter.OnCountChangedListener, TaskDetailsFragment.Host, ActionBarProvider {

    private DrawerLayout drawerLayout = null;
    private TaskDetailsFragment detailFragment = null;

    /**
     * Static, so it outlives this instance and is shared by all instances. Each newInstance call
     * replaces it, and collectTodos, refreshIfPending and replaceTodos all read it.
     */
    private static List<BoardItem3> pendingItems = null;

    /**
     * Static, so the selection survives fragment recreation; onViewCreated and
     * onDetailsViewCreated reshow it, and getBoard uses it to choose the controller.
     */
    private static BoardItem selectedTodo = null;
    /**
     * Controller for the selected task's board. It starts null, is filled by getBoard, and is
     * cleaned up when replaced or in onDestroy.
     */
    private BoardBase todoSource = null;

    private TaskListAdapter todoAdapter = null;
    /**
     * Task waiting for the forward picker's result. forwardTodo sets it, and the 154 branch of
     * processEvent uses it and then clears it.
     */
    private BoardItem movingTodo = null;

    @Override
    public void onCountChanged(int pos) {
        // Scrolls the list so the row at pos is shown.
        getListView().setSelection(pos);
    }

    public static AssignedTodoFragment newInstance(List<BoardItem3> items) {
        AssignedTodoFragment fragment = new AssignedTodoFragment();
        pendingItems = items;
        // Clearing the selection means a fresh list does not reopen a task left over from an
        // earlier instance.
        selectedTodo = null;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getInstance().register(this);
    }

    @Override
    public boolean handleBack() {
        boolean handled = false;
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawers();
            handled = true;
        }
        return handled;
    }

    @Subscribe
    public void processEvent(Message message2) {
        // Code 154 applies the forward picker's result to movingTodo. Code 219 starts the forward
        // flow again, using the copy_to flag from the bundle. Other codes are ignored.
        switch (message2.getWhat()) {
            case 154: {
                Bundle retBundle = message2.getBundle();
                if (retBundle == null) {
                    break;
                }
                BoardItem3 item = (BoardItem3) message2.getReplyTo();
                String invite_type = retBundle.getString("invite_type");
                if (invite_type.equals("TODO")) {
                    // copy_to defaults to true when the bundle lacks it, which picks the forwarded
                    // toast. With false, the task is also passed to addTodo on the same controller
                    // and the moved toast is shown.
                    boolean copyTo = retBundle.getBoolean("copy_to", true);
                    // Nothing happens when no forward is pending or getBoard has not produced a
                    // controller yet.
                    if (movingTodo != null && todoSource != null) {
                        todoSource.assignTodo(movingTodo, item);
                        if (!copyTo) {
                            todoSource.addTodo(movingTodo);
                        }
                        // Cleared so that a later result cannot be applied to the same task again.
                        movingTodo = null;
                        AppUtils.showLongToast(getActivity(), copyTo ? R.string.Forwarded_successfully : R.string.Move_successfully);
                    }
                }
            }
            break;
            case 219: {
                Bundle retBundle = message2.getBundle();
                if (retBundle != null) {
                    boolean copyTo = retBundle.getBoolean("copy_to", true);
                    BoardItem todo = (BoardItem) message2.getReplyTo();
                    forwardTodo(todo, copyTo);
                }
            }
            break;
        }
    }

    /**
     * Runs on the AsyncTask's background thread and reads the static pendingItems at that moment.
     */
    private void addAllTodos(List<BoardItem> todos) {
        collectTodos(todos, pendingItems);
    }

    @Override
    public void onDestroy() {
        if (todoSource != null) {
            todoSource.cleanup();
        }

        ViewRecycler.releaseViews(todoAdapter);

        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    private void collectTodos(List<BoardItem> todos, List<BoardItem3> allItems) {
        if(allItems == null) {
            return;
        }

        for(BoardItem3 item : allItems) {
            if(item != null) {
                List<BoardItem> items = item.getTasks();
                if(items != null && !items.isEmpty()) {
                    for(BoardItem todo : items) {
                        if(todo.isLocked()) {
                            continue;
                        }
                        todos.add(todo);
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_task_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The HUD stays up until onPostExecute of the load below dismisses it.
        ProgressHud.showEmpty(getActivity());

        getListView().setOnItemClickListener(this);

        EditText searchEditText = (EditText) view.findViewById(R.id.et_search);
        if (searchEditText != null) {
            searchEditText.addTextChangedListener(this);
        }

        // The adapter is set before the load starts, so the list exists while loading, and
        // onPostExecute has an adapter to fill.
        todoAdapter = new TaskListAdapter(getActivity(), true, 0, this, this, this);
        setListAdapter(todoAdapter);

        // Tasks are gathered into the task's own list in doInBackground. The adapter is only
        // touched in onPostExecute, which runs on the UI thread.
        new AsyncTask<Void, Void, Void>() {
            private List<BoardItem> todos = new ArrayList<BoardItem>();

            @Override
            protected Void doInBackground(Void... params) {
                addAllTodos(todos);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if(todoAdapter != null) {
                    todoAdapter.clear();
                    todoAdapter.addAll(todos);
                    todoAdapter.notifyDataSetChanged();
                }
                ProgressHud.dismiss2();
            }

        }.execute();

        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerListener(this);
        // Locked closed so the drawer cannot be swiped open with nothing to show. showTodo opens
        // it in code, and onDrawerOpened then unlocks it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        if (savedInstanceState == null) {
            detailFragment = new TaskDetailsFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isFromMyTask", true);
            FragmentUtils.replaceFragment(getChildFragmentManager(), detailFragment, bundle, R.id.todo_details);
        } else {
            detailFragment = (TaskDetailsFragment) FragmentUtils.findFragment(getChildFragmentManager(), R.id.todo_details);

            if (selectedTodo != null) {
                showTodo(selectedTodo);
            }
        }

        if (detailFragment != null) {
            // The callback is set in both branches so the details fragment can call getBoard and
            // the other Host methods on this fragment.
            detailFragment.setCallback(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_left_text: {
                // The action bar's left text button closes the whole activity.
                AppUtils.finishActivity(getActivity());
            }
            break;
        }
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean isActionMode) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(getTitleText());
                actionBar.showLeftButtonAsNormal(R.string.Back);
            }
        };
    }

    private String getTitleText() {
        return ApplicationDelegate.getString(R.string.Assigned_to_me);
    }

    @Override
    public void onCompleteChanged(BoardItem todo, boolean checked) {
        if (todo == null) {
            return;
        }

        // Recording the toggled task lets getBoard resolve that task's board.
        selectedTodo = todo;
        UserContactModel.getInstance().getRepository().setTodoCompleted(todo, checked);
    }

    @Override
    public void onStarChanged(BoardItem todo, boolean checked) {
        if (todo == null) {
            return;
        }

        // Same as onCompleteChanged, but for the starred state, which goes to updateTodo.
        selectedTodo = todo;
        UserContactModel.getInstance().getRepository().updateTodo(todo, checked);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's task is shown in the drawer first, then highlighted in the adapter.
        showTodo((BoardItem) getListAdapter().getItem(position));
        if (todoAdapter != null) {
            todoAdapter.setSelectedPosition(position);
        }
    }

    private void showTodo(BoardItem todo) {
        // The selection is stored before the details fragment shows the task, so getBoard called
        // from there resolves that task's board.
        selectedTodo = todo;
        if (detailFragment != null) {
            detailFragment.showTask(todo);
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
        // Unlocked while open so the user can swipe the drawer shut; onDrawerClosed locks it
        // again.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // With no selection, getBoard returns the current controller unchanged.
        selectedTodo = null;
        if (detailFragment != null) {
            // Ends any title edit still open in the details pane when the drawer closes.
            detailFragment.endTitleEdit();
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    /**
     * With no selected task, the current controller is returned as is. With one, the current
     * controller is kept only when the selected task's board id matches it. Otherwise the old
     * controller is cleaned up (when both exist) and one for the selected task's board is fetched.
     */
    @Override
    public BoardBase getBoard() {
        if (selectedTodo != null) {
            if (todoSource != null) {
                // Example: the selected task is on board b2 and the current controller is for b1.
                // The b1 controller is cleaned up, and a controller for b2 is fetched and kept, so
                // the next call returns it directly. getBoardId of the selected task is called
                // with equals, so that id must be non-null here.
                if (selectedTodo.getBoardId().equals(todoSource.getBoardId())) {
                    return todoSource;
                }
                todoSource.cleanup();
            }
            todoSource = BoardPresenter.forBoardId(selectedTodo.getBoardId()).getController();
        }
        return todoSource;
    }

    @Override
    public void onDetailsViewCreated() {
        if (selectedTodo != null) {
            showTodo(selectedTodo);
        }
    }

    @Override
    public void onTaskDeleted() {
        // Closing the drawer runs onDrawerClosed, which clears the selection and ends title
        // editing.
        drawerLayout.closeDrawers();
    }


    /**
     * Acts only when updateBinder is one of the pending boards, compared by reference. It then
     * rebuilds the whole list from all pending boards, not just the changed one. Example: pending
     * [A, B] with A updated gives A's and B's unlocked tasks again.
     */
    public void refreshIfPending(BoardItem3 updateBinder) {
        if(pendingItems == null || pendingItems.isEmpty()) {
            return;
        }

        for(BoardItem3 itemm3 : pendingItems) {
            if(updateBinder == itemm3) {
                List<BoardItem> todos = new ArrayList<BoardItem>();
                collectTodos(todos, pendingItems);
                if(todoAdapter != null) {
                    todoAdapter.clear();
                    todoAdapter.addAll(todos);
                    todoAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    /**
     * Replaces the list with this one board's tasks as they are, including locked ones. A null or
     * empty task list leaves the current list unchanged.
     */
    public void showTodos(BoardItem3 updateBinder) {
        if(updateBinder == null) {
            return;
        }

        List<BoardItem> todos = updateBinder.getTasks();
        if(todos != null && !todos.isEmpty() && todoAdapter != null) {
            todoAdapter.clear();
            todoAdapter.addAll(todos);
            todoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same rebuild as refreshIfPending, but the loop keeps going after a match, so each matching
     * entry triggers one rebuild.
     */
    public void replaceTodos(BoardItem3 updateBinder) {
        if(pendingItems == null || pendingItems.isEmpty()) {
            return;
        }

        for(BoardItem3 itemm3 : pendingItems) {
            if(updateBinder == itemm3) {
                List<BoardItem> todos = new ArrayList<BoardItem>();
                collectTodos(todos, pendingItems);
                if(todoAdapter != null) {
                    todoAdapter.clear();
                    todoAdapter.addAll(todos);
                    todoAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(todoAdapter != null) {
            todoAdapter.filter(s.toString());
            todoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }


    @Subscribe
    public void onBoardViewEvent(PairEvent event2) {
        switch (event2.getCode()) {
            case 49:
                if (detailFragment != null) {
                    detailFragment.onUserUpdated(null);
                }
                break;

            case 54:
                if (detailFragment != null) {
                    detailFragment.reloadTodo();
                }
                break;
        }

    }

    @Subscribe
    public void onUserContactEvent(UserEvent event) {
        // Codes 0, 1 and 2 carry a board payload and go to showTodos, refreshIfPending and
        // replaceTodos. Codes 16 to 19 only redraw the current rows.
        switch (event.getCode()) {
            case 0: {
                BoardItem3 item = (BoardItem3)event.getPayload();
                if(item != null) {
                    showTodos(item);
                }
            }
            break;
            case 1: {
                BoardItem3 item = (BoardItem3)event.getPayload();
                if(item != null) {
                    refreshIfPending(item);
                }
            }
            break;
            case 2: {
                BoardItem3 item = (BoardItem3)event.getPayload();
                if(item != null) {
                    replaceTodos(item);
                }
            }
            break;
            case 16:
            case 17:
            case 18:
            case 19:
                todoAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only menu group 8 is handled here. The menu item's order picks the action: 0 adds the
        // task, 1 copies its id, 2 forwards it. super is still called afterwards.
        if (item.getGroupId() == 8) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // Guards against a menu position that is no longer in the list; such a click is
            // consumed and nothing is done.
            if (info.position >= getListAdapter().getCount()) {
                return true;
            }
            BoardItem todo = (BoardItem) getListAdapter().getItem(info.position);
            switch (item.getOrder()) {
                case 0:
                    addTodo(todo);
                    break;
                case 1:
                    if (todo != null) {
                        ClipboardUtils.copyText(getActivity(), todo.getId());
                        AppUtils.showCenteredToast(getActivity(), getString(R.string.Copy_successfully));
                    }

                    break;
                case 2:
                    forwardTodo(todo);
                    break;
            }
        }
        return super.onContextItemSelected(item);

    }

    private void addTodo(BoardItem todo) {
        // Works only after getBoard has produced a controller. Otherwise it does nothing.
        if (todo == null || todoSource == null) {
            return;
        }
        todoSource.addTodo(todo);
    }

    private void forwardTodo(BoardItem todo) {
        if (todo == null || todoSource == null) {
            return;
        }
        movingTodo = todo;
        Bundle bundle = new Bundle();
        bundle.putString("sourceBoardId", todoSource.getBoardId());
        bundle.putString("invite_type", "TODO");
        bundle.putBoolean("show_current_binder", false);
        AppUtils.startStackActivity(getActivity(), MXStackActivity.class, SelectBinderForwardFragment.class.getName(), bundle);
    }


    /**
     * Same as the one-argument version, but also passes copy_to so the picker gets the copy or
     * move mode. Used by the 219 branch of processEvent.
     */
    private void forwardTodo(BoardItem todo, boolean copyTo) {
        if (todo == null || todoSource == null) {
            return;
        }
        movingTodo = todo;
        Bundle bundle = new Bundle();
        bundle.putString("sourceBoardId", todoSource.getBoardId());
        bundle.putString("invite_type", "TODO");
        bundle.putBoolean("copy_to", copyTo);
        bundle.putBoolean("show_current_binder", false);
        AppUtils.startStackActivity(getActivity(), MXStackActivity.class, SelectBinderForwardFragment.class.getName(), bundle);
    }

}
