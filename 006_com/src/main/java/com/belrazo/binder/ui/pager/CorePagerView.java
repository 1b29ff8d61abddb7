package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

/**
 * View of the pager, driven by its presenter.
 */
public interface CorePagerView {

    /**
     * Show progress bar during the loading process
     */
    void showProgress();

    /**
     * Hide progress bar after the loading process
     */
    void hideProgress();

    /**
     * Set the list data into the view and reload
     */
    void setListItems(List<EntityBase> items);

    /**
     * Jump to a initial selected page
     *
     * @param selectedPage
     */
    void jumpTo(EntityBase selectedPage);

    <T> void notifyItemsDeleted(List<T> items);

    <T> void notifyItemsCreated(List<T> items);

    <T> void notifyItemsUpdated(List<T> items);

    /**
     * Carries no items, so the view has to read the new order itself. The presenter sends it for
     * both file and page reordering.
     */
    void notifyItemsOrderUpdated();

    /**
     * Listener for pager events.
     */
    public interface OnCorePagerListener {

        /**
         * Called when the page at the given position is selected.
         *
         * @param position
         */
        void notifyPageSelected(int position);

        /**
         * Called when the pager becomes empty.
         */
        void notifyPagerEmpty();

    }
}
