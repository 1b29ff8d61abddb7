/*
 * Ends the accept flow once the default notification level request returns. Success and failure
 * both call onCompleted(null) on the caller's callback, which is held by the AcceptBinderListener.
 * A failed notification update is therefore only logged, and the accepted binder is never reported
 * as an error.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.util.Log;

/**
 提醒回调类
 */

class DefaultNotificationCallback implements Interactor.Callback<Void> {
    private static final String TAG = "UserBindersInteractorImpl";

    final AcceptBinderListener acceptListener;

    DefaultNotificationCallback(AcceptBinderListener acceptBinderListener) {
        this.acceptListener = acceptBinderListener;
    }

    @Override
    public void onCompleted(Void v) {
        Log.d(TAG, "applyDefaultNotificationSettings: success");
        if (null != acceptListener.callback) {
            acceptListener.callback.onCompleted(null);
        }
    }

    @Override
    public void onError(int errorCode, String errorDescription) {
        Log.e(TAG, "applyDefaultNotificationSettings: " +
                "errorCode={}, message={}", errorCode, errorDescription);
        if (null != acceptListener.callback) {
            acceptListener.callback.onCompleted(null);
        }
    }
}
