/*
 * Finishes the first feed retrieval after a binder loads. The manager narrows the feeds to
 * quick-link cards before they reach the caller's callback, errors pass through unchanged, and
 * with no caller callback both results are dropped.
 */
package com.belrazo.core;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.interactor.Interactor;

import java.util.Collection;

class FeedsRetrieveCallback implements Interactor.Callback<Collection<BinderFeed>> {
    final BinderLoadCallback loadCallback;

    FeedsRetrieveCallback(BinderLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onCompleted(Collection<BinderFeed> feeds) {
        if (loadCallback.callback != null) {
            loadCallback.callback.onCompleted(loadCallback.manager.filterQuickLinkFeeds(feeds));
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        if (loadCallback.callback != null) {
            loadCallback.callback.onError(errorCode, message);
        }
    }
}
