package com.belrazo.isdk;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.isdk.core.IcalParser;
import com.belrazo.isdk.util.ILogger;
import com.belrazo.isdk.core.MxBinderSDKDB;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.ArrayList;

/**
 * Binder SDK entry points. Nested enums with numeric codes expose them through getCode or
 * getValue, which need not match the ordinal.
 */
public interface MxBinderSdk {
    /**
     * This is a synchronized method which should be invoked in main thread and succeed only when there
     * is NO user running in the current process.
     *
     * @param appContext the android {@link Context}
     * @param cfg            the {@link BinderSdkConfig} object
     */

    void init(Context appContext, BinderSdkConfig cfg);

    /**
     * reset the network according to the proxy config, if proxy value is invalidate, use WiFi/WAN, or, we need restart the current service
     * @param proxyConfig the proxy config from system settings.
     */
    void reconnectWithProxy( BinderSdkProxyConfig proxyConfig);

    /**
     * This is a synchronized method which should be invoked in main thread and succeed only when there
     * is NO user running in the current process.
     *
     * @param iso_code The language code(like "en")
     */
    void changeLanguage(String  iso_code);

    /**
     * This is a synchronized method which should be invoked in main thread
     * and succeeds only when there is NO user running in the current process.
     * It destroys the process of the binder SDK.
     */
    void cleanup();

    /**
     * This is a synchronized method which send out the request with the 'requestId' field of the jsonRequest.
     *
     * @param jsonRequest the serialized {@code JsonRequest}
     * @param callback    The callback for receiving the response.
     * @return a synchronized {@code JsonResponse}
     */
    JsonResponse sendRequest(JsonRequest jsonRequest, OnResponseListener callback);

    /**
     * The asynchronized version of sendRequest, which always returns null,
     * and response will be received by {@link OnResponseListener} asynchronously.
     *
     * @param jsonRequest the serialized {@code JsonRequest}
     * @param callback the callback
     * @return a null object, the response will be received through the callback asynchronously
     */
    JsonResponse sendBytesRequest(JsonRequest jsonRequest, OnResponseListener callback);

    /** send long runing request for socket, need to send heartbeat command
     * @param jsonRequest the request object.
     */
    void sendLongRequest(JsonRequest jsonRequest);

    /** unregister the socket heartbeat service for exist connection
     * @param jsonRequest the request object.
     */
    void unregisterLongRequest(JsonRequest jsonRequest);

    /** It needs client to register subscribe event to receive events*/
    void registerSubscribeListener(String requestId, OnSubscribeListener callback);

    /** It needs client to unregister subscribe event to stop receiving events */
    void unregisterSubscribeListener(String requestId);

    /**
     * It is used to get boolean property stored in the settings.
     *
     * @param key  the key string
     * @param name the name
     * @param defaultValue the default value.
     * @return the relative boolean value
     */
    boolean getPropertyBoolValue(String key, String name, String defaultValue);

    /**
     * It is used to get string property stored in the settings.
     *
     * @param key  the key string
     * @param name the name
     * @param defaultValue the default value.
     * @return the relative string value
     */
    String getPropertyStringValue(String key, String name, String defaultValue);

    /**
     * It is used to get long property stored in the settings.
     *
     * @param key  the key string
     * @param name the name
     * @param defaultValue the default value.
     * @return the relative long value
     */
    long getPropertyLongValue(String key, String name, String defaultValue);

    /**
     * It is used to get integer property stored in the settings.
     *
     * @param key  the key string
     * @param name the name
     * @param defaultValue the default value.
     * @return the relative int value
     */
    int getPropertyIntValue(String key, String name, String defaultValue);

    /**
     * It is used to get String ArrayList property stored in the settings.
     *
     * @param key  the key string
     * @param name the name
     * @param defaultValue the default value.
     * @return the relative ArrayList object
     */
    ArrayList<String> getPropertyStringArrayValue(String key, String name, String defaultValue);

    /** check current binder/page notification setting
     * @param id The user id or the binder id.
     * @return the relative notification status
     */
    boolean isSendNotificationOff(String id);

    /** set current binder/page notification setting
     * @param id the user id or binder id
     * @param isOff notification Status ( Normal or none)
     */
    void setSendNotificationOff(String id, boolean isOff);

