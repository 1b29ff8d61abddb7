/*
 * Shows the boards of one category as a grid and reacts to board changes posted on the event bus.
 * The category sequence, and an optional index, come from the fragment arguments. onCreate
 * resolves the category and creates the adapter, then waits 800 ms before loading. The load runs
 * on a background thread, keeps the category's non-template boards, sorts them newest first and
 * adds them to the adapter. Bus events received between onAttach and onDetach add, update, remove
 * or redraw cells, and the adapter's approve, reject and info callbacks act on the board at a grid
 * position; onDestroy releases the adapter, after which the handlers that test it do nothing.
 */
package com.belrazo.binder.binderlist;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.ThemeConstants;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderStore;
import com.belrazo.binder.board.MeetSessionState;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.board.ContactItem;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.event.PageEvent;
import com.belrazo.binder.h.BaseFragment2;
import com.belrazo.binder.member.BinderDetailsFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.BounceGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BinderGridFragment extends BaseFragment2 implements AdapterView.OnItemLongClickListener, BinderListAdapter.OnBinderActionListener {
    private final static String TAG = BinderGridFragment.class.getSimpleName();
    private BounceGridView gridView;
    private BinderListAdapter adapter = null;
    /**
     * Resolved once in onCreate and then read by the loader and the board event handlers; it is
     * not looked up again if the category changes later.
     */
    private ContactItem category;
    /**
     * Set on the loader's background thread and read only by the log messages in onResume and
     * onDestroy.
     */
    private String categoryName;

    public static Fragment newInstance(int categorySequence) {
        Fragment f = new BinderGridFragment();
        Bundle args = new Bundle();
        args.putInt("categorySequence", categorySequence);
        f.setArguments(args);

        return f;
    }

    /**
     * Same as newInstance but also stores an index, which getCategoryIndex returns; fragments made
     * by newInstance report -1 there.
     */
    public static Fragment newInstanceWithIndex(int categorySequence, int categoryIndex) {
        Fragment f = new BinderGridFragment();
        Bundle args = new Bundle();
        args.putInt("categorySequence", categorySequence);
        args.putInt("categoryIndex", categoryIndex);
        f.setArguments(args);

        return f;
    }

    public int getCategoryIndex() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return -1;
        }
        return bundle.getInt("categoryIndex", -1);
    }

    /**
     * Missing arguments and a missing key both give -1, which getCategory passes as-is to
     * findCategoryById.
     */
    private int getCategorySequence() {
        if (getArguments() == null) {
            return -1;
        }
        return getArguments().getInt("categorySequence", -1);
    }

    /**
     * Returns null once the fragment is detached; otherwise the category is looked up afresh in
     * CategoryManager on every call.
     */
    public ContactItem getCategory() {
        if(isDetached()) {
            return null;
        }
        return CategoryManager.getInstance().findCategoryById(this.getCategorySequence());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate()");
        this.category = getCategory();
        this.adapter = new BinderListAdapter(this);
        // The load starts 800 ms after creation, so the grid is first shown empty; the adapter is
        // created just above so the loader always has somewhere to put its result.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadCategories();
            }
        }, 800);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "onCreateView()");
        rootView = inflater.inflate(R.layout.fragment_binder_grid, container, false);
        gridView = (BounceGridView) rootView.findViewById(R.id.gridview);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
                // covers are hidden only while flinging
                if (this.scrollState != SCROLL_STATE_IDLE && this.scrollState != SCROLL_STATE_TOUCH_SCROLL) {
                    adapter.setHideCover(true);
                } else {
                    // Back to idle or finger scrolling: covers are shown again and the visible
                    // cells are redrawn so they pick the covers up.
                    adapter.setHideCover(false);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int columnWidth;
        // Column width is a fraction of the screen width, using the first tile ratio on phones and
        // the first card ratio otherwise; for example 1080 px times 0.3 gives 324, and the int
        // cast drops any fraction.
        float width = AppUtils.getScreenSize(ApplicationDelegate.getContext()).width;
        if(AndroidUtils.isPhone(ApplicationDelegate.getContext())) {
            columnWidth = (int) (width * ThemeConstants.tileRatio[0]);
        } else {
            columnWidth =  (int) (width * ThemeConstants.cardRatio[0]);
        }
        gridView.setAdapter(adapter);
        gridView.setColumnWidth(columnWidth);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter != null) {
                    CategoryItem item = adapter.getItem(position);
                    if(item == null) {
                        return;
                    }
                    MXConversationActivity.startBinder(getActivity(), item.getBoard());
                    // mark it as selected by using caching the value
                    if (position < adapter.getCount()) {
                        // cacheValues takes a new snapshot of the board's counts, so the item's
                        // has...Changed checks compare against the state at this visit.
                        item.cacheValues();
                        adapter.getItem(position).setSelected(true);
                    }
                }
            }
        });
        gridView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
            }
        });
        // Long presses go to onItemLongClick, which consumes them.
        gridView.setOnItemLongClickListener(this);
    }

    private void loadCategories() {
        new AsyncTask<Void, Void, List<CategoryItem>>() {

            @Override
            protected List<CategoryItem> doInBackground(Void... params) {
                // The list stays empty when the category could not be resolved or no store exists,
                // and the adapter then receives an empty list.
                List<CategoryItem> items = new ArrayList<>();
                if (category != null) {
                    categoryName = category.getCategory();
                    BinderStore binder = CategoryManager.getInstance().getManager();
                    if (binder == null) {
                        return items;
                    }
                    List<BoardItem3> boards = binder.getItems(category);
                    for (BoardItem3 board : boards) {
                        // Template boards are skipped here, and onUserBoardCreated and
                        // onUserBoardUpdated skip them too.
                        if(!board.isTemplate()) {
                            items.add(new CategoryItem(board));
                        }
                    }
                }

                if(!items.isEmpty()) {
                    Collections.sort(items, BinderListAdapter.NEWEST_FIRST);
                }

                return items;
            }

            @Override
            protected void onPostExecute(List<CategoryItem> result) {
                displayItems(result);
            }

            protected void displayItems(List<CategoryItem> result) {
                if (adapter != null) {
                    adapter.addAll(result);
                }
            }

        }.execute();
    }

    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume() - category: " + categoryName);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy() - category: " + categoryName);
        super.onDestroy();
        // The adapter is nulled so that late loader results and the event handlers that test it do
        // nothing after destruction.
        if(adapter != null) {
            ViewRecycler.releaseViews(adapter);
            adapter = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration lasts from attach to detach, so bus events reach this fragment only while
        // it is attached.
        EventBusHolder.getBus().register(this);
    }

    @Override
    public void onDetach() {
        EventBusHolder.getBus().unregister(this);
        super.onDetach();
    }

    private void refreshOnScroll(boolean isEditing) {
        refreshAdapter();
    }

    private void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only non-template boards that CategoryManager matches to this category are added, and the
     * sort afterwards decides their final order.
     */
    private void onUserBoardCreated(BoardItem3 board) {
        if (board.isTemplate() || adapter == null) {
            Logger.debug(TAG, "userBoardCreated, it is conversation! name=" + board.getBoardName());
            return;
        }
        if (CategoryManager.getInstance().matchesCategory(board, category)) {
            // Insert position before sorting: an empty adapter gives -1, which is clamped to 0;
            // one item gives 0, so the board is appended; five items give 4, which places it
            // before the last item.
            int lastIndex = adapter.getCount() - 1;
            if (lastIndex == 0) {
                adapter.add(new CategoryItem(board));
            } else {
                adapter.insert(new CategoryItem(board), lastIndex >= 0 ?  lastIndex : 0);
            }
            adapter.sortItems();
            refreshAdapter();
        }
    }

    private void onUserBoardUpdated(BoardItem3 board) {
        if(board == null) {
            return;
        }
        if (board.isTemplate()) {
            return;
        }
        if (adapter == null) {
            return;
        }
        // A matching board is added or refreshed in place, while a board that no longer matches
        // may be removed under the rule below.
        if (CategoryManager.getInstance().matchesCategory(board, category)) {
            adapter.addOrUpdateBinder(board);
        } else {
            if (category == null) {
                return;
            }
            boolean isRemoved = false;
            boolean contained = adapter.containsBinder(board);

            long createdTime = board.getCreatedTime();
            long categoryLong = category.getContactId();
            // A board that no longer belongs to this category is removed only when the adapter
            // holds it and its created time differs from category.getContactId(). Otherwise the
            // list is left unchanged.
            if (contained && createdTime != categoryLong) {
                isRemoved = true;
            }

            if (isRemoved && contained) {
                adapter.removeBinder(board);
            }
        }

    }

    /**
     * The alert appears only when removeBinder reports that it removed a cell and the board is
     * ready.
     */
    private void onUserBoardRemoved(BoardItem3 board) {
        if (adapter == null) {
            return;
        }
        if (adapter.removeBinder(board) && board.isReady()) {
            super.showAlert2(getString(R.string.Binder_is_removed_from_Business_Library, board.getBoardName()));
        }
    }

    /**
     * Out-of-range positions, such as -1 or getCount(), give null so that callers can return
     * early.
     */
    private BoardItem3 getBoardAt(int position){
        if (position < 0 || position >= adapter.getCount()) {
            return null;
        }
        CategoryItem item = adapter.getItem(position);
        return item.getBoard();
    }

    /**
     * Accepts the invitation when a store is available, then opens the board either way.
     */
    @Override
    public void onApprove(int position) {
        BoardItem3 board = getBoardAt(position);
        if(board == null) {
            return;
        }

        BinderStore binder = CategoryManager.getInstance().getManager();
        if(binder != null) {
            binder.acceptInvitation(board);
        }

        MXConversationActivity.openBinder(getActivity(), board);
    }

    /**
     * Only declines the invitation; unlike onApprove, it opens nothing.
     */
    @Override
    public void onReject(int position) {
        BoardItem3 board = getBoardAt(position);
        if(board == null) {
            return;
        }

        BinderStore binder = CategoryManager.getInstance().getManager();
        if(binder != null) {
            binder.declineInvitation(board);
        }
    }

    /**
     * Code 113 accepts the invitation at the position carried in the event's bundle, and code 127
     * redraws the grid. Other codes are ignored.
     */
    @Subscribe
    public void processEvent(BoardEvent event) {
        switch (event.getCode()) {
            case 113:
                onPositionEvent(event);
                break;
            case 127:
                refreshOnScroll(event.getBundle().getBoolean("isEditing"));
                break;
        }
    }

    /**
     * Codes 2 and 7 redraw the grid, and codes 4, 5 and 6 carry a BoardItem3 payload for a
     * created, updated or removed board. Other codes are ignored.
     */
    @Subscribe
    public void onBoardListViewEvent(PageEvent event) {
        switch (event.getCode()) {
            case 2:
            case 7:
                Logger.debug(TAG, "onBoardRequestSuccess()");
                refreshAdapter();
                break;
            case 4:
                onUserBoardCreated((BoardItem3) event.getPayload());
                break;
            case 5:
                onUserBoardUpdated((BoardItem3) event.getPayload());
                break;
            case 6:
                onUserBoardRemoved((BoardItem3) event.getPayload());
                break;
        }
    }

    /**
     * A missing bundle, a position of -1, an out-of-range position or a missing store each end the
     * handler without accepting.
     */
    private void onPositionEvent(BoardEvent event) {
        Bundle bundle = event.getBundle();
        if (bundle == null) {
            return;
        }
        int position = bundle.getInt("position", -1);
        if (position == -1) {
            return;
        }

        BoardItem3 board = getBoardAt(position);
        BinderStore binder = CategoryManager.getInstance().getManager();
        if(board == null || binder == null) {
            return;
        }
        binder.acceptInvitation(board);
    }

    /**
     * Returning true consumes the long press, so it does not also count as an item click.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return true;
    }

    @Override
    public void onInfo(int position) {
        BoardItem3 binderItem = getBoardAt(position);
        if(binderItem == null) {
            return;
        }

        // The details screen receives the board key and source 2, and MeetSessionState is pointed
        // at the board before the activity starts.
        Bundle bundle = new Bundle();
        bundle.putString("board_id", binderItem.getBoardKey());
        bundle.putInt("binder_option_src", 2);

        MeetSessionState.getInstance().setBoard(binderItem);
        AppUtils.startStackActivity(getActivity(), MXStackActivity.class, BinderDetailsFragment.class.getName(), bundle);
    }

    /**
     * Routes a deferred event object to the matching bus handler according to its type; objects of
     * any other type are dropped.
     */
    @Override
    protected void onPendingAction(Object event) {
        if (event instanceof BoardEvent) {
            this.processEvent((BoardEvent)event);
        }

        if (event instanceof PageEvent) {
            this.onBoardListViewEvent((PageEvent)event);
        }
    }

}
