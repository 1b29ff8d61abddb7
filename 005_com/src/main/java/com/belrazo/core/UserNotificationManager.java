/*
 * Exposes the user's notifications. Listeners attach to a UserNotificationCache built from the
 * same sdk, and the last-accessed time is read from the Me entity. Updates and dismissals are sent
 * as JSON requests through the sdk, each with a fresh random request id and the user's id as
 * object id, and replies arrive asynchronously in the response lambda.
 */
package com.belrazo.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.UserNotification;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.util.Log;

import java.util.Collections;
import java.util.UUID;

public final class UserNotificationManager {
    private static final String LOG_TAG = "UserNotificationManager";
    private final MxBinderSdk sdk;
    /**
     * Every subscribe and unsubscribe call goes to this cache, and release tears it down.
     */
    private final UserNotificationCache dispatcher;

    private final Me me;

    UserNotificationManager(@NonNull MxBinderSdk sdk, @NonNull Me me) {
        this.sdk = sdk;
        this.me = me;
        this.dispatcher = new UserNotificationCache(sdk);
    }

    public void subscribe(@NonNull MXObjectsListener2<UserNotification> listener) {
        dispatcher.addListener(listener);
    }

    public void unsubscribe(@NonNull MXObjectsListener2<UserNotification> listener) {
        dispatcher.removeListener(listener);
    }

    /**
     * Reads the value held on Me; no request is sent.
     */
    public long getAccessedTime() {
        return me.getUserNotificationAccessedTime();
    }

    /**
     * Stamps the request with the device clock. The response is only logged, so a failed update is
     * not reported to the caller.
     */
    public void updateAccessedTime() {
        final JsonRequest meUpdate = new JsonRequest("UPDATE_ME");
        meUpdate.setRequestId(UUID.randomUUID().toString());
        meUpdate.setObjectId(sdk.getUserId());
        meUpdate.addDataItem("notification_accessed_time", System.currentTimeMillis());
        Log.d(LOG_TAG, "updateActionAccessTime: req={}", meUpdate);
        sdk.sendRequest(meUpdate, (response, channel) -> Log.d(LOG_TAG, "updateAccessedTime: response={}", response));
    }

    /**
     * Sends the notification id as a one-element set. The callback receives null on success, or
     * the server's error code and description. With a null callback the response is only logged.
     */
    public void dismiss(@NonNull UserNotification notification, @Nullable Interactor.Callback<Void> callback) {
        final JsonRequest removeReq = new JsonRequest("USER_REMOVE_NOTIFICATIONS");
        removeReq.setRequestId(UUID.randomUUID().toString());
        removeReq.setObjectId(sdk.getUserId());
        removeReq.addDataItem("notifications", Collections.singleton(notification.getId()));
        sdk.sendRequest(removeReq, (response, channel) -> {
            Log.d(LOG_TAG, "dismiss: response={}", response);
            if (callback == null) return;

            if (response.isRequestSuccess()) {
                callback.onCompleted(null);
            } else {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }

    /**
     * Sends timeInMillis under "before_time" in place of an id list. The response is handled the
     * same way as in dismiss.
     */
    public void dismissAll(long timeInMillis, @Nullable Interactor.Callback<Void> callback) {
        final JsonRequest removeReq = new JsonRequest("USER_REMOVE_NOTIFICATIONS");
        removeReq.setRequestId(UUID.randomUUID().toString());
        removeReq.setObjectId(sdk.getUserId());
        removeReq.addDataItem("before_time", timeInMillis);
        sdk.sendRequest(removeReq, (response, channel) -> {
            Log.d(LOG_TAG, "dismissAll: response={}", response);
            if (callback == null) {
                return;
            }
            if (response.isRequestSuccess()) {
                callback.onCompleted(null);
            } else {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }

    /**
     * Package-private; this releases only the notification cache.
     */
    void release() {
        dispatcher.cleanup();
    }
}
