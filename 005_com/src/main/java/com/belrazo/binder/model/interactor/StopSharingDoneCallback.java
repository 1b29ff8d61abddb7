/*
 * Last link of the chain: it passes the stopPageSharing outcome to the callback reached through
 * StopSharingCallback and PageDeleteCallback. Success completes with null, an error passes on its
 * code and message, and a null callback gets nothing.
 */
package com.belrazo.binder.model.interactor;

class StopSharingDoneCallback implements Interactor.Callback<Void> {
    final StopSharingCallback stopSharingCallback;

    StopSharingDoneCallback(StopSharingCallback stopSharingCallback) {
        this.stopSharingCallback = stopSharingCallback;
    }

    @Override
    public void onCompleted(Void data) {
        Interactor.Callback callback = this.stopSharingCallback.pageDeleteCallback.callback;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Interactor.Callback callback = this.stopSharingCallback.pageDeleteCallback.callback;
        if (callback != null) {
            callback.onError(errorCode, errorMessage);
        }
    }
}
