/*
 * Fans feed create, update and delete events from one binder's feeds interactor out to every
 * listener registered on the owning SubscriptionManager, which it reaches through the
 * BinderLoadCallback that created it. It keeps no state of its own: the listener set is read on
 * each event, so listeners added or removed later take effect on the next event.
 */
package com.belrazo.core;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;

import java.util.List;

class FeedEventForwarder extends BinderFeedsInteractor.BinderFeedCallbackAdapter {
    final BinderLoadCallback loadCallback;

    FeedEventForwarder(BinderLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onBinderFeedsCreated(List<BinderFeed> feeds) {
        for (SubscriptionManager.OnSubscriptionListener l : loadCallback.manager.subscriptionListeners) {
            l.onSubscriptionFeedsCreated(feeds);
        }
    }

    @Override
    public void onBinderFeedsUpdated(List<BinderFeed> feeds) {
        for (SubscriptionManager.OnSubscriptionListener l : loadCallback.manager.subscriptionListeners) {
            l.onSubscriptionFeedsUpdated(feeds);
        }
    }

    @Override
    public void onBinderFeedsDeleted(List<BinderFeed> feeds) {
        for (SubscriptionManager.OnSubscriptionListener l : loadCallback.manager.subscriptionListeners) {
            l.onSubscriptionFeedsDeleted(feeds);
        }
    }
}
