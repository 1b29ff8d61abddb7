/*
 * Second link of the page-delete chain: once the screen-share page has been deleted, it stops page
 * sharing on the same implementation. A delete error goes to the caller's callback held by
 * PageDeleteCallback, if that callback is non-null.
 */
package com.belrazo.binder.model.interactor;

class StopSharingCallback implements Interactor.Callback<Void> {
    final PageDeleteCallback pageDeleteCallback;

    StopSharingCallback(PageDeleteCallback pageDeleteCallback) {
        this.pageDeleteCallback = pageDeleteCallback;
    }

    @Override
    public void onCompleted(Void data) {
        this.pageDeleteCallback.impl.stopPageSharing(new StopSharingDoneCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Interactor.Callback callback = this.pageDeleteCallback.callback;
        if (callback != null) {
            callback.onError(errorCode, errorMessage);
        }
    }
}
