/*
 * Declares the callbacks a list host supplies for its item views: binding a header and footer,
 * showing and hiding an overlay, long press, selection and its changes, drag start and end,
 * dismissal, expanding and collapsing, moves, inserts and removals by position, refresh, visible
 * range changes and enabling or disabling views.
 */
package com.belrazo.binder.widget;

import android.view.View;

public interface ItemViewCallback {

    /**
     * Bind header view
     *
     * @param header The header view
     */
    public void bindHeader(View header);

    /**
     * Bind footer view
     *
     * @param footer The footer view
     */
    public void bindFooter(View footer);

    public void showOverlay(View itemView);

    public void hideOverlay(View itemView);

    public void onViewLongPressed(View itemView);

    public void removeItemAt(int position);

    public void insertItemAt(int position);

    public void onCloseClicked(View button);

    public void onListRefresh();

    public void onRangeChanged(int start, int end);

    public void onViewSelected(View itemView);

    public void onViewDeselected(View itemView);

    public void scrollToPosition(int fromIndex);

    public void onViewDragStart(View viewHolderItemView);

    public void onViewDragEnd(View viewHolderItemView);

    public void onViewDismissed(View viewHolderItemView);

    public void onViewExpanded(View viewHolderItemView);

    public void onViewCollapsed(View viewHolderItemView);

    public void onViewShown(View viewHolderItemView);

    public void onViewMoved(View itemView);

    public void clearSelection();

    public void onSelectionChanged();

    public void setViewEnabled(View itemView, boolean enable);

    /**
     * hasSelection is the only query in this interface; every other member is a void notification
     * or command.
     */
    public boolean hasSelection();
}
