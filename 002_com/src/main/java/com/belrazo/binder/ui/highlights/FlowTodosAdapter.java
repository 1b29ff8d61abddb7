/*
 * Backs a RecyclerView of user flows sorted newest first by last feed update time, with an
 * optional trailing footer row. setData replaces the list, sorts it and refreshes the view. add
 * and addAll insert at the front without sorting or notifying. remove and isExist match by
 * identity or by id. A separate map keyed by id records flows reported as deleted, so the fragment
 * can intercept taps on them; remove forgets a flow's entry and clear empties both.
 */
package com.belrazo.binder.ui.highlights;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserFlow;
import com.belrazo.binder.ui.widget.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import com.belrazo.binder.ui.trackinglist.TrackingListProvider;

public class FlowTodosAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private List<UserFlow> items = new ArrayList<>();
    private FlowTodosViewHolder.OnActionListener actionListener;

    /**
     * Keyed by flow id. Entries are added by cacheDeletedFlows, dropped by remove and emptied by
     * clear.
     */
    private Map<String, UserFlow> deletedFlows = new HashMap<>();

    public TrackingListProvider mDataProvider;

    private boolean footerEnabled = true;

    protected static final int ITEM_VIEW_TYPE_FOOTER = 100;

    /**
     * Every row that is not the footer gets this view type.
     */
    protected static final int VIEW_TYPE_HEADER_VIEW = 101;

    public FlowTodosAdapter(TrackingListProvider provider) {
        mDataProvider = provider;
    }

    public TrackingListProvider getDataProvider() {
        return mDataProvider;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_VIEW_TYPE_FOOTER) {
            return onCreateFooterViewHolder(parent);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_list_item_flow_todos, parent, false);
        FlowTodosViewHolder viewHolder = new FlowTodosViewHolder(view, this);
        // Holders take the listener at creation, so it must be set before the list is first laid
        // out.
        viewHolder.setOnItemClickListener(actionListener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if (getItemViewType(position) == ITEM_VIEW_TYPE_FOOTER) {
            ((HighlightsListFooterViewHolder) holder).onBindViewHolder(position);
            return;
        }

        holder.onBindViewHolder(position);
    }

    @Override
    public int getItemCount() {
        // An empty list shows no footer. Example: 3 flows with the footer on gives 4 rows, and
        // position 3 is the footer.
        int count = items.size();
        if (count == 0) {
            return 0;
        }

        return footerEnabled ? count + 1 : count;
    }

    @Override
    public int getItemViewType(int position) {
        if (footerEnabled && (position == getItemCount() - 1)) {
            return ITEM_VIEW_TYPE_FOOTER;
        }

        return VIEW_TYPE_HEADER_VIEW;
    }

    public void setData(List<UserFlow> items) {
        // The caller's list is kept, not copied, and sort() reorders it in place.
        this.items = items;
        sort();
    }

    public void clear() {
        items.clear();
        deletedFlows.clear();
        super.notifyDataSetChanged();
    }

    public UserFlow getItem(int position) {
        // Returns null for the footer position, so callers must handle null.
        if (footerEnabled && (position == getItemCount() - 1)) {
            return null;
        }

        return this.items.get(position);
    }

    public void setOnItemClickListener(FlowTodosViewHolder.OnActionListener itemClickListener) {
        this.actionListener = itemClickListener;
    }

    public void remove(UserFlow item) {
        // Removing a flow also drops its deleted mark.
        if(item != null && deletedFlows != null) {
            deletedFlows.remove(item.getId());
        }
        if (items == null) {
            items = new ArrayList<>();
        }

        if (!items.isEmpty() && item != null) {
            Iterator it = items.iterator();
            while (it.hasNext()) {
                UserFlow temp = (UserFlow) it.next();
                // Only the first flow with the same reference or id is removed, and the view is
                // not notified.
                if (temp == item || temp.getId().equals(item.getId())) {
                    it.remove();
                    return;
                }
            }
        }
    }

    public void addAll(List<UserFlow> toBeAdded) {
        if (items == null) {
            items = new ArrayList<>();
        }

        if (toBeAdded != null) {
            for (UserFlow flow : toBeAdded) {
                // Each flow goes to index 0, so adding [A, B] leaves B before A at the front.
                // Nothing is sorted or notified.
                items.add(0, flow);
            }
        }
    }

    public void add(UserFlow item) {
        if (items == null) {
            items = new ArrayList<>();
        }

        if (item != null) {
            items.add(0, item);
        }
    }

    public boolean isExist(UserFlow item) {
        if (items == null) {
            items = new ArrayList<>();
        }

        if (!items.isEmpty() && item != null) {
            Iterator it = items.iterator();
            while (it.hasNext()) {
                UserFlow temp = (UserFlow) it.next();
                if (temp == item || temp.getId().equals(item.getId())) {
                    return true;
                }
            }
        }

        return false;
    }

    public void sort() {
        Collections.sort(items, timestampComparator);
        super.notifyDataSetChanged();
    }

    /**
     * Raw comparator that casts both arguments to UserFlow. Equal times keep their order because
     * Collections.sort is stable.
     */
    private Comparator timestampComparator = new Comparator() {
        // Descending order: t1=5 and t2=9 returns 1, so the newer flow2 comes first.
        public int compareByTimestamp(UserFlow flow1, UserFlow flow2) {
            long t1 = flow1.getLastFeedUpdatedTime();
            long t2 = flow2.getLastFeedUpdatedTime();

            if (t1 < t2) {
                return 1;
            } else if (t1 > t2) {
                return -1;
            }

            return 0;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByTimestamp((UserFlow) o1, (UserFlow) o2);
        }
    };

    /**
     * Null flows are skipped; a second flow with the same id replaces the first.
     */
    public void cacheDeletedFlows(List<UserFlow> flows) {
        if(flows != null) {
            for(UserFlow flow : flows) {
                if(flow != null) {
                    deletedFlows.put(flow.getId(), flow);
                }
            }
        }
    }

    public boolean isItemDeleted(UserFlow item) {
        if(item != null) {
            return deletedFlows.containsKey(item.getId());
        }
        return false;
    }

    protected BaseViewHolder onCreateFooterViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_highlights_footer, parent, false);
        return new HighlightsListFooterViewHolder(view, null, 2);
    }

}
