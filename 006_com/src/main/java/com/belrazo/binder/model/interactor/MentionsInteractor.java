/*
 * Contract for mention feeds on an entity: init binds any EntityBase subtype and a listener for
 * created, updated and deleted feeds, subscribe and retrieveMentionFeeds return feed lists,
 * retrieveMentionsCount returns a count, and cleanup closes it.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

public interface MentionsInteractor extends Interactor {

    public interface OnMentionFeedCallback {
        void onMentionFeedsCreated(List<BinderFeed> feeds);

        void onMentionFeedsUpdated(List<BinderFeed> feeds);

        void onMentionFeedsDeleted(List<BinderFeed> feeds);
    }

    public <T extends EntityBase> void init(T entity, OnMentionFeedCallback callback);

    public void subscribe(final Callback<List<BinderFeed>> cb);

    public void retrieveMentionFeeds(final Callback<List<BinderFeed>> cb);

    public void retrieveMentionsCount(final Callback<Integer> cb);

    public void cleanup();
}
