/*
 * Interface for listing favorite feeds, watching them change and removing them; init binds to an
 * entity and registers a callback that receives feeds as they are created, updated or deleted,
 * while the other methods answer through their own Callback.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

/**
 * Display and manage all favorite feeds
 */
public interface FavoritesInteractor extends Interactor {

    <T extends EntityBase> void init(T entity, OnFavoriteFeedCallback callback);

    void subscribe(Callback<List<BinderFeed>> callback);

    void retrieveFavoriteFeeds(Callback<List<BinderFeed>> callback);

    void unfavoriteFeed(BinderFeed feed, Callback<Void> callback);

    void removeAllFavorites(Callback<Void> callback);

    void cleanup();

    interface OnFavoriteFeedCallback {
        void onFavoriteFeedsCreated(List<BinderFeed> createdFeeds);

        void onFavoriteFeedsUpdated(List<BinderFeed> updatedFeeds);

        void onFavoriteFeedsDeleted(List<BinderFeed> deletedFeeds);
    }

}
