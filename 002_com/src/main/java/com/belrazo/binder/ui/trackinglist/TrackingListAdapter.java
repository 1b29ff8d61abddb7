/*
 * Backs a RecyclerView list of UserFlow items, showing them newest first, optionally limited to
 * bookmarked flows, with a footer row after the last flow. Data enters through addAll, which
 * replaces the master list allFlows and then runs the Filter. publishResults swaps the filtered
 * list in as displayedFlows, and sort() orders it and refreshes the rows. getItemViewType maps
 * each flow's base object type to a view type, and onCreateViewHolder builds the matching holder
 * and registers this adapter as its click listener. Flows reported deleted are kept in
 * deletedFlows so clicks on them show an alert until removeDeletedItems drops them from both lists
 * and the base-object cache.
 */
package com.belrazo.binder.ui.trackinglist;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserFlow;
import com.belrazo.binder.ui.flow.FlowDetailsAdapter;
import com.belrazo.binder.ui.highlights.HighlightsListFooterViewHolder;
import com.belrazo.binder.ui.trackinglist.TrackingListProvider;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves as every item holder's listener for dismiss, reply, binder, bookmark, due-date and
 * checklist clicks; each callback checks for a null presenter before forwarding, so the adapter
 * still works without one.
 */
public class TrackingListAdapter extends RecyclerView.Adapter<BaseViewHolder> implements ViewHolder.OnBinderListener, ViewHolder.OnBookmarkListener, ViewHolder.OnChecklistListener, ViewHolder.OnDismissListener, ViewHolder.OnDueDateListener, ViewHolder.OnReplyListener {
    private static final String TAG = TrackingListAdapter.class.getSimpleName();
    /**
     * Guards only the snapshot of allFlows taken in performFiltering.
     */
    private final Object mLock;
    private final FlowDetailsAdapter.FlowDetailsAdapterNotification adapterNotification;
    private final TrackingListPresenterImpl presenter;
    private final TrackingListView trackingListView;
    /**
     * Master list of every flow passed to addAll, before filtering; displayedFlows is the
     * filtered, sorted subset the rows are drawn from.
     */
    private List<UserFlow> allFlows;
    /**
     * Base objects keyed by UserFlow id, filled lazily on first bind and read back through
     * getBaseObject; removeAll, removeItem and clear drop entries.
     */
    private Map<String, EntityBase> baseObjectCache = new HashMap();
    public static final int FILTER_TYPE_ALL = 0;
    public static final int FILTER_TYPE_BOOKMARK = 1;
    /**
     * Holds FILTER_TYPE_ALL or FILTER_TYPE_BOOKMARK; with any other value performFiltering returns
     * an empty list, and that empty list still replaces the displayed one.
     */
    public int mFilterType;
    private Comparator<UserFlow> timeComparator;
    /**
     * When true, one extra row after the last flow holds the footer, as long as at least one flow
     * is displayed.
     */
    private boolean hasFooter;
    private List<UserFlow> displayedFlows;
    private volatile boolean scrolling;
    /**
     * Flows reported deleted, keyed by id, which stay in the list until removeDeletedItems runs.
     */
    private Map<String, UserFlow> deletedFlows;
    private TrackingListProvider binderProvider;
    protected Filter mFilter;

    public TrackingListAdapter(TrackingListPresenterImpl presenter, FlowDetailsAdapter.FlowDetailsAdapterNotification notification, TrackingListView trackingListView, TrackingListProvider provider) {
        // Sorts newest first: a flow last updated at time 200 comes before one at 100, and equal
        // times compare as 0, so Collections.sort, being stable, keeps their prior order.
        this.timeComparator = new Comparator() {
            public int compareByFeedUpdatedTime(UserFlow flow1, UserFlow flow2) {
                long time1 = flow1.getLastFeedUpdatedTime();
                long time2 = flow2.getLastFeedUpdatedTime();
                if(time1 < time2) {
                    return 1;
                } else {
                    return time1 > time2?-1:0;
                }
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByFeedUpdatedTime((UserFlow)lhs, (UserFlow)rhs);
            }
        };
        this.hasFooter = true;
        this.deletedFlows = new HashMap();
        this.mLock = new Object();
        this.mFilterType = 0;
        // Set here, before any observer registers, because RecyclerView refuses to change this
        // setting once the adapter has observers.
        super.setHasStableIds(false);
        this.allFlows = new ArrayList();
        this.displayedFlows = new ArrayList();
        this.presenter = presenter;
        this.adapterNotification = notification;
        this.trackingListView = trackingListView;
        this.binderProvider = provider;
    }

