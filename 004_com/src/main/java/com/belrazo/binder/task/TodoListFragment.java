package com.belrazo.binder.task;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.squareup.otto.Subscribe;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.belrazo.binder.R;
import com.belrazo.binder.h.BaseListFragment;
import com.belrazo.binder.conversation.BoardPagesListener;
import com.belrazo.binder.event.PairEvent;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.util.ClipboardUtils;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class TodoListFragment extends BaseListFragment implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener,
        PopupMenu.OnMenuItemClickListener, TodoListAdapter.CheckChangeListener, TodoListAdapter.StarChangeListener, TodoListAdapter.CountListener {
    /**
     * Filled in onViewCreated; also passed to the keyboard-hiding call when the list starts
     * scrolling.
     */
    private EditText searchField = null;

    /**
     * Receiver for every user action in this list and source of the task lists used to fill the
     * adapter.
     */
    public interface TodoListListener extends BoardPagesListener {
        public void onTaskSelected(BoardItem task);

        public void onSendMessage(String message);

        public void onTaskChecked(BoardItem task, boolean checked);

        public void onTaskExpanded(BoardItem task, boolean expanded);

        public void onTaskEdit(BoardItem task);

        public void onTaskDelete(BoardItem task);

        public void setTasks(List<BoardItem> items);

        public void onTaskMoved(BoardItem item, BoardItem pos);

        public List<BoardItem> getPendingTasks();

        public List<BoardItem> getSortedTasks();
    }

    /**
     * Called by the adapter through CountListener, since the fragment passes itself to it; scrolls
     * the list to the row whose index equals count.
     */
    @Override
    public void onCountChanged(int count) {
        getListView().setSelection(count);
    }

    /**
     * Each value equals the index and order of its item in the sort popup menu, which
     * onMenuItemClick and the menu check-mark rely on.
     */
    public enum SortOrder {
        PRIORITY(0),
        DUE_DATE(1),
        ALPHABETICALLY(2),
        ASSIGNEE(3),
        CUSTOMIZE(4);

        private int value = 0;

        SortOrder(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the constants; any unknown value, for example 7, falls back to
         * CUSTOMIZE instead of failing.
         */
        public static SortOrder fromValue(int value) {
            for (SortOrder sort : SortOrder.values()) {
                if (sort.value == value) {
                    return sort;
                }
            }
            return SortOrder.CUSTOMIZE;
        }
    }

    private Handler handler = new Handler();

    private TodoListAdapter adapter;
    private TodoListListener listener;
    private EditText inputField;
    private Button sendButton;
    private ProgressBar loadingBar;
    /**
     * Starts as CUSTOMIZE; set by the sort menu, and reset to CUSTOMIZE by the first drop made
     * under another order.
     */
    private SortOrder sortOrder = SortOrder.CUSTOMIZE;
    private ImageView sortButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onBoardViewEvent receive PairEvents; it must stay paired with the unregister in
        // onDestroy.
        EventBusHolder.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        EventBusHolder.getBus().unregister(this);
        super.onDestroy();
    }

    public void setListener(TodoListListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in the inherited rootView field as well as returned.
        rootView = inflater.inflate(R.layout.fragment_board_task_list, container, false);
        return rootView;
    }

    // 1. 监听drop事件，在事件中改变适配器数据
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Dropping a row back onto its own slot changes nothing, so no listener call is made.
            if (from == to) {
                return;
            }

            if (adapter == null) {
                return;
            }

            // Drag to down, need to add 1 to counter the offset.
            int target = to;
            // The listener gets the item that will follow the moved one. Moving from 2 down to 5
            // gives target 6, the old row 6 that ends up just after it; moving from 5 up to 2
            // gives target 2, the old row 2 that shifts to 3.
            if (to > from) {
                target ++;
            }

            // Under another sort order, the displayed order is first saved as the custom baseline,
            // then the move is applied, and the whole list goes to setTasks instead of a single
            // move. Saving must come before moveItem so the move acts on the visible order.
            if (sortOrder != SortOrder.CUSTOMIZE) {
                sortOrder = SortOrder.CUSTOMIZE;
                saveCustomOrder();
                adapter.moveItem(from, to);
                if (listener != null) {
                    listener.setTasks(adapter.getItems());
                }
            } else {
                if (listener != null) {
                    // Called before moveItem so getCustomItem still reads positions as they were
                    // before the move.
                    listener.onTaskMoved(adapter.getCustomItem(from), adapter.getCustomItem(target));
                }
                adapter.moveItem(from, to);
            }
        }
    };

    // 2. 添加拖动功能
    public DragSortController createFloatManager(DragSortListView listView) {
        DragFloatManager manager = new DragFloatManager(listView);
        // Only touches on this child view of a row can start a drag.
        manager.setDragHandleId(R.id.main_relative_layout);
        manager.setSortEnabled(true);
        manager.setBackgroundColor(getResources().getColor(R.color.list_cell_selected));
        manager.setDragInitMode(2);
        return manager;
    }

    /**
     * Keeps drags on one side of the row at index getVisibleCount, which itself can't be dragged.
     */
    public class DragFloatManager extends DragSortController {
        DragSortListView listView;
        private int touchPosition;

        public DragFloatManager(DragSortListView dslv) {
            super(dslv);
            listView = dslv;
        }

        @Override
        public int startDragPosition(MotionEvent ev) {
            // A return of -1 tells the list no drag starts here.
            int position = super.dragHandleHitPosition(ev);
            // The item at this position can't be dragged
            if (position == adapter.getVisibleCount()) {
                return -1;
            }

            int listWidth = listView.getWidth();
            float x = ev.getX();
            // A drag starts only when the touch x lies inside the list's width.
            if ((int) x < listWidth) {
                return position;
            } else {
                return -1;
            }
        }

        @Override
        public View onCreateFloatView(int pos) {
            // Stored before the canDrag check, so onDragFloatView uses the latest touched row even
            // when no float view was made.
            touchPosition = pos;

            if (!adapter.canDrag(pos)) {
                // Returning null refuses the drag for rows the adapter marks as fixed.
                return null;
            }

            return super.onCreateFloatView(pos);
        }

        /**
         * Set from the first float view's height and never reset afterwards.
         */
        private int floatViewHeight = -1;

        @Override
        public void onDragFloatView(View floatView, Point position, Point touch) {
            // getChildAt takes an index among visible children, so the first visible position is
            // subtracted from the barrier row's adapter position.
            int first = listView.getFirstVisiblePosition();
            int divider = listView.getDividerHeight();
            if (floatViewHeight == -1) {
                floatViewHeight = floatView.getHeight();
            }

            View lastView = listView.getChildAt(adapter.getVisibleCount() - first);
            // With the barrier row scrolled off screen, no clamping is done.
            if (lastView != null) {
                // Rows below the barrier stay under its bottom edge plus the divider.
                if (touchPosition > adapter.getVisibleCount()) {
                    int bottomLimit = lastView.getBottom() + divider;
                    if (position.y < bottomLimit) {
                        position.y = bottomLimit;
                    }
                } else {
                    // Rows above the barrier keep their bottom edge above it: with a barrier top
                    // of 400, divider 2 and float height 60, the limit is 338, so y 350 becomes
                    // 338.
                    int topLimit = lastView.getTop() - divider - floatView.getHeight();
                    if (position.y > topLimit) {
                        position.y = topLimit;
                    }
                }
            }
        }

        // Does not call super, so the float view is left in place.
        @Override
        public void onDestroyFloatView(View floatView) {
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.getListView().setEmptyView(view.findViewById(android.R.id.empty));
        super.getListView().setOnItemClickListener(this);

        ((DragSortListView) super.getListView()).setDropListener(dropListener);
        DragSortController dragFloatManager = createFloatManager((DragSortListView) super.getListView());
        ((DragSortListView) super.getListView()).setFloatViewManager(dragFloatManager);
        ((DragSortListView) super.getListView()).setOnTouchListener(dragFloatManager);
        ((DragSortListView) super.getListView()).setDragEnabled(true);

        super.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll start, whether touch or fling, hides the keyboard.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    AppUtils.hideSoftKeyboard(getActivity(), searchField);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        inputField = (EditText) view.findViewById(R.id.et_input);
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // sendButton is assigned further down this method, so the check covers text
                // changes before then.
                if (sendButton != null) {
                    // The send button shows only while the input holds text.
                    sendButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchField = (EditText) view.findViewById(R.id.et_search);
        searchField.addTextChangedListener(this);

        loadingBar = (ProgressBar) view.findViewById(R.id.pb_binder_loading);

        sortButton = (ImageView)view.findViewById(R.id.iv_sort);
        if (sortButton != null) {
            sortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(getActivity(), sortButton);
                    popup.setOnMenuItemClickListener(TodoListFragment.this);
                    MenuInflater inflater = popup.getMenuInflater();
                    Menu menu = popup.getMenu();
                    inflater.inflate(R.menu.menu_todo_sort, menu);
                    // Marks the current order by menu index; under CUSTOMIZE no item is checked.
                    if (sortOrder != SortOrder.CUSTOMIZE) {
                        menu.getItem(sortOrder.getValue()).setChecked(true);
                    }
                    popup.show();
                }
            });
        }

        sendButton = (Button) view.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Uses the item's order attribute, not its position, to pick the sort order.
        sortOrder = SortOrder.fromValue(item.getOrder());
        applySortOrder(sortOrder);
        return false;
    }

    private void applySortOrder(SortOrder order) {
        sortOrder = order;
        // Before onActivityCreated there is no adapter, so the order is only stored.
        if (adapter != null) {
            adapter.setSortMode(sortOrder);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new TodoListAdapter(getActivity(), true, 0, this, this, this);
        // Enables reordering on the adapter to go with the drag support set up in onViewCreated.
        adapter.setReorderable(true);
        setListAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // The clicked position indexes straight into the list adapter.
            listener.onTaskSelected((BoardItem) getListAdapter().getItem(position));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only context items in group 7 are handled; the item's order selects edit, copy or
        // delete.
        if (item.getGroupId() == 7) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            // A position past the adapter's end is consumed without action.
            if (info.position >= getListAdapter().getCount())
                return true;

            BoardItem task = (BoardItem) getListAdapter().getItem(info.position);
            switch (item.getOrder()) {
                case 0: // Editor
                    if (listener != null) {
                        listener.onTaskEdit(task);
                    }
                    break;
                case 1: // Copy
                    if (task != null) {
                        // Copies the task's id, not its text, to the clipboard.
                        ClipboardUtils.copyText(getActivity(), task.getId());
                        AppUtils.showToast(getActivity(), getString(R.string.Copy_successfully));
                    }
                    break;
                case 2: // delete
                    if (listener != null) {
                        listener.onTaskDelete(task);
                    }
                    break;
            }
        }
        // Handled items still fall through to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_send) {
            sendMessage();
        }
    }

    /*
     * Passes the entered text to the listener and clears the input.
     */
    private void sendMessage() {
        if (inputField == null) {
            return;
        }

        String message = inputField.getText().toString();
        // Empty input sends nothing and keeps the field as it is.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        if (inputField != null) {
            // Clearing the text fires the input watcher, which hides the send button again.
            inputField.setText("");
        }
        AndroidUtils.hideKeyboard(inputField.getContext(), inputField);

        if (listener != null) {
            // The message is handed over only after the field is cleared and the keyboard hidden.
            listener.onSendMessage(message);
        }
    }

    @Override
    public void onCheckChanged(BoardItem task, boolean checked) {
        // Null tasks and a missing listener are ignored.
        if (listener != null && task != null) {
            listener.onTaskChecked(task, checked);
        }
    }

    @Override
    public void onStarChanged(BoardItem task, boolean starred) {
        if (listener != null && task != null) {
            // Star changes reach the listener as onTaskExpanded.
            listener.onTaskExpanded(task, starred);
        }
    }

    @Subscribe
    public void onBoardViewEvent(PairEvent event) {
        switch(event.getCode()) {
            case 54: // board loaded
                Log.d("To-Do", "BoardViewEvent.Action_onBoardLoadSuccess");
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                }
                // Pending tasks are added before sorted tasks, so they always head the list; the
                // search filter is not reapplied here.
                if (listener != null && adapter != null) {
                    adapter.clear();
                    adapter.addAll(listener.getPendingTasks());
                    adapter.addAll(listener.getSortedTasks());
                    adapter.notifyDataSetChanged();
                }
                break;
            case 115: { // task added
                BoardItem task = (BoardItem) event.getPayload();
                // getPosition of -1 means the task isn't listed yet, so the same task is never
                // added twice.
                if (task != null && adapter != null && adapter.getPosition(task) == -1) {
                    adapter.add(task);
                    adapter.notifyDataSetChanged();
                }
                break;
            }
            case 116: { // task changed
                BoardItem task = (BoardItem) event.getPayload();
                // Only redraws; the task object is assumed to be updated in place.
                if (task != null && adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            }
            case 117: { // task removed
                BoardItem task = (BoardItem) event.getPayload();
                if (task != null && adapter != null) {
                    adapter.remove(task);
                    adapter.notifyDataSetChanged();
                }
                break;
            }
            case 118: // order changed
                // Only checked while the custom order is active, since other orders keep their own
                // sorting.
                if (adapter != null && listener != null && sortOrder == SortOrder.CUSTOMIZE) {
                    List<BoardItem> tasks = listener.getPendingTasks();
                    if (tasks != null) {
                        boolean bChanged = false;
                        for (int i=0; i<tasks.size(); i++) {
                            // Compares by reference, row by row against the listener's pending
                            // tasks, and reloads on the first mismatch.
                            if (tasks.get(i) != adapter.getCustomItem(i)) {
                                bChanged = true;
                                break;
                            }
                        }
                        if (bChanged) {
                            reloadList();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Refills like the board-loaded case but reapplies the current search filter; it needs both
     * adapter and listener to be set.
     */
    private void reloadList() {
        adapter.clear();
        adapter.addAll(listener.getPendingTasks());
        adapter.addAll(listener.getSortedTasks());
        adapter.reapplyFilter();
        adapter.notifyDataSetChanged();
    }

    private void saveCustomOrder() {
        // Copies the displayed items first so they survive even if getItems returns the adapter's
        // own storage, which clear empties.
        List<BoardItem> items = new ArrayList<>();
        items.addAll(adapter.getItems());
        adapter.clear();
        adapter.addAll(items);
    }

    // ------------------------------------------------------------------------------------------------
    // TextWatcher for searchField
    // ------------------------------------------------------------------------------------------------
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Refilters with the whole current text on every change.
        if (adapter != null) {
            adapter.filter(s.toString());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
