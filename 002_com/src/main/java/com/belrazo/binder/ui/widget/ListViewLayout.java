/*
 * Vertical LinearLayout that adds one child view per adapter row at once, with no recycling,
 * through a UITableViewAdapterInternal wrapper. setAdapter builds every cell straight away. After
 * that, adapter notifications reach reloadData through the observer. reloadData either rebuilds
 * all children, when notifyDataSetInvalidated has set needsRebuild, or rebinds the existing
 * children in place. Each cell's click carries the position fixed at build time, which the adapter
 * turns into an IndexPath.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.belrazo.binder.ui.widget.uitableview.adapter.UITableViewAdapter;
import com.belrazo.binder.ui.widget.uitableview.adapter.UITableViewAdapterInternal;
import com.belrazo.binder.ui.widget.uitableview.listener.OnCellClickListener;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.ui.widget.uitableview.view.UITableItemView;

public class ListViewLayout extends LinearLayout {

    private UITableViewAdapterInternal adapter;

    /**
     * Set only by notifyDataSetInvalidated and cleared once reloadData has rebuilt the cells.
     */
    private boolean                    needsRebuild;

    private OnCellClickListener cellClickListener;

    /**
     * Both callbacks go to reloadData; needsRebuild decides whether the cells are rebuilt or
     * rebound.
     */
    private DataSetObserver            dataSetObserver = new DataSetObserver() {

                                                           @Override
                                                           public void onChanged() {
                                                               reloadData();
                                                           }

                                                           @Override
                                                           public void onInvalidated() {
                                                               reloadData();
                                                           }
                                                       };




    public ListViewLayout(Context context) {
        super(context);
        setVertical();
    }

    public ListViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVertical();
    }

    private void setVertical() {
        super.setOrientation(LinearLayout.VERTICAL);
    }

    public void reloadData() {
        // With no adapter, the layout is simply emptied.
        if (adapter == null) {
            super.removeAllViews();
            return;
        }

        if (needsRebuild) {
            addCells();
            needsRebuild = false;
        } else {
            // In-place rebind: child i is bound again to position i, and the returned view is
            // discarded, so the adapter must update the view it is given. The number of children
            // stays the same; only a rebuild changes it. Children that are not UITableItemView are
            // skipped.
            final int count = super.getChildCount();
            for (int i = 0; i < count; i++) {
                final View view = super.getChildAt(i);
                if (view instanceof UITableItemView) {
                    adapter.getView(i, view, this);
                }
            }
        }
    }

    private void addCells() {
        super.removeAllViews();
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            // A null convertView makes the adapter create each cell fresh, and each cell gets a
            // click listener fixed to its index.
            final View view = adapter.getView(i, null, this);
            view.setOnClickListener(new CellClickListener(i));
            super.addView(view);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends UITableItemView> void setAdapter(UITableViewAdapter<T> adapter) {
        BaseAdapter oldAdapter = this.adapter;
        if (oldAdapter != null) {
            // The observer is removed from the old adapter first, so that adapter no longer
            // triggers reloads here.
            oldAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = new UITableViewAdapterInternal<>(super.getContext(), adapter);
        ((BaseAdapter) this.adapter).registerDataSetObserver(dataSetObserver);
        // Cells are built directly, without waiting for a change notification from the new
        // adapter.
        addCells();
    }

    public void setOnCellClickListener(OnCellClickListener onCellClickListener) {
        this.cellClickListener = onCellClickListener;
    }

    public void notifyDataSetChanged() {
        if (adapter != null) {
            // Leads to reloadData with needsRebuild usually false, so the existing cells are
            // rebound in place.
            adapter.notifyDataSetChanged();
        }
    }

    public void notifyDataSetInvalidated() {
        if (adapter != null) {
            // The flag must be set before notifying: BaseAdapter calls its observers
            // synchronously, so reloadData reads the flag during this call.
            needsRebuild = true;
            adapter.notifyDataSetInvalidated();
        }
    }

    private class CellClickListener implements View.OnClickListener {

        /**
         * Stays valid after an in-place rebind, because that keeps the same children at the same
         * indices.
         */
        int position;

        public CellClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored until both a listener and an adapter are set.
            if (cellClickListener != null && adapter != null) {
                final IndexPath indexPath = adapter.retrieveIndexPathByPosition(position);
                cellClickListener.onCellClick(v, indexPath);
            }
        }

    }

}
