/*
 * Bridges host-app push notifications to the SDK: it starts the built-in push service with stored
 * domains, forwards the device token to the binder SDK, classifies notification intents, and turns
 * a meet or chat notification into a Meet or Chat delivered through an ApiCallback. The domain
 * fields are plain state set by setBaseDomain and setDomain and read only when
 * useBuiltInPushNotification runs, so they need to be set before that call. Fetch failures pass
 * through ErrorCodeUtils, so the caller sees SDK error codes and messages.
 */
package com.belrazo.sdk.common.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.notification.MXNotificationHelper;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.notification.NotificationManager;
import com.belrazo.util.Log;

/**
 * Implementation of NotificationManager
 */
public class NotificationManagerImpl implements NotificationManager {

    private static final String TAG = NotificationManagerImpl.class.getSimpleName();

    /**
     * Held until useBuiltInPushNotification reads them; a field that was never set is passed on as
     * null.
     */
    private String baseDomain;
    private String httpsDomain;
    private String wssDomain;

    @Override
    public void useBuiltInPushNotification(String intentServiceClassName) {

        Log.i(TAG, "useBuiltInPushNotification() called with: intentServiceClassName = {}", intentServiceClassName);

        // The three domain getters are read at call time, so calling a setter later does not
        // change the values already passed to the started service.
        ApplicationDelegate.startRemoteService(ApplicationDelegate.getContext(), intentServiceClassName, getBaseDomain(), getHttpsDomain(), getWssDomain());
    }

    @Override
    public void setNotificationDeviceToken(String token) {
        Log.i(TAG, "setNotificationDeviceToken() called");

        // TextUtils.isEmpty treats both null and "" as empty, so neither is sent to the server.
        if(TextUtils.isEmpty(token)) {
            Log.e(TAG, "setNotificationDeviceToken: user is not linked or empty token");
            return;
        }

        // update device token to server.
        SdkFactory.getBinderSdk().updateDeviceToken(token, null);
    }

    @Override
    public boolean isValidRemoteNotification(Intent intent) {
        Log.d(TAG, "isBelrazoRemoteNotification called.");
        // The validity decision is made entirely by MXNotificationHelper.preProcessMXNotification;
        // this method adds only logging.
        return MXNotificationHelper.preProcessMXNotification(intent);
    }

    @Override
    public String getNotificationMessageText(Context context, Intent intent) {
        Log.d(TAG, "getNotificationMessageText called.");
        return MXNotificationHelper.getMXNotificationText(context, intent);
    }

    @Override
    public int getValidNotificationType(Intent intent) {
        Log.d(TAG, "getValidNotificationType() called.");

        Bundle bundle = intent.getExtras();
        // The "action_loc_key" extra picks the result: missing gives 0, a value starting with "M"
        // gives 200, and any other value gives 100. For example, "Mabc" gives 200 and "abc" gives
        // 100, and the check is case-sensitive, so "mabc" also gives 100.
        String notification_type = bundle.getString("action_loc_key");
        if (null == notification_type)
            return 0;
        if (notification_type.startsWith("M")) {
            return 200;
        }
        return 100;
    }

    @Override
    public void fetchMeetFromMeetNotification(Intent intent, @NonNull final ApiCallback<Meet> apiCallback) {
        Log.d(TAG, "fetchMeetFromMeetNotification called.");

        // The "session_key" extra is taken as the meet id and passed to the query without any
        // check.
        String meetId = intent.getStringExtra("session_key");

        // A raw ApiCallback is used, so onCompleted receives an Object and casts it to UserBinder
        // before it is wrapped in a MeetImpl.
        UserBinderUtils.queryMeetByMeetId(meetId, new ApiCallback() {
            public void onUserBinderLoaded(UserBinder binder) {
                Log.d(TAG, "fetchMeetFromMeetNotification() fetch meet success.");
                Meet meet = new MeetImpl(binder);
                apiCallback.onCompleted(meet);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "fetchMeetFromMeetNotification : onError() with errorCode = {}, errorMessage = {}", errorCode, errorMsg);
                // The code is converted first and the message is rebuilt from the converted code,
                // so the message that came with the error is dropped.
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMsg);
            }

            @Override
            public void onCompleted(Object result) {
                onUserBinderLoaded((UserBinder) result);
            }
        });
    }

    @Override
    public void fetchChatFromChatNotification(Intent intent, @NonNull final ApiCallback<Chat> apiCallback) {
        Log.d(TAG, "fetchChatFromMeetNotification called.");
        // The "board_id" extra is the binder id queried for the chat.
        final String chatId = intent.getStringExtra("board_id");
        UserBindersInteractor userBindersInteractor = InteractorFactory.getInstance().makeUserBindersInteractor();
        userBindersInteractor.queryBinder(chatId, new Interactor.Callback<UserBinder>() {
            public void onUserBinderLoaded(UserBinder userBinder) {
                Log.d(TAG, "fetchChatFromMeetNotification fetch chat success.");
                // A query that completes without a binder is reported as error 8 with "Chat not
                // found!" instead of a Chat.
                if (userBinder != null) {
                    Chat chat = new ChatImpl(userBinder);
                    apiCallback.onCompleted(chat);
                } else {
                    apiCallback.onError(8, "Chat not found!");
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "fetchChatFromMeetNotification: onError() called with: errorCode = {}, message = {}", errorCode, message);
                // Same order as in the meet path: the code is converted first, then the message is
                // derived from the converted code.
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, message);
            }

            @Override
            public void onCompleted(UserBinder userBinder) {
                onUserBinderLoaded(userBinder);
            }
        });

    }

    public String getBaseDomain() {
        return baseDomain;
    }

    public String getHttpsDomain() {
        return httpsDomain;
    }

    public String getWssDomain() {
        return wssDomain;
    }

    public void setBaseDomain(String baseDomain) {
        this.baseDomain = baseDomain;
    }

    /**
     * The HTTPS and WSS domains are always set together, while baseDomain has its own setter.
     */
    public void setDomain(String httpsDomain, String wssDomain) {
        this.httpsDomain = httpsDomain;
        this.wssDomain = wssDomain;
    }

}
