package com.belrazo.binder.ui.search;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the favorites screen: what FavoritesFragment asks of it.
 */
public interface FavoritesPresenter extends MvpPresenter<FavoritesView, EntityBase> {

    void unfavoriteFeed(BinderFeed feed);

    void jumpToFeed(BinderFeed feed);
}
