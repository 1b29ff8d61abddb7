/*
 * Declares what the presenter asks of its screen: set the page list and current page, and add,
 * update, remove or refresh items.
 */
package com.belrazo.binder.ui.pager;

import com.belrazo.binder.entity.Entity;

import java.util.List;

public interface PagerView {

    void setPages(List<Entity> pageEntities);

    public void setCurrentPage(Entity page);

    <T> void removeItems();

    <T> void addItems();

    <T> void updateItems(List<T> files);

    void refresh();

    interface CompletionListener {
        void onCompleted();
    }
}
