package com.belrazo.binder.ui.todo.list;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.FilterableDynamicArrayAdapter;
import com.belrazo.binder.ui.base.MvpListFragment;
import com.belrazo.binder.ui.eventbus.SwitchBinderEvent;
import com.belrazo.binder.ui.todo.detail.TodoDetailFragment;
import com.belrazo.binder.ui.util.ClipboardUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

public class TodoListFragment extends MvpListFragment<TodoListPresenter> implements TodoListView, View.OnClickListener, AdapterView.OnItemClickListener,
        TodoListAdapter.TaskActionListener, TextWatcher, PopupMenu.OnMenuItemClickListener {
    private final static String TAG = TodoListFragment.class.getSimpleName();
    /**
     * Result code checked in onActivityResult; an OK result for this request finishes the host
     * activity.
     */
    public static final int REQUEST_CODE_FOR_DELETE_FROM_MY_TODO = 256;
    /**
     * Argument key read by isLazyLoadingEnabled; with lazy loading on, the adapter is attached
     * only while the fragment is visible to the user.
     */
    public static final String ARG_LAZY_LOADING = "lazy_loading_enabled";

    private EditText searchEditText = null;
    private UserBinder binder;
    private RelativeLayout emptyView;
    private View searchLayout;
    /**
     * Starts as CUSTOMIZE, so the list keeps the order the adapter is given until the user picks a
     * sort or drags.
     */
    private SortType sortType = SortType.CUSTOMIZE;
    private TodoListAdapter adapter;
    private TodoDetailFragment.OnOpenTodoListener openTodoListener;
    private AbsTodo selectedTodo;

    private Handler handler = new Handler();

    /**
     * Tears down the old presenter before making a new one for the given binder, so the old one
     * stops reporting to this view. The arguments are rewritten so the new binder is the one read
     * back if the fragment is recreated. The adapter must already exist, which holds once onCreate
     * has run.
     */
    private void switchBinder(final UserBinder binder) {
        if (mPresenter != null) {
            mPresenter.onViewDestroy();
            mPresenter.cleanup();
            mPresenter = null;
        }

        this.binder = binder;
        if (getArguments() != null) {
            getArguments().putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        }

        mPresenter = new TodoListPresenterImpl();
        mPresenter.initialize(binder);

        // setup widgets, set flag readOnly for adapter
        adapter.setReadOnly(!binder.canWrite());

        mPresenter.onViewCreate(this);
    }

    /**
     * Lazy loading is the default: it is on when there are no arguments or when the key is absent.
     */
    private boolean isLazyLoadingEnabled() {
        if (getArguments() == null)
            return true;
        else
            return getArguments().getBoolean(ARG_LAZY_LOADING, true);
    }

    private void applySortType(final SortType sortType) {
        this.sortType = sortType;
        if (null != adapter) {
            adapter.sortTask(sortType);
        }
    }

    /**
     * Sets the adapter only if none is attached yet, so repeated visibility changes do not reset
     * the list.
     */
    private void attachListAdapter() {
        Log.d(TAG, "onVisible(), begin");

        if (getListAdapter() == null) {
            super.setListAdapter(adapter);
        }
        Log.d(TAG, "onVisible(), end");
    }

    private void detachListAdapter() {
        Log.d(TAG, "onInvisible(), begin");

        super.setListAdapter(null);
        Log.d(TAG, "onInvisible(), end");
    }

    /**
     * Rebuilds the adapter's contents from the tasks it is showing right now, so the adapter order
     * matches the order on screen. The tasks are copied into a new list first so that clear()
     * cannot empty the data about to be added back.
     */
    private void reloadShowingTasks() {
        List<AbsTodo> list = new ArrayList<>();
        list.addAll(adapter.getAllShowingTasks());
        ((FilterableDynamicArrayAdapter<AbsTodo>) adapter).clear();
        ((FilterableDynamicArrayAdapter<AbsTodo>) adapter).addAll(list);
    }

    @Override
    public void onTaskChecked(final AbsTodo todo, boolean checked) {
        mPresenter.completeTodo(todo, checked);
    }

    @Override
    public void onTaskMarked(final AbsTodo todo, boolean marked) {
        mPresenter.flagTodo(todo, marked);
    }

    @Override
    public void onScroll(final int scroll) {
        getListView().setSelection(scroll);
    }

    /**
     * Called when a drag ends. Dropping an item where it started does nothing. If a non-custom
     * sort was active, the sort field becomes CUSTOMIZE and the shown order is reloaded before the
     * move. This keeps the from and to positions pointing at the rows the user saw.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {

        @Override
        public void drop(int from, int to) {
            if (from == to)
                return;

            if (adapter != null) {
                if (sortType != SortType.CUSTOMIZE) {
                    sortType = SortType.CUSTOMIZE;
                    reloadShowingTasks();
                    adapter.dragItem(from, to);
                } else {
                    adapter.dragItem(from, to);
                }
            }
        }
    };

    @Override
    public void onTaskReorder(final AbsTodo todo, AbsTodo afterTodo) {
        mPresenter.reorderTodo(todo, afterTodo);
    }

    /**
     * Runs when a SwitchBinderEvent is posted on the default EventBus, which this fragment joins
     * in onCreate.
     */
    @Subscribe
    public void processEvents(final SwitchBinderEvent event) {
        switchBinder(event.getBinder());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created here rather than in onCreateView, so the presenter callbacks and
        // switchBinder can use it before any view exists.
        adapter = new TodoListAdapter(getActivity(),
                true,
                0,
                this);
        adapter.setSupportReorder(true);

        binder = null;
        if (getArguments() != null && getArguments().getParcelable("UserBinderVO") != null) {
            binder = ((UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"))).toUserBinder();
        }

        if (binder == null)
            mPresenter = new MyTodoListPresenterImpl();
        else {
            mPresenter = new TodoListPresenterImpl();
            adapter.setReadOnly(!binder.canWrite());
        }

        mPresenter.initialize(binder);

        // Matched by the unregister call in onDestroy, so events stop arriving once the fragment
        // is destroyed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_board_task_list, container, false);

        return mRootView;
    }

    /**
     * The list view's touch events and float view both go to this controller. Rows are dragged by
     * the main relative layout and drawn with the selected-cell colour.
     */
    public DragSortController buildController(DragSortListView dslv) {
        DragSortSectionController con = new DragSortSectionController(dslv);
        con.setDragHandleId(R.id.main_relative_layout);
        con.setSortEnabled(true);
        con.setBackgroundColor(getResources().getColor(R.color.list_cell_selected));
        // start dragging on long press
        con.setDragInitMode(2);

        return con;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchLayout = view.findViewById(R.id.layout_search);
        emptyView = (RelativeLayout) view.findViewById(R.id.empty_view);
        // Registers the empty view before any data arrives, so an empty adapter shows it.
        showEmptyView();

        getListView().setOnItemClickListener(this);

        ((DragSortListView) getListView()).setDropListener(dropListener);

        DragSortController con = buildController((DragSortListView) getListView());
        ((DragSortListView) getListView()).setFloatViewManager(con);
        ((DragSortListView) getListView()).setOnTouchListener(con);
        ((DragSortListView) getListView()).setDragEnabled(false);

        // Hides the soft keyboard as soon as the user starts scrolling, so it does not cover rows
        // while they browse search results.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != SCROLL_STATE_IDLE) {
                    UIDevice.hideSoftKeyboard(getActivity(), searchEditText);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        searchEditText = (EditText) view.findViewById(R.id.et_search);
        searchEditText.addTextChangedListener(this);

        // If the fragment is already visible, the adapter is attached now instead of waiting for
        // the next visibility change.
        if (getUserVisibleHint()) {
            attachListAdapter();
        }
        // The presenter is told about the view last, after the widgets it may update have been
        // found.
        mPresenter.onViewCreate(this);
    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        getListView().setEmptyView(emptyView);
    }

    // make sure focus on list view
    @Override
    public void onResume() {
        super.onResume();

        getListView().requestFocus();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The menu item's order is mapped to a SortType, so menu orders must match the enum
        // indexes; an unknown order gives CUSTOMIZE.
        sortType = SortType.getTypeByIndex(item.getOrder());
        applySortType(sortType);
        return false;
    }

    /**
     * Limits drag and drop around the adapter's divider row: the divider itself can't be picked
     * up, and a dragged row stays on the side it started from.
     */
    public class DragSortSectionController extends DragSortController {
        private int floatPosition;
        DragSortListView listView;
        private int floatViewHeight = -1;

        public DragSortSectionController(DragSortListView dslv) {
            super(dslv);
            listView = dslv;
        }

        @Override
        public int startDragPosition(MotionEvent ev) {
            int position = super.dragHandleHitPosition(ev);
            if (position == adapter.getDividerPos()) {
                return -1;
            }

            int viewWidth = listView.getWidth();
            if ((int) ev.getX() < viewWidth)
                return position;
            else
                return -1;
        }

        @Override
        public View onCreateFloatView(int position) {
            floatPosition = position;
            if (adapter.isCanDrag(position) == false)
                return null;

            return super.onCreateFloatView(position);
        }

        @Override
        public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
            int offset = listView.getFirstVisiblePosition();
            int bottom = listView.getDividerHeight();

            // The float height is stored on the first drag callback; until then the field stays
            // -1.
            if (floatViewHeight == -1) {
                floatViewHeight = floatView.getHeight();
            }

            View v = listView.getChildAt(adapter.getDividerPos() - offset);
            if (v == null) {
                return;
            }

            // keep the float view on its own side of the divider
            if (floatPosition > adapter.getDividerPos()) {
                int limit = v.getBottom() + bottom;
                if (floatPoint.y < limit) {
                    floatPoint.y = limit;
                }
            } else {
                int limit = v.getTop() - bottom - floatView.getHeight();
                if (floatPoint.y > limit) {
                    floatPoint.y = limit;
                }
            }
        }

        @Override
        public void onDestroyFloatView(View floatView) {
        }
    }


    /**
     * When lazy loading is on, the adapter is attached while the fragment is visible and detached
     * otherwise. When it is off, onActivityCreated attaches the adapter once.
     */
    @Override
    public void setUserVisibleHint(final boolean visible) {
        super.setUserVisibleHint(visible);
        if (isLazyLoadingEnabled()) {
            if (visible) {
                attachListAdapter();
            } else {
                detachListAdapter();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isLazyLoadingEnabled()) {
            setListAdapter(adapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The item is read from the attached list adapter at the clicked position, then marked
        // selected before the presenter handles the click.
        selectedTodo = (AbsTodo) getListAdapter().getItem(position);
        adapter.setSelectedItem(position);

        mPresenter.onTodoClicked(selectedTodo);
    }

    /**
     * Each index is a sort menu position: onClick checks the menu item at getIndex, so the first
     * four menu items must follow this order.
     */
    public enum SortType {
        PRIORITY(0),
        DUE_DATE(1),
        ALPHABETICALLY(2),
        ASSIGNEE(3),
        CUSTOMIZE(4);

        private int index;

        SortType(final int index) {
            this.index = index;
        }

        /**
         * Linear search over the values; an index with no match, for example 7, falls back to
         * CUSTOMIZE.
         */
        public static SortType getTypeByIndex(final int i) {
            for (final SortType type : values()) {
                if (type.index == i) {
                    return type;
                }
            }
            return CUSTOMIZE;
        }

        public int getIndex() {
            return index;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        // Only menu items in group 7 are handled here; all others go straight to the superclass.
        if (groupId != 7) {
            return super.onContextItemSelected(item);
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // A position past the adapter's end is consumed by returning true, with no action.
        if (info.position >= getListAdapter().getCount()) {
            return true; // out of range
        }

        BinderTodo todo = (BinderTodo) getListAdapter().getItem(info.position);
        switch (item.getOrder()) {
            case 1:
                // copy the task title
                if (todo != null) {
                    ClipboardUtil.copyToClipboard(getActivity(), todo.getName());
                    UIDevice.showToastMessageCenter(getActivity(), getString(R.string.Copied_Successfully));
                }
                break;
        }
        // Handled items still fall through to the superclass, so its return value is what the
        // caller gets.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_sort_by) {
            // The fragment itself handles the popup's clicks through onMenuItemClick. The current
            // sort is pre-checked, except CUSTOMIZE, which has no item to check.
            PopupMenu popup = new PopupMenu(getActivity(), v);
            popup.setOnMenuItemClickListener(this);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_todo_sort, popup.getMenu());
            if (sortType != SortType.CUSTOMIZE) {
                popup.getMenu().getItem(sortType.getIndex()).setChecked(true);
            }
            popup.show();

        }
    }

    /**
     * The refresh is posted to the handler created with this fragment rather than run in place, so
     * it runs later on that handler's looper thread.
     */
    public void notifyDataSetChanged(boolean completed) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each keystroke filters the adapter again with the full current text.
        if (adapter != null) {
            adapter.getFilter().filter(s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void clearSelection() {
        adapter.setSelectedItem(-1);
    }

    /**
     * Replaces the whole list: a null list leaves the adapter empty. The result is sorted and the
     * search bar's visibility is updated.
     */
    @Override
    public void showTodoList(final List<AbsTodo> todoList) {
        ((FilterableDynamicArrayAdapter<AbsTodo>) adapter).clear();
        if (todoList != null) {
            ((FilterableDynamicArrayAdapter<AbsTodo>) adapter).addAll(todoList);
        }
        ((FilterableDynamicArrayAdapter<AbsTodo>) adapter).sort();
        adapter.notifyDataSetChanged();

        updateSearchLayoutVisibility();
    }

    @Override
    public void onTodoListCreated(List<AbsTodo> todoList) {
        if (todoList != null && !todoList.isEmpty()) {
            ((FilterableDynamicArrayAdapter<AbsTodo>) adapter).addAll(todoList);
            ((FilterableDynamicArrayAdapter<AbsTodo>) adapter).sort();
            adapter.filter(searchEditText.getText().toString());
            adapter.notifyDataSetChanged();

            updateSearchLayoutVisibility();
        }
    }

    @Override
    public void onTodoListUpdated(List<AbsTodo> todoList) {
        if (todoList != null && !todoList.isEmpty()) {
            ((FilterableDynamicArrayAdapter<AbsTodo>) adapter).sort();
            adapter.filter(searchEditText.getText().toString());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTodoListDeleted(List<AbsTodo> todoList) {
        if (todoList != null && !todoList.isEmpty()) {
            for (AbsTodo todo : todoList)
                ((FilterableDynamicArrayAdapter<AbsTodo>) adapter).remove(todo);
            adapter.filter(searchEditText.getText().toString());
            adapter.notifyDataSetChanged();

            updateSearchLayoutVisibility();
        }
    }

    private void updateSearchLayoutVisibility() {
        if (adapter != null) {
            searchLayout.setVisibility(adapter.getOriginalValuesCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void setOnOpenTodoListener(TodoDetailFragment.OnOpenTodoListener listener) {
        this.openTodoListener = listener;
    }

    @Override
    public void openTodoDetail(final AbsTodo todo) {
        // If no listener is set yet, the open is tried once more after 500 ms; if there is still
        // no listener then, the request is dropped.
        if (openTodoListener != null) {
            openTodoListener.openTodo(todo, false);
        } else
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (openTodoListener != null) {
                        openTodoListener.openTodo(todo, false);
                    }
                }
            }, 500);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_FOR_DELETE_FROM_MY_TODO) {
            getActivity().finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void updateViewsAfterRoleChange(boolean viewerOrReadOnly) {
        showEmptyView();

        if (null != adapter) {
            adapter.setReadOnly(!viewerOrReadOnly);
            adapter.notifyDataSetChanged();

            updateSearchLayoutVisibility();
        }
    }
}
