/*
 * Grid adapter for BinderPage items that adds multi-selection on top of a_2. Every holder it
 * creates shares the adapter's single MultiSelector and click listener, so taps on tiles change
 * the same selection state that setSelectable, getSelectedCount, deselectAll and
 * removeSelectedPages read. Tile heights are fixed values scaled by screen density, and tablets
 * get taller tiles.
 */
package com.belrazo.binder.ui.rearrange;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.BinderPage;
import com.bignerdranch.android.multiselector.MultiSelector;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.common.framework.R;
import com.wonshinhyo.dragrecyclerview.a_2;

import java.util.ArrayList;
import java.util.List;

// an adapter for displaying pages and allowing the user to select and rearrange them
@SuppressWarnings("unchecked")
class DragPagesAdapter extends a_2<BinderPage> {
    /**
     * Created once in the constructor and handed to every view holder. Selection is kept by
     * adapter position.
     */
    private MultiSelector multiSelector;
    private final DragPagesAdapter.OnItemClickListener itemClickListener;

    // define interface for item click listener
    public interface OnItemClickListener {
        /**
         * Defines the behavior of an item click listener.
         * 
         * @param itemView
         *            The item view that is tapped.
         * @param position
         *            The adapter position of the item view.
         * @param itemId
         *            The stable ID of the item view.
         */
        void onPageClick(View itemView, int position, long itemId);

        void onPageSelected(View itemView, int position, long itemId, boolean is_selected);
    }

    public DragPagesAdapter(Context context, final OnItemClickListener listener,
            List<BinderPage> items) {
        super(context, items);
        multiSelector = new MultiSelector();
        itemClickListener = listener;
    }

    /**
     * Example: a tablet at density 2.0 gives 240 * 2.0 = 480 px, and a phone at density 1.5 gives
     * 200 * 1.5 = 300 px. The cast drops any fraction. Width always matches the parent.
     */
    private void applyItemHeight(Context context, View itemView) {
        int heightPx;
        if (AndroidUtils.isTablet(context)) {
            heightPx = (int) (240 * UIDevice.getDensity(context));
        } else {
            heightPx = (int) (200 * UIDevice.getDensity(context));
        }
        itemView.setLayoutParams(new GridLayoutManager.LayoutParams(
                GridLayoutManager.LayoutParams.MATCH_PARENT, heightPx));
    }

    /**
     * Acts only when the mode really changes. Leaving selection mode clears every selection first,
     * so the next time selection starts it is empty. The full rebind then redraws each tile's
     * border.
     */
    public void setSelectable(boolean selectable) {
        if (multiSelector != null && multiSelector.isSelectable() != selectable) {
            if (!selectable) {
                multiSelector.clearSelections();
            }
            multiSelector.setSelectable(selectable);
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
            int viewType) {
        // create a new view
        View page_view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.mx_item_rearrange_pages, parent, false);
        // set the view's height
        applyItemHeight(parent.getContext(), page_view);

        // create ViewHolder

        PageViewHolder viewHolder = new PageViewHolder(page_view,
                multiSelector, itemClickListener, null);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Rebinding reads the selection state for this position again, which is how a refresh from
        // setSelectable reaches each tile.
        PageViewHolder viewHolder = (PageViewHolder) holder;
        if (d != null) {
            viewHolder.bind(d.get(position), position);
        }
    }

    /**
     * Pages are first gathered into a separate list because removing by index inside the loop
     * would shift the later positions. removeAll drops every element equal to a gathered page. The
     * full refresh runs even when nothing was selected.
     */
    public void removeSelectedPages() {
        if (multiSelector != null && d != null) {
            List<Integer> selectedPositions = multiSelector.getSelectedPositions();
            if (selectedPositions != null) {
                List<BinderPage> pageList = new ArrayList<BinderPage>();
                for (int position : selectedPositions) {
                    multiSelector.setSelected(position, getItemId(position), false);
                    pageList.add(d.get(position));
                }
                d.removeAll(pageList);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns 0 when there is no selector or it reports no positions.
     */
    public int getSelectedCount() {
        if (multiSelector != null) {
            List<Integer> selectedPositions = multiSelector.getSelectedPositions();
            if (selectedPositions != null) {
                return selectedPositions.size();
            }
        }
        return 0;
    }
    
    
    /**
     * Unselects each selected position without notifying the adapter, so tiles already on screen
     * show their old border until they are bound again.
     */
    public void deselectAll() {
        if (multiSelector != null) {
            List<Integer> selectedPositions = multiSelector.getSelectedPositions();
            if (selectedPositions != null) {
                for (int position : selectedPositions) {
                    multiSelector.setSelected(position, getItemId(position), false);
                }
            }
        }
    }

    
   
}