    /**
     * It is used to get current user string.
     *
     * @return the user id string
     */
    String getUserId();

    /**
     * It is used to get current user state of the account.
     *
     * @return current user state, it might be
     * {@link UserState#NONE},
     * {@link UserState#OFFLINE}
     * {@link UserState#ONLINE}
     */
    UserState getUserState();

    /**
     * It is used to get current socket connection state.
     *
     * @return current connection state, it might be
     * {@link ConnectionState#NONE},
     * {@link ConnectionState#CONNECTING},
     * {@link ConnectionState#DISCONNECTED},
     * {@link ConnectionState#CONNECTED},
     * {@link ConnectionState#RECONNECTING}
     */
    ConnectionState getConnectionState();

    /**
     * It is used to check whether the network is available.
     *
     * @return true if the network is available, or false otherwise
     */
    boolean isNetworkAvailable();

    /**
     * It is used to verify whether current account has logged in.
     * @return the current login status
     */
    boolean isLoggedIn();

    /** Waiting for step finished.
     * <ul>
     * <li>To login a user to server. Once this step is finished, binder SDK will start getting all team binders for the user.</li>
     * </ul>
     *
     */
    void addEventListener(OnEventsListener callback);

    /** Remove the callback for waiting for sdk login finish events */
    void removeEventListener(OnEventsListener callback);

    /**Waiting for step finished.
     * <ul>
     * <li>To listen user state, such as OFFLINE state, ONLINE(but not sync with server) state, SYNC_WITH_SERVER state.</li>
     * </ul>
     * @param callback {@code OnUserStateListener}
     */
    void addUserStateListener(OnUserStateListener callback);

    /**
     * Registers the receiver of OnClearSortOrderListener events, each carrying a team id.
     */
    void setOnClearSortOrderListener(OnClearSortOrderListener listener);

    /**
     * Cancel current callback.
     * @param callback {@code OnUserStateListener}
     */
    void removeUserStateListener(OnUserStateListener callback);

    /**Waiting for step finished.
     * <ul>
     * <li>To setup the connection event changed listener.
     * Events include
     * CONNECTION_STATUS_CONNECTING,
     * CONNECTION_STATUS_DISCONNECTED,
     * CONNECTION_STATUS_CONNECTED,
     * CONNECTION_STATUS_RECONNECTING.</li>
     * </ul>
     * @param callback {@code OnConnectionStateListener}
     */
    void addConnectionStateListener(OnConnectionStateListener callback);

    /**
     * Remove the listening connection state changed callback.
     * @param callback the previous callback
     */
    void removeConnectionStateListener(OnConnectionStateListener callback);

    /**Waiting for step finished.
     * <ul>
     * <li>When there is a notification received, it will be notified from this observable variable</li>
     * </ul>
     * @param listener {@code OnNotificationListener}
     */
    void setOnNotificationListener(OnNotificationListener listener);

    /**
     * @return the temporary folder of resource for this login user.
     */
    String getResourceTempFolder();

    /**
     * Upload crash report to server
     * @param keyword the crash call stack
     */
    void uploadCrashReport(String keyword);

    /**
     * @deprecated
     * @param deviceId device token
     * @param userName the user name not used for now
     */
    @Deprecated
    void updateDeviceToken(@NonNull String deviceId, @Nullable String userName);


    /**
     * update the login user's device push token to server for Push Notification management
     * @param deviceId
     * @param userName
     * @param apnsVoipDeviceToken  iOS device login user's voip push feature use this
     * @param udid  obsolete
     * @param listener returns Success status
     */
    void updateDeviceToken(@NonNull String deviceId, @Nullable String userName, @Nullable String apnsVoipDeviceToken, @Nullable String udid, OnResponseListener listener);

    /**
     *  update  the device push token to server, for the account (by account id when one is given)
     * @param accountId
     * @param token
     * @param vendor
     * @param extra
     * @param packageName
     * @param listener
     */
    void updateDeviceTokenWithAccount(@NonNull String accountId, @NonNull String token, @Nullable String vendor, @Nullable String extra, @Nullable String packageName, OnResponseListener listener);


