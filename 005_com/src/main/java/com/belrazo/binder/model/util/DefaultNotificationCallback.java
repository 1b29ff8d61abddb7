/*
 * Bridges the result of applying default notification settings back into the sync flow: success
 * and failure are both logged and then both run the owning query callback's runnable, so the sync
 * request is still sent.
 */
package com.belrazo.binder.model.util;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.util.Log;

class DefaultNotificationCallback implements Interactor.Callback<Void> {

    final QueryBinderCallback queryCallback;

    DefaultNotificationCallback(QueryBinderCallback queryCallback) {
        this.queryCallback = queryCallback;

    }

    @Override
    public void onCompleted(Void aVoid) {
        Log.d("LocalBoardUtils", "applyDefaultNotificationSettings: success");
        queryCallback.runnable.run();
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e("LocalBoardUtils", "applyDefaultNotificationSettings: errorCode={}, message={}", errorCode, errorMsg);
        queryCallback.runnable.run();
    }
}
