package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.Collection;
import java.util.List;

/**
 * Operations on the feeds of the binder given to init(). Pushed changes arrive through
 * OnBinderFeedCallback.
 */
public interface BinderFeedsInteractor {
    void init(BinderObject binder, OnBinderFeedCallback callback);

    void retrieveAllFeeds(Interactor.Callback<Collection<BinderFeed>> callback);

    BinderFeed createVoiceMessageFeed(String fileName);

    void sendVoiceMessage(BinderFeed newFeed, String path, long duration, String binderId, Interactor.Callback<Void> callback);

    void sendTextMessage(String text, String binderId, Interactor.Callback<Void> callback);

    void forwardTextMessage(String text, String binderId, Interactor.Callback<Void> callback);

    /**
     * AbsFavoritesInteractor.unfavoriteFeed calls this with favorite=false on a new instance
     * without calling init() first.
     */
    void setFavorite(@NonNull BinderFeed feed, boolean favorite, Interactor.Callback<Void> callback);

    void createTodo(String binderId, String text, Interactor.Callback<BinderTodo> callback);

    void deleteFeed(@NonNull BinderFeed feed, boolean isDeleteForAll, final Interactor.Callback<Void> callback);

    /**
     * Copies the resources in the feed into a binder.
     *
     * @param feed     The feed to copy the resources of.
     * @param binderId The ID of the binder.
     * @param callback The callback method will be called when the operation is completed or on error.
     */
    void copyFeedResource(BinderFeed feed, String binderId, Interactor.Callback<Void> callback);

    /**
     * Copies the resources in the feed into UserBinder.
     *
     * @param feed     The feed to copy the resources of.
     * @param binder   The UserBinder to copy the resources to.
     * @param callback The callback method will be called when the operation is completed or on error.
     */
    void copyFeedResource(BinderFeed feed, UserBinder binder, Interactor.Callback<Void> callback);


    /**
     * Copies the resources in the feed into a folder of the UserBinder.
     *
     * @param feed         The feed to copy the resources of.
     * @param binder       The UserBinder to copy the resources to.
     * @param binderFolder The binder folder to copy the resources to.
     * @param callback     The callback method will be called when the operation is completed or on error.
     */
    void copyFeedResource(BinderFeed feed, UserBinder binder, BinderFolder binderFolder, Interactor.Callback<Void> callback);

    void cleanup();

    /**
     * Each list holds BinderFeed objects, not ids, despite the parameter name.
     */
    interface OnBinderFeedCallback {
        void onBinderFeedsCreated(List<BinderFeed> feedIds);

        void onBinderFeedsUpdated(List<BinderFeed> feedIds);

        void onBinderFeedsDeleted(List<BinderFeed> feedIds);
    }
}
