/*
 * Keeps the children of this LinearLayout in step with a RecyclerView.Adapter, building one child
 * view per adapter item through the adapter's onCreateViewHolder and onBindViewHolder, with no
 * recycling or scrolling. The public setAdapter lazily creates an inner binder whose container is
 * this layout itself. The binder registers a data observer that turns each change notification
 * into inserting, removing or rebinding children at the same indexes. Each child carries tags
 * holding its ViewHolder and view type, which later refreshes read to decide whether to rebind or
 * recreate that child.
 */
package com.belrazo.binder.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belrazo.binder.R;

/**
 * For binding Adapter with the list item View and ViewHolder.
 * Each adapter item is added as a child view of this layout.
 *
 * The Structure:
 *
 * MXAdapterLinearLayout
 * └───LinearLayout
 *        ├─── ItemView1
 *        ├─── ItemView2
 *        ├─── ItemView3
 *        ┆
 *        ┆
 *
 */
public class MXAdapterLinearLayout extends LinearLayout {
    public MXAdapterLinearLayout(Context context) {
        super(context);
    }

    public MXAdapterLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(11)
    public MXAdapterLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public MXAdapterLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Child index i always stands for adapter position i, so every observer callback can use
     * adapter positions directly as child indexes.
     */
    private class AdapterBinder {
        private ViewGroup container;
        private RecyclerView.Adapter adapter;
        /**
         * The observer is a single instance held for the binder's lifetime, so the same object can
         * be unregistered from an old adapter and registered on a new one.
         */
        private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                refreshViews();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                rebindItems(positionStart, itemCount, null);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                super.onItemRangeChanged(positionStart, itemCount, payload);
                rebindItems(positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                insertItems(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                removeItems(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // A move keeps the item count, so refreshViews only rebinds in place, except at
                // indexes where the moved item's view type differs from the existing child's,
                // which are recreated.
                super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                //simply rebind all items
                refreshViews();
            }
        };

        public AdapterBinder(ViewGroup container) {
            this.container = container;
        }

        public void setAdapter(@Nullable RecyclerView.Adapter adapter) {
            // Unregistering first also covers setting the same adapter again, since registering an
            // already registered observer would otherwise throw; any exception from unregistering
            // is swallowed.
            if (this.adapter != null) {
                try {
                    this.adapter.unregisterAdapterDataObserver(dataObserver);
                } catch (Exception e) {
                    //ignore
                }
            }
            // Reusing the same adapter keeps the current children so refreshViews can rebind them.
            // Setting null also clears the children here.
            if (this.adapter != adapter) {
                container.removeAllViews();
            }
            this.adapter = adapter;
            if (this.adapter != null) {
                this.adapter.registerAdapterDataObserver(dataObserver);
            }
            // Existing children whose view-type tag matches are rebound rather than recreated
            // when the same adapter is set again; a different adapter starts from no children.
            refreshViews();
        }

        public RecyclerView.Adapter getAdapter() {
            return adapter;
        }

        @Nullable
        public RecyclerView.ViewHolder getViewHolderAt(int position){
            // getChildAt returns null for an index out of range, giving null rather than an
            // exception. A child without the holder tag also yields null.
            View view = container.getChildAt(position);
            if (view == null) {
                return null;
            }
            return (RecyclerView.ViewHolder) view.getTag(R.id.adapter_layout_list_holder);
        }

        private void insertItems(int positionStart, int itemCount) {
            // Each view is inserted at its own index in ascending order. Inserting 2 items at 1
            // into children [A,B] puts the new views at 1 and 2, giving [A,X,Y,B].
            int length = positionStart + itemCount;
            for (int i = positionStart; i < length; i++) {
                addItemAt(i);
            }
        }

        private void addItemAt(int position) {
            // Reads the view type after the adapter has already changed, so position must be valid
            // in the adapter's new data.
            addViewAt(adapter.getItemViewType(position), position);
        }

        /**
         * Creates, tags and inserts one item view at the given child index, then binds it. The
         * holder and view-type tags are what refreshViews and getViewHolderAt later read back.
         */
        private void addViewAt(int viewType, int position) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(container, viewType);
            holder.itemView.setTag(R.id.adapter_layout_list_holder, holder);
            holder.itemView.setTag(R.id.adapter_layout_list_view_type, Integer.valueOf(viewType));
            holder.itemView.setTag(R.id.adapter_layout_list_position, Integer.valueOf(position));
            container.addView(holder.itemView, position);
            adapter.onBindViewHolder(holder, position);
        }

        private void rebindItems(int positionStart, int itemCount, @Nullable Object payload) {
            // Assumes every child in the range was created by addViewAt; a child lacking the
            // holder tag would pass a null holder to onBindViewHolder.
            int length = positionStart + itemCount;
            for (int i = positionStart; i < length; i++) {
                RecyclerView.ViewHolder holder = getViewHolderAt(i);
                adapter.onBindViewHolder(holder, i);
            }
        }

        private void removeItems(int positionStart, int itemCount) {
            // The children for later items shift down by itemCount, which keeps child index equal
            // to adapter position after the adapter removed the same range.
            container.removeViews(positionStart, itemCount);
        }

        private void refreshViews() {
            // there is no Adapter set any more.
            // clear all the views
            if (adapter == null) {
                container.removeAllViews();
                return;
            }

            // bind data items with the views
            int i = 0;
            // getItemCount is re-read on every pass; after the loop, i equals the item count and
            // marks where the surplus children start.
            for ( ; i < adapter.getItemCount() ; i++) {
                int viewType =   adapter.getItemViewType(i);
                //if have view already
                if (i < container.getChildCount()) {
                    //exam view type
                    View itemView = container.getChildAt(i);
                    Integer oldViewType = (Integer)itemView.getTag(R.id.adapter_layout_list_view_type);
                    RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder)(itemView.getTag(R.id.adapter_layout_list_holder));
                    //view type changed or no holder: replace the view
                    if (oldViewType == null || oldViewType.intValue() != viewType  || holder == null) {
                        // The new view is inserted at i first, pushing the stale one to i+1, and
                        // removing it by reference afterwards restores the index order. For
                        // example, [A,B] with a new type at 0 becomes [N,A,B] and then [N,B].
                        addViewAt(viewType, i);
                        container.removeView(itemView);
                        continue;
                    }
                    //bind the data item
                    adapter.onBindViewHolder(holder, i);
                } else {
                    addViewAt(viewType, i);
                }
            }

            //remove useless views
            if (i < container.getChildCount()) {
                // Drops the trailing children left over when the adapter now holds fewer items.
                // With 5 children and 3 items, this removes 2 views starting at index 3.
                container.removeViews(i, container.getChildCount()-i);
            }
        }
    }

    /**
     * Stays null until the first setAdapter call, which is why the getters below fall back to
     * null.
     */
    private AdapterBinder binder;

    //binds the data items with the item Views
    public void setAdapter(RecyclerView.Adapter adapter) {
        // The binder receives this layout as its container, so item views become direct children
        // of this layout.
        if (binder == null) {
            binder = new AdapterBinder(this);
        }
        binder.setAdapter(adapter);
    }

    public RecyclerView.Adapter getAdapter() {
        if (binder != null) {
            return binder.getAdapter();
        }
        return null;
    }

    @Nullable
    public RecyclerView.ViewHolder getViewHolderAt(int position){
        if (binder != null) {
            return  binder.getViewHolderAt(position);
        }
        return null;
    }
}
