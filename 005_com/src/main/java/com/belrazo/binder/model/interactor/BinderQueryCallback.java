/*
 * Handles the result of the binder query started after a channel is created. On success it applies
 * default notification settings through the binders interactor held by the listener that created
 * it, but only when CoreSdkUtils allows it for that binder. On failure it only logs.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.util.CoreSdkUtils;
import com.belrazo.util.Log;

/**
 * the callback for querying binder
 */
class BinderQueryCallback implements Interactor.Callback<UserBinder> {

    final CreateChannelResponseListener listener;

    BinderQueryCallback(CreateChannelResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCompleted(UserBinder data) {
        Log.d("UserRelationInteractorImpl", "queryBinder: success==" + data);
        if (CoreSdkUtils.canApplyDefaultNotificationSettings(data)) {
            listener.userBindersInteractor.applyDefaultNotificationSettings(data, new NotificationSettingsCallback(this));
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e("UserRelationInteractorImpl", "queryBinder: errorCode={}, message={}", errorCode, errorMsg);
    }
}
