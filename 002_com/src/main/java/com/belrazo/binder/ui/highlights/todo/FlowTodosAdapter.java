package com.belrazo.binder.ui.highlights.todo;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.ui.highlights.HighlightsListFooterViewHolder;
import com.belrazo.binder.ui.trackinglist.TrackingListProvider;
import com.belrazo.binder.ui.highlights.TrackingListProviderImpl;
import com.belrazo.binder.ui.widget.BaseViewHolder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FlowTodosAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private final TrackingListProviderImpl dataProvider;
    private List<AbsTodo> items = new ArrayList<>();
    private FlowTodosViewHolder.OnActionListener onItemClickListener;
    /**
     * Starts true and nothing in this class changes it, so a non-empty list always gets exactly
     * one extra footer row.
     */
    private boolean footerVisible = true;

    protected static final int ITEM_VIEW_TYPE_FOOTER = 100;
    protected static final int VIEW_TYPE_HEADER_VIEW = 101;

    private Comparator<AbsTodo> comparator = new Comparator<AbsTodo>() {
        public int compareTodos(AbsTodo lhs, AbsTodo rhs) {
            return compareByCreatedTime(lhs, rhs);
        }

        @Override
        public int compare(AbsTodo lhs, AbsTodo rhs) {
            return compareTodos(lhs, rhs);
        }
    };

    public FlowTodosAdapter() {
        dataProvider = new TrackingListProviderImpl();
    }

    public TrackingListProvider getDataProvider() {
        return dataProvider;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listener is copied into each holder only when it is created, so
        // setOnItemClickListener must run before the RecyclerView creates rows or those rows keep
        // the old listener.
        if (viewType == ITEM_VIEW_TYPE_FOOTER) {
            return onCreateFooterViewHolder(parent);
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mx_list_item_flow_todos, parent, false);

        FlowTodosViewHolder viewHolder = new FlowTodosViewHolder(view, this);
        viewHolder.setOnItemClickListener(onItemClickListener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if (getItemViewType(position) == ITEM_VIEW_TYPE_FOOTER) {
            ((HighlightsListFooterViewHolder) holder).onBindViewHolder(position);
        } else {
            holder.onBindViewHolder(position);
        }
    }

    @Override
    public int getItemCount() {
        int count = items.size();
        if (count == 0)
            return 0;
        return footerVisible ? count + 1 : count;
    }

    @Override
    public int getItemViewType(int position) {
        if (footerVisible && position == getItemCount() - 1) {
            return ITEM_VIEW_TYPE_FOOTER;
        }
        return VIEW_TYPE_HEADER_VIEW;
    }

    public void setData(List<AbsTodo> data) {
        // Keeps the caller's list object itself, so later add, addAll and clear calls change that
        // same list.
        items = data;
        sort();
    }

    public void clear() {
        items.clear();
        if (dataProvider != null) {
            dataProvider.invalidateCache();
        }
        super.notifyDataSetChanged();
    }

    public AbsTodo getItem(int position) {
        if (footerVisible && position == getItemCount() - 1) {
            return null;
        }
        return items.get(position);
    }

    public void setOnItemClickListener(FlowTodosViewHolder.OnActionListener listener) {
        this.onItemClickListener = listener;
    }

    public void addAll(List<AbsTodo> todos) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        if (todos != null) {
            for (AbsTodo i : todos) {
                this.items.add(0, i);
            }
        }
    }

    public void add(AbsTodo item) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        if (item != null) {
            this.items.add(0, item);
        }
    }

    public boolean isExist(AbsTodo item) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }

        if (items != null && items.isEmpty() == false && item != null) {
            for (AbsTodo j : items) {
                if (j == item || j.getId().equals(item.getId())) {
                    return true;
                }
            }
        }

        return false;
    }

    public void sort() {
        // Only asks the RecyclerView to redraw; the items stay in their stored order.
        super.notifyDataSetChanged();
    }

    protected BaseViewHolder onCreateFooterViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_highlights_footer, parent, false);
        return new HighlightsListFooterViewHolder(view, null, 2);
    }

    private int compareByCreatedTime(AbsTodo lhs, AbsTodo rhs) {
        // Compares by sign rather than subtracting, so very large time gaps cannot overflow an
        // int; 5 against 9 gives -1.
        long ltime = lhs.getCreatedTime(), rtime = rhs.getCreatedTime();
        if (ltime == rtime) {
            return 0;
        } else {
            return ltime > rtime ? 1 : -1;
        }
    }
}
