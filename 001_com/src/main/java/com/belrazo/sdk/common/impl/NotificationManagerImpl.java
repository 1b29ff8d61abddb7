package com.belrazo.sdk.common.impl;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.SDKErrorInfo;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.notification.NotificationManager;
import com.belrazo.util.Log;

/**
 * Connects the SDK's push-notification entry points to the app layer. It holds three server
 * domains that useBuiltInPushNotification hands to the remote push service. It forwards device
 * tokens to the binder SDK. It also turns notification intents into Meet or Chat objects by
 * reading an id extra and looking that item up. setBaseDomain and setDomain need to run before
 * useBuiltInPushNotification, which reads whatever values are held at that moment, null by
 * default.
 */
public class NotificationManagerImpl implements NotificationManager {
    private static final String TAG = NotificationManagerImpl.class.getSimpleName();
    /**
     * All three domain fields start null and are changed only by the setters below.
     */
    private String baseDomain = null;
    private String httpsDomain = null;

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
     * Sets the HTTPS and WSS domains together; the base domain has its own setter.
     */
    public void setDomain(String httpsDomain, String wssDomain) {
        this.httpsDomain = httpsDomain;
        this.wssDomain = wssDomain;
    }

    /**
     * Declared after its accessors; Java field order does not affect their use.
     */
    private String wssDomain = null;



    /**
     * Use built-in push notification service.
     *
     * @param intentServiceClassName application specified IntentService name. The service related with
     *                         this app. will receive the incoming push notification message.
     */
    @Override
    public void useBuiltInPushNotification(String intentServiceClassName) {
        Log.i(TAG, "useBuiltInPushNotification() called with: intentServiceClassName = {}", intentServiceClassName);
        // The domains passed are the ones held now; setting them later does not change this call.
        ApplicationDelegate.startRemoteService(ApplicationDelegate.getContext(),intentServiceClassName,getBaseDomain(),getHttpsDomain(),getWssDomain());
    }

    /**
     * Set device token to SDK for push notification. Empty tokens are ignored.
     */
    @Override
    public void setNotificationDeviceToken(String token) {
        Log.i(TAG, "setNotificationDeviceToken() called with: token = {}", token);
        // TextUtils.isEmpty rejects both null and empty tokens, so the binder SDK is not called
        // for either.
        if (TextUtils.isEmpty(token)) {
            Log.e(TAG, "setNotificationDeviceToken: user is not linked or empty token");
            return;
        }
        SdkFactory.getBinderSdk().updateDeviceToken(token);
    }

    @Override
    public void fetchMeetFromMeetNotification(Intent intent, @NonNull final ApiCallback<Meet> apiCallback) {
        Log.d(TAG, "fetchMeetFromMeetNotification called.");
        // The meet id comes from the "session_key" extra. If the extra is absent, the null id is
        // passed to the query unchanged.
        String meetId = intent.getStringExtra("session_key");
        UserBinderUtils.queryMeetByMeetId(meetId, new ApiCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                Log.d(TAG, "fetchMeetFromMeetNotification() fetch meet success.");
                // A successful query's UserBinder is wrapped in a MeetImpl and handed to the
                // caller.
                Meet meet = new MeetImpl(userBinder);
                apiCallback.onCompleted(meet);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG,"fetchMeetFromMeetNotification : onError() with errorCode = {}, errorMessage = {}", errorCode,  errorMsg);
                // The code is converted with the server-code mapper and then given its SDK
                // message, as in the other callbacks.
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }


        });
    }

    @Override
    public void fetchChatFromChatNotification(Intent intent, @NonNull final ApiCallback<Chat> apiCallback) {
        Log.d(TAG, "fetchChatFromMeetNotification called.");
        // The chat id comes from the "board_id" extra.
        String chatId = intent.getStringExtra("board_id");
        // A new binders interactor is created just for this one lookup.
        UserBindersInteractor interactor = InteractorFactory.getInstance().makeUserBindersInteractor();
        interactor.queryBinder(chatId, new Interactor.Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                Log.d(TAG, "fetchChatFromMeetNotification fetch chat success.");
                // A completed query that returns no binder is reported as
                // PreconditionNotSatisfied, with its own message instead of the ErrorCodeUtils
                // text.
                if (userBinder != null) {
                    Chat chat = new ChatImpl(userBinder);
                    apiCallback.onCompleted(chat);
                } else {
                    apiCallback.onError(SDKErrorInfo.SDKErrorCode_PreconditionNotSatisfied, "Chat not found!");
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "fetchChatFromMeetNotification: onError() called with: errorCode = {}, message = {}", errorCode, message);
                // Server errors go through the same two-step conversion used by the meet lookup
                // above.
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);

            }

        });
    }
}
