package com.belrazo.binder.todo;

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
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.browser2.BaseListFragment;
import com.belrazo.binder.conversation.ConversationHost;
import com.belrazo.binder.event.PairEvent;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.ClipboardUtils;

import java.util.ArrayList;
import java.util.List;

public class TodoFragment extends BaseListFragment implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener,
        PopupMenu.OnMenuItemClickListener, TaskListAdapter.OnCompleteChangedListener,
        TaskListAdapter.OnStarChangedListener, TaskListAdapter.OnCountChangedListener {
    
    /**
     * Host-side callbacks: the fragment reads its tasks from here and reports checks, flags,
     * clicks, sends and reorders back.
     */
    public interface TodoListener extends ConversationHost {

        List<BoardItem> getTasks();

        List<BoardItem> getSavedOrder();

        boolean isSearchEnabled();

        void onSendText(String text);

        void onTaskChecked(BoardItem task, boolean isChecked);

        void onTaskFlagged(BoardItem task, boolean isFlagged);

        void onTaskClick(BoardItem task);

        void onTaskEdit(BoardItem task);

        void onTaskOpen(BoardItem task);

        void onTasksLoaded(List<BoardItem> tasks);

        void onTaskMoved(BoardItem from, BoardItem to);
    }

    /**
     * Each constant's value is used both as the index of its item in the sort popup menu and as
     * the menu item order read in onMenuItemClick.
     */
    public enum SortOrder {
        PRIORITY(0), DUE_DATE(1), ALPHABETICALLY(2), ASSIGNEE(3), CUSTOMIZE(4);

        private int value;

        SortOrder(int v) {
            value = v;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear lookup; any value with no match, e.g. 7 or -1, falls back to CUSTOMIZE.
         */
        public static SortOrder fromValue(int value) {
            for (SortOrder order : SortOrder.values()) {
                if (order.value == value) {
                    return order;
                }
            }
            return CUSTOMIZE;
        }
    }

    private TodoListener listener;

    private TaskListAdapter adapter;

    private EditText messageInput;

    private Button sendButton;

    private View bottomBar;

    private ProgressBar loadingIndicator;

    private EditText searchInput = null;

    private ImageView sortButton;

    /**
     * CUSTOMIZE is the manual, drag-defined order. Only in this mode are drops reported through
     * onTaskMoved and the listener's order compared on event 118.
     */
    private SortOrder sortOrder = SortOrder.CUSTOMIZE;
    @Override
    public void onCountChanged(int pos){
       getListView().setSelection(pos);
    }

    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Built here rather than in onCreateView, so it exists before any view and is kept across
        // view recreation. The fragment passes itself as the complete, star and count listener.
        adapter = new TaskListAdapter(getActivity(), true, 0, this, this, this);
        adapter.setReorderable(true);
        // Paired with unregister in onDestroy, so bus events stop once the fragment is gone.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    public void setListener(TodoListener listener) {
        this.listener = listener;
    }

    private void refreshState() {
        // Editability follows the listener's isSearchEnabled(). With no listener, the input is
        // hidden and the adapter is made read-only.
        boolean isEditable = listener != null && listener.isSearchEnabled();
        if (messageInput != null) {
            messageInput.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        }
        if (adapter != null) {
            adapter.setReadOnly(!isEditable);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Lazy loading defaults to on, both when no arguments were supplied and when the key is
     * absent.
     */
    private boolean isLazyLoadingEnabled() {
        if (getArguments() == null) {
            return true;
        } else {
            return getArguments().getBoolean("lazy_loading_enabled", true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is declared in the superclass. Only the bottom bar is looked up here; the other
        // views are found in onViewCreated.
        rootView = inflater.inflate(R.layout.fragment_board_task_list, container, false);
        bottomBar = rootView.findViewById(R.id.layout_bottom);
        return rootView;
    }
    
    /**
     * Receives the final drop from DragSortListView as list positions. A drop onto the same
     * position, or before the adapter exists, is ignored.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            //Quit on bad drop OR no movement at all
            if (from == to || adapter == null) {
                return;
            }

            // Dragging down, the task reported as the move target is the one shown at to + 1 in
            // the pre-move list; dragging up, it is the one at to. From 2 to 5 gives toFix 6; from
            // 5 to 2 gives 2.
            int toFix = (to > from) ? to + 1 : to;

            // Dropping while a non-custom sort is active first switches the mode and rebuilds the
            // adapter from its current order. It then moves the task and hands the whole resulting
            // list to the listener instead of a single move.
            if (sortOrder != SortOrder.CUSTOMIZE) {
                // Set sort order to customize before move tasks.
                sortOrder = SortOrder.CUSTOMIZE;
                rebuildAdapter();
                adapter.moveTask(from, to);
                if (listener != null) {
                    listener.onTasksLoaded(adapter.getTasks());
                }
            } else {
                if (listener != null) {
                    // The listener is told before moveTask, so both positions still refer to the
                    // order the user saw.
                    listener.onTaskMoved(adapter.getDisplayedTask(from), adapter.getDisplayedTask(toFix));
                }
                adapter.moveTask(from, to);
            }
        }
    };

    /**
     * Drags start from a touch on each row's main layout, and the floating copy uses the
     * selected-cell colour as its background.
     */
    public DragSortController createDragController(DragSortListView dragListView) {
        TaskDragController controller = new TaskDragController(dragListView);
        controller.setDragHandleId(R.id.main_relative_layout);
        controller.setSortEnabled(true);
        controller.setBackgroundColor(getResources().getColor(R.color.list_cell_selected));
        controller.setDragInitMode(2);

        return controller;
    }

    /**
     * Keeps rows from being dragged across the row at list position getTaskCount(), which itself
     * can never be picked up.
     */
    public class TaskDragController extends DragSortController {

        DragSortListView dragListView;

        public TaskDragController(DragSortListView dragListView) {
            super(dragListView);
            this.dragListView = dragListView;
        }

        @Override
        public int startDragPosition(MotionEvent ev) {
            // Returns -1 to refuse a drag: either for the row at getTaskCount(), or when the touch
            // x is not left of the list's width.
            int pos = super.dragHandleHitPosition(ev);
            if (pos == adapter.getTaskCount()) {
                return -1;
            }

            final int width = dragListView.getWidth();
            final int last = (int) ev.getX();

            return last < width ? pos : -1;
        }

        private int dragPosition;

        @Override
        public View onCreateFloatView(int position) {
            // Recorded so onDragFloatView knows which side of the boundary row the drag began on.
            // Rows the adapter marks as not draggable get no float view.
            dragPosition = position;
            if (adapter.isDraggable(position)) {
                return super.onCreateFloatView(position);
            } else {
                return null;
            }
        }

        private int floatHeight = -1;
        @Override
        public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
            // The boundary row's child index is its list position minus the first visible
            // position. For example, getTaskCount() 4 with first visible 1 gives child 3. The
            // child is null when that row is off screen, and then no clamp applies.
            final int origin = dragListView.getFirstVisiblePosition();
            int dividerHeight = dragListView.getDividerHeight();
            if(floatHeight == -1) {
                floatHeight = floatView.getHeight();
            }

            //based on calculating, we know when drag to done.
            View lastItem = dragListView.getChildAt(adapter.getTaskCount() - origin);

            if (lastItem != null) {
                // If the drag started below the boundary, the float's top may not rise above the
                // boundary row's bottom plus the divider. If it started above, the float's top may
                // not drop below the boundary's top minus the divider and the float's height, so
                // the float never overlaps that row.
                if (dragPosition > adapter.getTaskCount()) {//top is lower than done.
                    int lowLimit = lastItem.getBottom()+dividerHeight;
                    if (floatPoint.y < lowLimit) {//can't go beyond the low limit.
                        floatPoint.y = lowLimit;
                    }
                } else { //top is above done.
                    int highLimit = lastItem.getTop() - dividerHeight - floatView.getHeight();
                    if (floatPoint.y > highLimit) {//can't go beyond the high limit.
                        floatPoint.y = highLimit;
                    }
                }
            }
        }

        @Override
        public void onDestroyFloatView(View floatView) {
            //do nothing
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.getListView().setEmptyView(view.findViewById(android.R.id.empty));
        super.getListView().setOnItemClickListener(this);

        ((DragSortListView) super.getListView()).setDropListener(dropListener);
        // The same controller acts as float view manager and touch listener, so the drag checks
        // above run on every touch.
        DragSortController dragController = createDragController((DragSortListView) super.getListView());
        ((DragSortListView) super.getListView()).setFloatViewManager(dragController);
        ((DragSortListView) super.getListView()).setOnTouchListener(dragController);
        ((DragSortListView) super.getListView()).setDragEnabled(true);

        super.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll that begins, by touch or fling, hides the keyboard for the search
                // field.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    AppUtils.hideSoftKeyboard(getActivity(), searchInput);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
        });

        messageInput = (EditText) view.findViewById(R.id.et_input);
        // The send button is shown only while the input holds text.
        messageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (sendButton != null) {
                    sendButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchInput = (EditText) view.findViewById(R.id.et_search);
        // The fragment itself watches the search field; see onTextChanged at the end.
        searchInput.addTextChangedListener(this);

        loadingIndicator = (ProgressBar) view.findViewById(R.id.pb_binder_loading);

        sortButton = (ImageView) view.findViewById(R.id.iv_sort);
        if (sortButton != null) {
            sortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(getActivity(), sortButton);
                    popup.setOnMenuItemClickListener(TodoFragment.this);
                    MenuInflater inflater = popup.getMenuInflater();
                    Menu menu = popup.getMenu();
                    inflater.inflate(R.menu.menu_todo_sort, menu);
                    // CUSTOMIZE has no checked item. Other orders check the menu item whose index
                    // equals their value, so menu item positions must follow the enum values 0 to
                    // 3.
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
        // The clicked item's order attribute is mapped through fromValue, so an item whose order
        // matches no constant selects CUSTOMIZE. Returning false leaves the click unconsumed.
        sortOrder = SortOrder.fromValue(item.getOrder());
        setSortOrder(sortOrder);
        return false;
    }

    private void setSortOrder(SortOrder order) {
        // The field is kept as well as passed to the adapter, because drops and event 118 check
        // the mode.
        sortOrder = order;
        if (adapter != null) {
            adapter.setSortOrder(order);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        // Visibility controls the adapter only with lazy loading on. Shown attaches it; hidden
        // detaches it from the list, while the adapter and its data stay in the field for the next
        // attach.
        if (isLazyLoadingEnabled()) {
            if (isVisible) {
                attachAdapter();
            } else {
                detachAdapter();
            }
        }
    }

    private void attachAdapter() {
        Log.d("To-Do", "onVisible(), begin");
        // Skips attaching when an adapter is already set, so repeated visible hints do not reset
        // the list.
        if (getListAdapter() == null) {
            super.setListAdapter(adapter);
        }
        Log.d("To-Do", "onVisible(), end");
    }

    private void detachAdapter() {
        Log.d("To-Do", "onInvisible(), begin");
        super.setListAdapter(null);
        Log.d("To-Do", "onInvisible(), end");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without lazy loading, the adapter is attached once here and is not detached by
        // visibility changes.
        if (!isLazyLoadingEnabled()) {
            setListAdapter(adapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // The clicked item comes from the list's adapter, and the same position is then marked
            // selected in the task adapter. Without a listener, the click does nothing.
            listener.onTaskClick((BoardItem) getListAdapter().getItem(position));
            adapter.setSelectedPosition(position);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles context items only in group 7, choosing edit, copy of the task id, or open by
        // item order 0, 1 or 2. Other groups, and handled items after their action, are passed on
        // to the superclass.
        if (item.getGroupId() == 7) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            // A position past the end of the list is consumed with no action.
            if (info.position >= getListAdapter().getCount()) {
                // make sure the item is valid.
                return true;
            }
            BoardItem task = (BoardItem) getListAdapter().getItem(info.position);
            switch (item.getOrder()) {
            case 0:// Edit
                if (listener != null) {
                    listener.onTaskEdit(task);
                }
                break;
            case 1:// Copy
                if (task != null) {
                    ClipboardUtils.copyText(getActivity(), task.getId());
                    AppUtils.showCenteredToast(getActivity(), getString(R.string.Copy_successfully));
                }
                break;
            case 2:// Open
                if (listener != null) {
                    listener.onTaskOpen(task);
                }
                break;
            default:
                break;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_send:
            sendMessage();
            break;
        default:
            break;
        }
    }

    /**
     * Ignores empty text. Otherwise it clears the input and hides the keyboard before handing the
     * text to the listener, so the input is emptied even when no listener is set.
     */
    private void sendMessage() {
        if (messageInput == null) {
            return;
        }

        String text = messageInput.getText().toString();
        if (TextUtils.isEmpty(text)) {
            return;
        }

        if (messageInput != null) {
            messageInput.setText("");
        }
        AndroidUtils.hideKeyboard(messageInput.getContext(), messageInput);

        if (listener != null) {
            listener.onSendText(text);
        }
    }


    @Override
    public void onCompleteChanged(BoardItem item, boolean isCompleted) {
        // Adapter checkbox and star callbacks are forwarded only when both the listener and the
        // item exist.
        if (listener != null && item != null) {
            listener.onTaskChecked(item, isCompleted);
        }
    }

    @Override
    public void onStarChanged(BoardItem item, boolean isFlagged) {
        if (listener != null && item != null) {
            listener.onTaskFlagged(item, isFlagged);
        }
    }

    @Subscribe
    public void onBoardViewEvent(PairEvent event) {
        switch (event.getCode()) {
            case 6:
                refreshState();
                break;
            case 54:
                Log.d("To-Do", "BoardViewEvent.Action_onBoardLoadSuccess");
                if (loadingIndicator != null) {
                    loadingIndicator.setVisibility(View.GONE);
                }
                if (listener != null) {
                    // Refills the adapter with the listener's tasks followed by its saved order
                    // list. The progress bar hides even when no listener is set.
                    adapter.clear();
                    adapter.addAll(listener.getTasks());
                    adapter.addAll(listener.getSavedOrder());
                    adapter.notifyDataSetChanged();
                }
                refreshState();
                break;
            case 59:
                refreshState();
                break;
            case 115:
                BoardItem task = (BoardItem) event.getPayload();
                if (task != null && adapter != null) {
                    // A payload already in the adapter is left as it is, so the same task is never
                    // added twice.
                    int origin = adapter.getPosition(task);
                    if (origin == -1) {
                        adapter.add(task);
                    } else {
                        break;
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
            case 116:
                BoardItem upTask = (BoardItem) event.getPayload();
                if (upTask != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            case 117:
                BoardItem delTask = (BoardItem) event.getPayload();
                if (delTask != null) {
                    adapter.remove(delTask);
                    adapter.notifyDataSetChanged();
                }
                break;
            case 118:
                // Only in custom order, the listener's tasks are compared by reference with the
                // displayed rows, index by index, and the first mismatch triggers a full reset.
                // For example, listener [A,B,C] against shown [A,C,B] resets at index 1.
                if (adapter != null && listener != null && sortOrder == SortOrder.CUSTOMIZE) {
                    List<BoardItem> listTasks = listener.getTasks();
                    boolean needResetAdapter = false;
                    if (listTasks != null) {
                        for (int i = 0; i < listTasks.size(); i++) {
                            if (listTasks.get(i) != adapter.getDisplayedTask(i)) {
                                needResetAdapter = true;
                                break;
                            }
                        }
                    }
                    if (needResetAdapter) {
                        resetAdapter();
                    }
                }
                break;
            default:
                break;
        }
    }

    // clear the adapter, and fill again with data from listener.
    private void resetAdapter() {
        adapter.clear();
        adapter.addAll(listener.getTasks());
        adapter.addAll(listener.getSavedOrder());
        // Unlike the load event, the reset also reapplies the current search filter.
        adapter.reapplyFilter();
        adapter.notifyDataSetChanged();
    }

    // Need to rebuild adapter when change sort order to customize.
    private void rebuildAdapter() {
        // Copies the adapter's task order into a new list first, so the items re-added after
        // clear() come from a list that clear() cannot touch.
        List<BoardItem> list = new ArrayList<BoardItem>();
        list.addAll(adapter.getTasks());

        adapter.clear();
        adapter.addAll(list);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (adapter != null) {
            // Each keystroke in the search field filters the adapter by the full current text.
            adapter.filter(s.toString());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

}
