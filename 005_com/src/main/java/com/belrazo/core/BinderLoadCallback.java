/*
 * Handles the result of loading a subscription binder. On success it builds a feeds interactor for
 * that binder, sends its feed events through FeedEventForwarder, starts the first full retrieval
 * through FeedsRetrieveCallback and caches the interactor in the manager. On failure the error
 * goes straight to the caller's callback.
 */
package com.belrazo.core;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.interactor.BinderFeedsInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.Interactor;

class BinderLoadCallback extends BinderInteractor.BinderCallbackAdapter {
    final SubscriptionManager manager;
    final BinderObject binderObject;
    final Interactor.Callback callback;

    BinderLoadCallback(SubscriptionManager manager, BinderObject binderObject, Interactor.Callback callback) {
        this.manager = manager;
        this.binderObject = binderObject;
        this.callback = callback;
    }

    @Override
    public void onBinderLoadSuccess(boolean ret) {
        final BinderFeedsInteractorImpl babyInteractor = new BinderFeedsInteractorImpl();
        babyInteractor.init(binderObject, new FeedEventForwarder(this));
        babyInteractor.subscribeAllFeeds(null);
        babyInteractor.retrieveFeeds(0L, Integer.MAX_VALUE, null, new FeedsRetrieveCallback(this));
        // The key is the same binder id that fetchFeeds looks up, so later fetches for this binder
        // reuse this interactor instead of loading the binder again.
        manager.feedsInteractors.put(binderObject.getObjectId(), babyInteractor);
    }

    @Override
    public void onBinderLoadFailed(int errCode, String errMessage) {
        if (callback != null) {
            callback.onError(errCode, errMessage);
        }
    }
}
