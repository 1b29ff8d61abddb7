/*
 * Declares the favorites contract: init takes a parent entity and a listener for favorite feeds
 * that are created, updated or deleted. The other methods fetch, subscribe to, count or unfavorite
 * feeds and report through callbacks, and cleanup ends the work.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

public interface FavoritesInteractor extends Interactor {
    <T extends EntityBase> void init(T parent, OnFavoriteFeedCallback callback);
    void subscribe(Callback<List<BinderFeed>> callback);
    void retrieveFavoriteFeeds(Callback<List<BinderFeed>> callback);

    void retrieveFavoritesCount(Callback<Integer> callback);

    void unfavoriteFeed(BinderFeed feed, Callback<Void> callback);

    void cleanup();

    interface OnFavoriteFeedCallback {
        void onFavoriteFeedsCreated(List<BinderFeed> results);
        void onFavoriteFeedsUpdated(List<BinderFeed> results);
        void onFavoriteFeedsDeleted(List<BinderFeed> results);
    }
}
