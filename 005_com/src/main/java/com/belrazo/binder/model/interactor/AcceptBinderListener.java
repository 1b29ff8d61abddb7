/*
 * Handles the response to the ACCEPT_BOARD request sent by UserBindersInteractorImpl.acceptBinder.
 * If the accept succeeds and CoreSdkUtils allows it for this binder, it sends a second request
 * through impl.applyDefaultNotificationSettings, and the caller hears about completion only when
 * that request returns. If not allowed, completion is reported at once. A failed accept goes to
 * onError, and a null callback is skipped.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.util.CoreSdkUtils;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.util.Log;

/**
 * Handles the ACCEPT_BOARD response.
 */

class AcceptBinderListener implements MxBinderSdk.OnResponseListener {
    private static final String TAG = "UserBindersInteractorImpl";

    /**
     * Package-visible so that DefaultNotificationCallback can reach the caller's callback through
     * this listener.
     */
    final Interactor.Callback callback;
    final UserBinder binder;
    final UserBindersInteractorImpl impl;

    AcceptBinderListener(UserBindersInteractorImpl impl, UserBinder binder, Interactor.Callback callback) {
        this.impl = impl;
        this.binder = binder;
        this.callback = callback;
    }

    @Override
    public void onResponse(JsonResponse response, String s) {
        Log.d(TAG, "acceptBinder(), response={}", response);
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            if (CoreSdkUtils.canApplyDefaultNotificationSettings(binder)) {
                impl.applyDefaultNotificationSettings(binder, new DefaultNotificationCallback(this));
            } else {
                if (null != callback) {
                    callback.onCompleted(null);
                }
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }
}