    /**
     * got current app foreground status for 1st account, the java side need to call this method for rebonding socket after enter foreground
     */
    void statisticUserEnterForground();

    /**
     * set App switch to backgroudn status for current account, this is used for send push notification for receiver when they are in the same binder page.
     */
    void setAppBackground();

    /** The SDK will cache all the data like binders, pages and files in memory and store in disk. Call it when the container is going into background or close.
     */
    void saveCacheToDisk();

    /**
     * Set the listener for user org state changes
     * @param listener the {@link OnUserOrgStateListener}
     */
    void setOnUserOrgStateListener(OnUserOrgStateListener listener);


    /**
     * set the OnStorageUsageListener listener, sdk use this logic to check storage upload auth status
     * @param listener OnStorageUsageListener
     */
    void setOnStorageUsageListener(OnStorageUsageListener listener);


    /**
     * Supplies the IcalParser implementation the SDK should use.
     */
    void setIcalParserImpl(IcalParser parser);

    /**
     * Hands the SDK's log lines to the given logger, at its three levels.
     */
    void setLogger(ILogger logger);

    /**
     * Supplies the MxBinderSDKDB implementation the SDK should use.
     */
    void setMxBinderSdbDbImpl(MxBinderSDKDB mxBinderDB);

    /**
     * {@code OnEventsListener} interface
     *
     */
    interface OnEventsListener {
        /** It's notified when the sdk starts login process
         */
        void onInitializing();
        void onInitDone();
    }

    /**
     * {@code OnEmailVerifyStateListener} interface
     *
     */
    interface OnEmailVerifyStateListener {
        /** It's notified when the user email verification status changes
         * @param state {@link EmailVerifiedState}
         */
        void onEmailVerifyStateChange(EmailVerifiedState state);
    }

    /**
     * {@code OnUserOrgStateListener} interface
     *
     */
    interface OnUserOrgStateListener {
        /**
         * Both the org id and its state arrive as strings.
         */
        void onUserOrgStateChanged(String orgId, String state);
    }
    /**
     * {@code OnUserStateListener} interface
     *
     */
    interface OnUserStateListener {

        /** This is a notification that user state has changed.
     * @param state the current state of the user. Refer to {@link UserState}.
     * @param errorCode if the error code is not equal to {@code RESULT_SUCCESS} then the
     *                  current user state is unknown. It may be {@code RESULT_NETWORK_NOT_AVAILABLE}
     *                  or other error code.
     */
        public void onUserStateChanged(UserState state, int errorCode);
    }

    /**
     * {@code OnClearSortOrderListener} interface
     *
     */
    interface OnClearSortOrderListener {
        /**
         * Receives the id of the team whose sort order is cleared.
         */
        public void onClearSortOrder(String  teamId);
    }


    /**
     * {@code OnStorageUsageListener} interface
     *
     */
    interface OnStorageUsageListener {
        /**
         * callback triggered when user try to upload storage which exceed monthly limitation
         * @param bundle the limitation reason
         */
        void onResourceUploadExceedMonthlyLimitation(Bundle bundle);

        /**
         * callback triggered when user try to upload storage which exceed limit size
         * @param resId the resource ID to indicate which type of resource
         * @param limition the limition message with formatter {0}, the value will be dynamically added in this listener
         */
        void onResourceUploadExceedSizeLimitation(int resId, String limition);
    }

    /**
     * {@code OnResponseListener} interface
     *
     */
    interface OnResponseListener {
        /** It's notified when the response is received
         * @param jsonResponse {@link JsonResponse} object
         * @param jsonRequestId the JsonRequest ID to identify it.
         */
        void onResponse(JsonResponse jsonResponse, String jsonRequestId);
    }

    /**
     * {@code OnSubscribeListener} interface
     *
     */
    interface OnSubscribeListener extends OnResponseListener {
        /** It's notified when the response is received
         * @param jsonResponse {@link JsonResponse} object
         * @param jsonRequestId the JsonRequest ID to identify it.
         */
        void onExecute(JsonResponse jsonResponse, String jsonRequestId);
    }

