package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.HashMap;
import java.util.List;

/**
 * Mention feeds for one entity. Call init with the entity and a change callback first. After
 * subscribe, changes arrive through OnMentionFeedCallback until cleanup releases the subscription.
 * The plain subscribe(callback) and the two-argument form differ only in the longSub flag. Paged
 * retrieval takes a page index and size.
 */
public interface MentionsInteractor extends Interactor {
    /**
     * Change notifications delivered after subscribe. Each method receives only the feeds affected
     * by that change, not the full set.
     */
    public interface OnMentionFeedCallback {

        /**
         * it will be called when mention feeds are updated.
         */
        public void onMentionFeedsUpdated(List<BinderFeed> feeds);

        /**
         * it will be called when new mention feeds are created.
         */
        public void onMentionFeedsCreated(List<BinderFeed> feeds);

        /**
         * it will be called when mention feeds are deleted.
         */
        public void onMentionFeedsDeleted(List<BinderFeed> feeds);
    }

    /**
     * Initialize Mentions Interactor.
     *
     * @param callback             callback for mention feed changes.
     */
    public <T extends EntityBase> void init(T entity, OnMentionFeedCallback callback);

    /**
     * Subscribe Mentions from server. Mentions will be updated to this Interactor and
     * notify callback events.
     *
     * @param callback  subcription result callback for client.
     */
    public void subscribe(Callback<List<BinderFeed>> callback);

    /**
     * Subscribe Mentions from server. Mentions will be updated to this Interactor and
     * notify callback events.
     *
     * @param callback  subcription result callback for client.
     * @param longSub   Indicating whether it is a long subscription.
     */
    public void subscribe(Callback<List<BinderFeed>> callback, boolean longSub);

    /**
     * Refresh mention feeds.
     *
     * @param callback : callback for client.
     */
    public void retrieveMentionFeeds(Callback<List<BinderFeed>> callback);

    /**
     * Retrieve mention feeds.
     *
     * @param callback : callback for client.
     */
    public void retrieveMentionFeedsEfficiently(Callback<List<BinderFeed>> callback);

    /**
     * Clean up resources when it is no longer needed
     */
    public void cleanup();

    /**
     * Remove a specific mention with given id.
     *
     * @param id       id of the mention to be removed.
     * @param callback callback
     */
    public void removeMention(String id, Callback<Void> callback);

    /**
     * Remove all mentions.
     *
     * @param binderId id
     * @param callback callback
     */
    public void removeAllMentions(long binderId, Callback<Void> callback);

    /**
     * Retrieve mention feeds page by page.
     *
     * @param callback  : callback.
     * @param pageIndex : index of the page to load.
     * @param pageSize  : load page size.
     */
    public void retrievePagedMentionFeeds(Callback<HashMap<Long, List<BinderFeed>>> callback, long pageIndex, long pageSize);
}