    /**
     * Replaces both lists with the given flows; a null list is ignored and leaves the current
     * contents. Until the filter publishes, displayedFlows holds the flows in the given, unsorted
     * order.
     */
    public void addAll(List<UserFlow> flows) {
        if(flows != null) {
            this.allFlows.clear();
            this.allFlows.addAll(flows);
            this.displayedFlows.clear();
            this.displayedFlows.addAll(flows);
            // Filter runs performFiltering on a worker thread and publishResults on the main
            // thread, so the filtered, sorted list arrives after this call returns.
            this.filter();
        }

    }

    /**
     * Sorts displayedFlows in place and redraws every row; allFlows keeps its own order.
     */
    public void sort() {
        Collections.sort(this.displayedFlows, this.timeComparator);
        super.notifyDataSetChanged();
    }

    public UserFlow getItem(int position) {
        // Returns null for the footer row: with 3 flows the count is 4, and position 3 yields
        // null.
        return this.hasFooter && position == this.getItemCount() - 1?null:this.displayedFlows.get(position);
    }

    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        byte itemLayoutId = 0;
        // Type 7 is the footer, built by onCreateFooterViewHolder and never cast to ViewHolder
        // below.
        if(viewType == 7) {
            return this.onCreateFooterViewHolder(parent);
        } else {
            // Every flow type shares one item layout; each holder gets its own FlowDetailsAdapter
            // built with the same notification.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_tracking_list_item_common, parent, false);
            FlowDetailsAdapter adapter = new FlowDetailsAdapter(this.adapterNotification, true);
            Object holder;
            switch(viewType) {
                case 0:
                    Log.i(TAG, "onCreateViewHolder: ITEM_VIEW_TYPE_COMMENT");
                    holder = new TrackingTextMessageHolder(this, parent.getContext(), itemView, adapter);
                    break;
                case 1:
                    Log.i(TAG, "onCreateViewHolder: ITEM_VIEW_TYPE_PAGE");
                    holder = new PageTrackingViewHolder(this, parent.getContext(), itemView, adapter);
                    break;
                case 2:
                    Log.i(TAG, "onCreateViewHolder: ITEM_VIEW_TYPE_FILE");
                    holder = new FileTrackingViewHolder(this, parent.getContext(), itemView, adapter);
                    break;
                case 3:
                // Type 3, for pure flows, and any unmapped type, including -1, get the plain
                // ViewHolder. onBindViewHolder relies on this when it casts a -1 row to ViewHolder
                // for setLoading.
                default:
                    holder = new ViewHolder(this, itemView, itemLayoutId, adapter);
                    break;
                case 5:
                    Log.i(TAG, "onCreateViewHolder: ITEM_VIEW_TYPE_SIGNATURE");
                    holder = new TrackingSignatureHolder(this, parent.getContext(), itemView, adapter, adapterNotification);
                    break;
                case 6:
                    Log.i(TAG, "onCreateViewHolder: ITEM_VIEW_TYPE_PAGE_POSITION");
                    holder = new TrackingPositionHolder(this, parent.getContext(), itemView, adapter, adapterNotification);
            }

            if(holder != null) {
                // Each holder made in the switch is cast to ViewHolder here, so every holder class
                // used there must be a ViewHolder subtype or this cast throws.
                ViewHolder vh = (ViewHolder)holder;
                vh.setDismissListener(this);
                vh.setReplyListener(this);
                vh.setBinderListener(this);
                vh.setBookmarkListener(this);
                vh.setDueDateListener(this);
                vh.setChecklistListener(this);
            }

            return (BaseViewHolder)holder;
        }
    }

    /**
     * A flow marked deleted only raises the deleted alert; otherwise the presenter dismisses it.
     */
    public void onDismissClick(View view, final UserFlow binderFlow) {
        Log.i(TAG, "onDismissClick");
        if(this.isItemDeleted(binderFlow)) {
            if(this.trackingListView != null) {
                this.trackingListView.showFlowDeletedAlert();
            }
        } else if(this.presenter != null) {
            this.presenter.dismiss(binderFlow);
        }

    }

    /**
     * Same deleted check as onDismissClick; for a live flow the presenter checks that it still
     * exists, passing showKeyboard through.
     */
    public void onReplyClick(View view, final UserFlow binderFlow, boolean showKeyboard) {
        Log.i(TAG, "onReplyClick");
        if(this.isItemDeleted(binderFlow)) {
            if(this.trackingListView != null) {
                this.trackingListView.showFlowDeletedAlert();
            }
        } else if(this.presenter != null) {
            this.presenter.checkFlowExist(binderFlow, showKeyboard);
        }

    }

    /**
     * Unlike dismiss and reply, bookmark, due-date, checklist and binder clicks reach the
     * presenter even for flows marked deleted.
     */
    public void onBookmarkClick(View view, final UserFlow binderFlow) {
        Log.i(TAG, "onBookmarkClick");
        if(this.presenter != null) {
            this.presenter.toggleBookmark(binderFlow);
        }

    }

    public void onDueDateClick(View view, final UserFlow binderFlow) {
        Log.d(TAG, "onDueDateClicked");
        if(this.presenter != null) {
            this.presenter.selectDueDate(binderFlow);
        }

    }

    public void onChecklistClick(View view, UserFlow binderFlow, boolean editable) {
        if(this.presenter != null) {
            this.presenter.openChecklist(binderFlow, editable);
        }

    }

    /**
     * Maps base object types 10, 20, 30, 50 and 70 to view types 0, 1, 6, 5 and 2; a pure flow
     * returns 3 before its base type is read. A missing flow or any other base type returns -1.
     */
    public int getItemViewType(int position) {
        if(this.hasFooter && position == this.getItemCount() - 1) {
            return 7;
        } else {
            UserFlow item = this.displayedFlows.get(position);
            BinderFlow flow = item.getFlow();
            if(flow != null) {
                if(flow.isPure()) {
                    return 3;
                }

                int type = flow.getBaseObjectType();
                switch(type) {
                    case 10:
                        return 0;
                    case 20:
                        return 1;
                    case 30:
                        return 6;
                    case 50:
                        return 5;
                    case 70:
                        return 2;
                }
            } else {
                Log.e(TAG, "getItemViewType: no binder flow object!");
            }

            return -1;
        }
    }

    /**
     * A -1 row is shown as loading, and the footer binds itself. A flow marked deleted returns
     * early, so its holder keeps whatever it showed before.
     */
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if(this.getItemViewType(position) == -1) {
            ((ViewHolder)holder).setLoading(true);
        } else if(this.getItemViewType(position) == 7) {
            ((HighlightsListFooterViewHolder)holder).onBindViewHolder(position);
        } else {
            UserFlow item = this.getItem(position);
            if(item == null) {
                return;
            }

            if(this.isItemDeleted(item)) {
                return;
            }

            // The base object is looked up once per flow id and cached; a null flow caches
            // nothing, so the lookup repeats on the next bind.
            EntityBase base = this.baseObjectCache.get(item.getId());
            if(base == null) {
                BinderFlow flow = item.getFlow();
                if(flow != null) {
                    base = flow.getBaseObject();
                    this.baseObjectCache.put(item.getId(), base);
                }
            }

            UserBinder binder = null;
            if(this.binderProvider != null) {
                // The owning binder is fetched by binder id on every bind; with no provider the
                // holder receives null.
                binder = this.binderProvider.fetchUserBinder(item.getBinderId());
            }

            ((ViewHolder)holder).setBinder(binder);
            holder.onBindViewHolder(position);
        }

    }

    /**
     * An empty list gives 0 rows, so the footer never shows alone; 5 flows give 6 rows, with the
     * footer last.
     */
    public int getItemCount() {
        int count = this.displayedFlows.size();
        return count == 0?0:(this.hasFooter?count + 1:count);
    }

    /**
     * Drops cached base objects for the given flows and removes them from both lists without
     * notifying the RecyclerView; the result tells whether allFlows changed, and the caller
     * decides how to refresh.
     */
    public boolean removeAll(List<UserFlow> flows) {
        if(flows != null) {
            Iterator iterator = flows.iterator();

            while(iterator.hasNext()) {
                UserFlow uf = (UserFlow)iterator.next();
                this.baseObjectCache.remove(uf.getId());
            }
        }

        if(this.displayedFlows != null) {
            this.displayedFlows.removeAll(flows);
        }

        return this.allFlows.removeAll(flows);
    }

    public void setTodoPriority(int position, boolean isPriority) {
        Log.i(TAG, "setTodoPriority: position={}, highPriority={}", Integer.valueOf(position), Boolean.valueOf(isPriority));
        if(position >= 0 && position < this.getItemCount()) {
            UserFlow item = this.getItem(position);
            if(item != null) {
                BinderFlow flow = item.getFlow();
                if(flow != null && this.presenter != null) {
                    this.presenter.setTodoPriority(flow, isPriority);
                }
            }

        }
    }

    public void setTodoCompleted(int position, boolean isCompleted) {
        Log.i(TAG, "setTodoCompleted: position={}, completed={}", Integer.valueOf(position), Boolean.valueOf(isCompleted));
        if(position >= 0 && position < this.getItemCount()) {
            UserFlow item = this.getItem(position);
            if(item != null) {
                BinderFlow flow = item.getFlow();
                if(flow != null && this.presenter != null) {
                    this.presenter.setTodoCompleted(flow, isCompleted);
                }
            }

        }
    }

    public void selectTodoAssignee(int position) {
        Log.i(TAG, "selectTodoAssignee: position={}", Integer.valueOf(position));
        if(position >= 0 && position < this.getItemCount()) {
            UserFlow item = this.getItem(position);
            if(item != null && this.presenter != null) {
                this.presenter.selectAssignee(item);
            }

        }
    }

    /**
     * Linear search by equals over displayedFlows; a null item, or one not displayed, returns -1.
     */
    public int getItemPosition(UserFlow item) {
        synchronized(this.displayedFlows) {
            for(int i = 0; i < this.displayedFlows.size(); ++i) {
                if(item != null && item.equals(this.displayedFlows.get(i))) {
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * Only the first flow of the list is checked: for [a, b] the result is true whenever a is
     * displayed, whatever b is; null or empty gives false.
     */
    public boolean exist(List<UserFlow> flows) {
        synchronized(this.displayedFlows) {
            if(flows != null && !flows.isEmpty()) {
                UserFlow flow = flows.get(0);
                return this.displayedFlows.contains(flow);
            } else {
                return false;
            }
        }
    }

    public void setTodoRemindDate(int position) {
        Log.i(TAG, "setTodoRemindDate: position={}", Integer.valueOf(position));
        if(position >= 0 && position < this.getItemCount()) {
            UserFlow item = this.getItem(position);
            if(item != null && this.presenter != null) {
                this.presenter.setTodoRemindDate(item);
            }

        }
    }

    public boolean isScrolling() {
        return this.scrolling;
    }

    /**
     * Only a change of value has an effect, and only the switch to not scrolling redraws every
     * row.
     */
    public void setScrolling(boolean scroll) {
        Log.i(TAG, "setScrolling: scrolling={}", Boolean.valueOf(scroll));
        if(scroll != this.scrolling) {
            this.scrolling = scroll;
            if(!this.scrolling) {
                this.notifyDataSetChanged();
            }
        }

    }

    /**
     * Empties all four collections, deleted marks included, and redraws; getItemCount then returns
     * 0, so the footer also disappears.
     */
    public void clear() {
        this.baseObjectCache.clear();
        this.deletedFlows.clear();
        this.allFlows.clear();
        this.displayedFlows.clear();
        super.notifyDataSetChanged();
    }

    public EntityBase getBaseObject(String itemId) {
        return this.baseObjectCache.get(itemId);
    }

    /**
     * Marks flows as deleted by id and skips nulls; a repeated id overwrites the earlier entry.
     * The rows stay until removeDeletedItems runs.
     */
    public void cacheDeletedFlows(List<UserFlow> deletedFlows) {
        if(deletedFlows != null) {
            Iterator iterator = deletedFlows.iterator();

            while(iterator.hasNext()) {
                UserFlow deletedFlow = (UserFlow)iterator.next();
                if(deletedFlow != null) {
                    this.deletedFlows.put(deletedFlow.getId(), deletedFlow);
                }
            }
        }

    }

    public boolean isItemDeleted(UserFlow item) {
        return item != null?this.deletedFlows.containsKey(item.getId()):false;
    }

    /**
     * Positions are visited in descending key order. The caller's array is emptied afterwards.
     */
    public void removeDeletedItems(SparseArray<UserFlow> deleted) {
        if(deleted != null && deleted.size() > 0) {
            int size = deleted.size();

            // Going from the highest position down keeps the lower keys valid: for keys 2 and 5,
            // removing row 5 first leaves row 2 where it was.
            for(int i = size - 1; i >= 0; --i) {
                int pos = deleted.keyAt(i);
                UserFlow item = deleted.get(pos);
                this.removeItem(pos, item);
            }

            deleted.clear();
        }

    }

    /**
     * Clears the deleted mark first; a position of -1 does only that and leaves the lists and
     * cache untouched.
     */
    private void removeItem(int pos, UserFlow item) {
        if(item != null) {
            this.deletedFlows.remove(item.getId());
        }

        if(pos != -1) {
            this.allFlows.remove(item);
            this.displayedFlows.remove(item);
            this.baseObjectCache.remove(item.getId());
            this.notifyItemRemoved(pos);
            // Rebinds every row from pos onward, so holders that moved up get their new positions.
            this.notifyItemRangeChanged(pos, this.getItemCount());
        }

    }

    public int getFilterType() {
        return this.mFilterType;
    }

    /**
     * Only stores the type; the displayed list changes once filter() runs.
     */
    public void setFilterType(int type) {
        this.mFilterType = type;
    }

    public void filter() {
        Filter filter = this.getFilter();
        if(filter != null) {
            // performFiltering ignores the constraint; the filter type alone decides what is kept.
            filter.filter("");
        }

    }

    public Filter getFilter() {
        if(this.mFilter == null) {
            this.mFilter = new Filter() {
                // Works on a copy of allFlows taken under mLock, so the worker thread never
                // iterates the live list. Type 0 keeps every flow, and type 1 keeps only
                // bookmarked ones.
                protected FilterResults performFiltering(CharSequence prefix) {
                    FilterResults results = new FilterResults();
                    ArrayList<UserFlow> copyFlows = new ArrayList<UserFlow>();
                    ArrayList<UserFlow> values;
                    synchronized(TrackingListAdapter.this.mLock) {
                        values = new ArrayList<UserFlow>(TrackingListAdapter.this.allFlows);
                    }

                    if(TrackingListAdapter.this.mFilterType == 0) {
                        copyFlows.addAll(values);
                    } else if(TrackingListAdapter.this.mFilterType == 1) {
                        for(UserFlow item : values) {
                            if(item.isBookmarked()) {
                                copyFlows.add(item);
                            }
                        }
                    }

                    results.values = copyFlows;
                    results.count = copyFlows.size();
                    return results;
                }

                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The new list, even an empty one, replaces displayedFlows, and sort() sorts
                    // it and refreshes every row.
                    if(results != null && results.values != null) {
                        TrackingListAdapter.this.displayedFlows = (List) results.values;
                        TrackingListAdapter.this.sort();
                    }

                }
            };
        }

        return this.mFilter;
    }

    public void onBinderClick(View view, final UserFlow binderFlow) {
        if(this.presenter != null) {
            this.presenter.openBinder(binderFlow);
        }

    }

    /**
     * Builds the footer row from its own layout and passes this adapter and 0 to
     * HighlightsListFooterViewHolder.
     */
    protected BaseViewHolder onCreateFooterViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_highlights_footer, parent, false);
        return new HighlightsListFooterViewHolder(view, this, 0);
    }
}
