package com.belrazo.binder.ui.search;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * View of the favorites screen: what its presenter asks of it.
 */
public interface FavoritesView extends MvpView {

    void close();

    void openBinder(BinderFeed feed);

    void setListItems(List<BinderFeed> itemList);
}
