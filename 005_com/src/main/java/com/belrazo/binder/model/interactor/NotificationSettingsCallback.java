/*
 * Ends the chain begun by CreateChannelResponseListener: it receives the outcome of applying
 * default notification settings to the queried binder and only logs success, or the error code and
 * message.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.util.Log;

class NotificationSettingsCallback implements Interactor.Callback<Void> {

    final BinderQueryCallback queryCallback;

    NotificationSettingsCallback(BinderQueryCallback queryCallback) {
        this.queryCallback = queryCallback;
    }

    @Override
    public void onCompleted(Void data) {
        Log.d("UserRelationInteractorImpl", "applyDefaultNotificationSettings: success");
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e("UserRelationInteractorImpl", "applyDefaultNotificationSettings: errorCode={}, message={}",
                errorCode, errorMsg);
    }
}