    /**
     * {@code OnNotificationListener} interface
     *
     */
    interface OnNotificationListener {
        /** It's notified when a notification is received
         * @param bundle notification Bundle
         */
        void onNotification(Bundle bundle);
    }

    /**
     * {@code OnConnectionStateListener} interface
     *
     */
    interface OnConnectionStateListener {
        /** It's notified when the connection state changes
         * @param connectionState ConnectionState
         * @param errorReason  connection error reason
         * @param errorType  connection    error type
         */
        void onConnectionStateChanged(ConnectionState connectionState, ConnectionErrorReason errorReason ,ConnectionErrorType errorType);
    }


    /**
     *
     * <CODE>EmailVerifiedState</CODE> is an enumeration type for user email verified state.
     *
     */
    enum EmailVerifiedState {
        /** The user email has not been verified. */
        NOT_VERIFIED,
        /** The user email has been verified. */
        VERIFIED,
    }

    /**
     *
     * <CODE>NetworkType</CODE> is an enumeration type for network type.
     *
     */
    enum NetworkType {

        /** The None network type: no any new connection */
        NONE(0),
        /** The Wifi network type */
        WIFI(1),
        /** The Wan network type */
        WAN(2),
        /** The Mobile network type */
        MOBILE(3);

        /**
         * Numeric code fixed per constant. Here it equals the ordinal, e.g. MOBILE is 3 either
         * way, but callers should use getCode.
         */
        private int code;

        NetworkType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }


    /**
     *
     * <CODE>ConnectionErrorReason</CODE> is an enumeration type for socket login error reason.
     *
     */
    enum ConnectionErrorReason {

        /** socket connection is normal */
        NONE(0),

        /** socket proxy or ssl certification failed */
        PROXY_PASSWD(13),

        /** socket login failed, we need to check the network status */
        PROXY_FAILED(9),

        /** Denied by proxy or firewall, maybe core socket's network process is broken */
        PROXY_DENIED(4),

        /** Unknown error*/
        OTHER(100);

        /**
         * Codes are not in declaration order, so ordinal and code differ. PROXY_PASSWD has ordinal
         * 1 and code 13, and OTHER has ordinal 4 and code 100.
         */
        private int code;

        ConnectionErrorReason(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     *
     * <CODE>LogLevel</CODE> is an enumeration type for log level.
     *
     */
    enum LogLevel {
        /**
         * getValue equals the ordinal for every level, from NONE at 0 to DEBUG at 3.
         */
        NONE(0), ERROR(1), WARN(2), DEBUG(3);

        int value;

        LogLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    enum ConnectionErrorType {

        /** no error */
        NONE(0),

        /** normal error */
        ERROR_TYPE_APPLICATION(10),

        /** network error */
        ERROR_TYPE_NETWORK(20),

        /** proxy auth failed */
        ERROR_TYPE_PROXY(30),

        /** system error */
        ERROR_TYPE_SYSTEM(40),

        /** parsing data error */
        ERROR_TYPE_PROTOBUF(50);

        /**
         * Codes step by ten from NONE, so ERROR_TYPE_NETWORK has ordinal 2 and code 20. Convert
         * with getCode, not the ordinal.
         */
        private int code;


        ConnectionErrorType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     *
     * <CODE>UserState</CODE> is an enumeration type for user state.
     *
     */
    enum UserState {
        /** Not set up the login user in the SDK */
        NONE,
        /** The SDK is ready for the user to work offline */
        OFFLINE,
        /** The socket connection is ready for user to perform socket request,
         *  but normally most of the APIs are available at this phase
         *  */
        ONLINE,
        /**
         * SDK has loaded user basic and org information from local cache and is ready for offline work
         * on the previous data.
         */
        WEAK_FROM_DISK,
        /** server data have all sync up */
        SYNC_WITH_SERVER,
    }

    /**
     *
     * <CODE>ConnectionState</CODE> is an enumeration type for connection state.
     *
     */
    enum ConnectionState {
        /** Not connect to server */
        NONE,

        /** connecting has been started, but not finished*/
        CONNECTING,

        /**the connect to server has been disconnected */
        DISCONNECTED,

        /**
         * connected to server
         */
        CONNECTED,

        /** a reconnect to the server is in progress*/
        RECONNECTING,
    }
}
