/*
 * Acts as the SDK's entry point over a native core, and turns each call into a JsonRequest that
 * carries a random UUID request id. Results come back by that id, either at once in the core's
 * CoreRequestResult or later through callbacks registered with the core. init builds the core,
 * listens for connectivity changes and opens four long-lived subscriptions: connection state, user
 * state, group state and storage status. Their pushes update cached state and fan out to
 * listeners. One-shot requests go through sendRequestInternal with a callback per request, while
 * long requests route pushes through this object's onResponse and the subscribeListeners map.
 * cleanup closes the subscriptions, drops the core and resets the cached state.
 */
package com.belrazo.isdk.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.BinderSdkProxyConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.core.IcalParser;
import com.belrazo.isdk.core.MxBinderSDKDB;
import com.belrazo.isdk.core.MxBinderSdkCore;
import com.belrazo.isdk.core.MxBinderSdkCore.OnCoreResponseListener;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.isdk.network.NetworkNotifier;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.isdk.util.ILogger;
import com.belrazo.isdk.util.NetUtil;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.mxtracer.OnNativeLogListener;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

public class MxBinderSdkImpl implements MxBinderSdk, MxBinderSdkCore.OnCoreResponseListener, Observer {
    /**
     * Every log line from this class, including those about native calls, is written under this
     * tag.
     */
    private static final String logTag = MxBinderSdkImpl.class.getSimpleName() + "_JAVA_JNI";

    /**
     * Used as the per-user folder name in getResourceTempFolder when no user id is known yet.
     */
    public static final String ANONYMOUS_USER = "anonymous";
    /**
     * for debug, force mxBinder sdk to run on main thread.
     */
    public static boolean forceRunOnMainThread = false;


/////////////////////////MxBinderSdk private methods////////////////

    private ConnectionErrorReason connectionErrorReason = ConnectionErrorReason.NONE;
    /**
     * The connection error reason and type are both overwritten on every connection-state push and
     * reported to listeners together with mConnectionState; cleanup resets both to NONE.
     */
    private ConnectionErrorType connectionErrorType = ConnectionErrorType.NONE;
    /**
     * Holds the last detail code taken from a user-state push. It is passed to user-state
     * listeners, and a change in it alone is enough to trigger a notification. cleanup sets it
     * back to 0.
     */
    private int detailCode = 0;
    /**
     * Starts as WIFI and changes only when update() receives a NetworkType, so isNetworkAvailable
     * reports true until the first network type is observed.
     */
    private NetworkType networkType = NetworkType.WIFI;

    private ArrayList<OnEventsListener> eventListeners = new ArrayList<>();
    /**
     * Both listener lists are copied to arrays before dispatch, so a listener can add or remove
     * itself inside its callback without breaking the loop.
     */
    private ArrayList<OnUserStateListener> userStateListeners = new ArrayList<>();
    private ArrayList<OnConnectionStateListener> connectionStateListeners = new ArrayList<>();
    private OnClearSortOrderListener clearSortOrderListener;
    /**
     * Keyed by subscription request id; registerSubscribeListener keeps the first listener stored
     * for an id and ignores later ones.
     */
    private HashMap<String, OnSubscribeListener> subscribeListeners = new HashMap<>();

    /**
     * Hold the UUIDs of the open subscriptions. The group, storage and notification ids are null
     * while not subscribed, and their unsubscribe methods use that as the guard.
     */
    private String userStateRequestId;
    private String connectionStateRequestId;
    private String groupStateRequestId;
    private String notificationRequestId;
    private String storageRequestId;

    /**
     * Per-id flags kept only in memory; an id that was never set reads as false, and cleanup
     * empties the map.
     */
    private Map<String, Boolean> sendNotificationOffMap = new HashMap<String, Boolean>();

    /**
     * Returns null without a core, otherwise the response built from the synchronous core result.
     * A completed request unregisters its core callback and reaches the listener once. Pending
     * responses reach the listener only when the request asks for progress reports.
     */
    private JsonResponse sendRequestInternal(final JsonRequest request, final OnResponseListener listener, boolean bytesRequest) {
        checkMainThread();
        if (mCore == null) {
            Log.e(logTag, "sendRequest->Invalid SDK!");
            return null;
        }

        Log.d(logTag, "sendRequest: request={}", request);

        // The callback is registered before the request is sent, so a response the core delivers
        // for this id during or after sendRequest finds a listener waiting.
        mCore.registerOnResponseListener(request.getRequestId(), new OnCoreResponseListener() {
            @Override
            public void onResponse(String response, String requestId) {
                Log.d(logTag, "sendRequest: response={}", response);

                JsonResponse resp = new JsonResponse(response);
                // On a done response the core callback is removed first, so no later response for
                // this id can reach the listener a second time.
                if (resp.isRequestDone()) {
                    mCore.unregisterOnResponseListener(requestId);
                    if (listener != null) {
                        listener.onResponse(resp, requestId);
                    }
                } else if (resp.isRequestPending()) {
                    if (listener != null && request.isReportProgress()) {
                        listener.onResponse(resp, request.getRequestId());
                    }
                }
            }
        });

        // The synchronous result is wrapped with both its code and its text, then goes through the
        // same done and pending handling as an asynchronous response; a request that finishes here
        // is unregistered right away.
        MxBinderSdkCore.CoreRequestResult ret = mCore.sendRequest(request, bytesRequest);
        JsonResponse resp = new JsonResponse(ret.getCode().getValue(), ret.getResponse());
        if (resp.isRequestDone()) {
            mCore.unregisterOnResponseListener(request.getRequestId());
            if (listener != null) {
                listener.onResponse(resp, request.getRequestId());
            }
        } else if (resp.isRequestPending()) {
            if (listener != null && request.isReportProgress()) {
                listener.onResponse(resp, request.getRequestId());
            }
        }
        return resp;
    }

    /**
     * Each call opens a new subscription under a fresh UUID. Its push handler reads the state
     * string and user id and decides whether listeners must be told.
     */
    private void subscribeUserState() {
        Log.d(logTag, "subscribeUserStateUpdate");

        final JsonRequest userStateRequest = new JsonRequest("SUBSCRIBE_USER_STATE");
        userStateRequestId = UUID.randomUUID().toString();
        userStateRequest.setRequestId(userStateRequestId);
        userStateRequest.setSubscribe(true);

        registerSubscribeListener(userStateRequestId, new OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse resp, String requestId) { }

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                UserState newUserState = UserState.NONE;
                String strUserState = resp.getDatas().stringValueWithKey("state");
                Log.d(logTag, "strUserState=" + strUserState);
                int detailCode = 0;
                JsonResponseData datas = resp.getDatas();
                boolean isDetailCodeChanged = false;
                // The detail code is read only for non-offline states that carry the key;
                // otherwise the stored value is left as it was. For example, with a stored 0, an
                // ONLINE push with detail_code 5 stores 5 and marks the code as changed.
                if (!"USER_STATE_OFFLINE".equals(strUserState)
                        && datas.hasKey("detail_code")) {
                    detailCode = datas.intValueWithKey("detail_code");
                    if (detailCode != MxBinderSdkImpl.this.detailCode) {
                        isDetailCodeChanged = true;
                        MxBinderSdkImpl.this.detailCode = detailCode;
                    }
                }

                // ONLINE and OFFLINE both record the pushed user id. NONE hands the pushed id,
                // when it is non-empty, to the clear-sort-order listener and clears mUserId. Any
                // other string leaves mUserId alone and maps to NONE.
                if ("USER_STATE_ONLINE".equals(strUserState)) {
                    newUserState = UserState.ONLINE;
                    mUserId = datas.stringValueWithKey("user_id");
                } else if ("USER_STATE_OFFLINE".equals(strUserState)) {
                    newUserState = UserState.OFFLINE;
                    mUserId = datas.stringValueWithKey("user_id");
                } else if ("USER_STATE_NONE".equals(strUserState)) {
                    String userId = datas.stringValueWithKey("user_id");
                    if (!StringUtils.isEmpty(userId) && clearSortOrderListener != null) {
                        clearSortOrderListener.onClearSortOrder(userId);
                    }
                    mUserId = null;
                }

                Log.d(logTag, "subscribeUserStateUpdate onResponse userState"
                        + newUserState);
                // Listeners are told only when the state or the detail code changed, so repeated
                // identical pushes stay silent.
                if (mUserState != newUserState|| isDetailCodeChanged) {
                    mUserState = newUserState;
                    notifyUserStateListeners();
                }
            }
        });

        sendLongRequest(userStateRequest);

        // mUserState is null only before any state has been recorded, because cleanup resets it to
        // NONE rather than null. So only the first init reports NONE here, and only if no push
        // already set a state while sendLongRequest ran.
        if (mUserState == null) {
            mUserState = UserState.NONE;
            notifyUserStateListeners();
        }
    }

    /**
     * Opens the connection-state subscription under a fresh UUID. Each push replaces the
     * connection state and both error fields, then notifies listeners.
     */
    private void subscribeConnectionStates() {
        Log.d(logTag, "subscribeConnectionStates");
        final JsonRequest subscribeNetworkRequest = new JsonRequest("SUBSCIBE_NETWORK_STATE");
        connectionStateRequestId = UUID.randomUUID().toString();
        subscribeNetworkRequest.setRequestId(connectionStateRequestId);
        subscribeNetworkRequest.setSubscribe(true);

        registerSubscribeListener(connectionStateRequestId, new OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse resp, String requestId) { }

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                Log.w(logTag, "onResponse response=" + resp);
                JsonResponseData datas = resp.getDatas();
                String strConnectionState = datas.stringValueWithKey("state");
                int errorCode = datas.intValueWithKey("ERROR_CODE");
                int errorType = datas.intValueWithKey("ERROR_CODE_TYPE");

                ConnectionState connectionState = ConnectionState.NONE;
                // Each case constant is checked again with equals, so only the three exact state
                // strings map to a state; any other string, including a hash collision, leaves
                // connectionState at NONE.
                switch (strConnectionState.hashCode()) {
                    case -1288501238:
                        if (strConnectionState.equals("NETWORK_STATE_RECONNECTING")) {
                            connectionState = ConnectionState.RECONNECTING;
                        }
                        break;
                    case 1673661722:
                        if (strConnectionState.equals("NETWORK_STATE_DISCONNECTED")) {
                            connectionState = ConnectionState.DISCONNECTED;
                        }
                        break;
                    case 494669930:
                        if (strConnectionState.equals("NETWORK_STATE_CONNECTED")) {
                            connectionState = ConnectionState.CONNECTED;
                        }
                        break;
                }
                // The state is stored on every push, so an unrecognised state string resets the
                // cached state to NONE.
                MxBinderSdkImpl.this.mConnectionState = connectionState;

                //上报error code
                switch (errorCode) {
                    // Only error codes 100, 13, 9 and 4 map to a reason; any other code resets the
                    // reason to NONE. For example, a push with ERROR_CODE 13 yields PROXY_PASSWD.
                    case 100:
                        connectionErrorReason = ConnectionErrorReason.OTHER;
                        break;
                    case 13:
                        //代理服务器密码错误
                        connectionErrorReason = ConnectionErrorReason.PROXY_PASSWD;
                        break;
                    case 9:
                        connectionErrorReason = ConnectionErrorReason.PROXY_FAILED;
                        break;
                    case 4:
                        connectionErrorReason = ConnectionErrorReason.PROXY_DENIED;
                        break;
                    default:
                        connectionErrorReason = ConnectionErrorReason.NONE;
                        break;
                }

                //上报ERROR_CODE_TYPE 错误：
                switch (errorType) {
                    // Types 50, 40, 30, 20 and 10 each map to an error type, while 0 and every
                    // unlisted value give NONE.
                    case 50:
                        //protobuf error
                        connectionErrorType = ConnectionErrorType.ERROR_TYPE_PROTOBUF;
                        break;
                    case 40:
                        connectionErrorType = ConnectionErrorType.ERROR_TYPE_SYSTEM;
                        break;
                    case 30:
                        //代理错误
                        connectionErrorType = ConnectionErrorType.ERROR_TYPE_PROXY;
                        break;
                    case 20:
                        //网络错误
                        connectionErrorType = ConnectionErrorType.ERROR_TYPE_NETWORK;
                        break;
                    case 10:
                        //业务逻辑错误
                        connectionErrorType = ConnectionErrorType.ERROR_TYPE_APPLICATION;
                        break;
                    case 0:
                        connectionErrorType = ConnectionErrorType.NONE;
                        break;
                    default:
                        connectionErrorType = ConnectionErrorType.NONE;
                        break;
                }

                Log.w(logTag, "subscribeConnectionStates onReponse userState"
                        + connectionState);

                // Unlike user state, listeners are notified on every push even when nothing
                // changed.
                notifyConnectionStateListeners();

            }
        });

        sendLongRequest(subscribeNetworkRequest);
    }

    /**
     * Only successful pushes that carry data are forwarded, as org id and org name, and only when
     * an org-state listener is set.
     */
    private void subscribeGroupState() {
        Log.w(logTag, "subscribeGroupState()");
        JsonRequest reqState = new JsonRequest("SUBSCRIBE_GROUP_STATE");
        groupStateRequestId = UUID.randomUUID().toString();
        reqState.setRequestId(groupStateRequestId);
        reqState.setSubscribe(true);
        registerSubscribeListener(groupStateRequestId, new OnSubscribeListener() {

            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.isRequestSuccess()) {
                    JsonResponseData datas = resp.getDatas();
                    if (datas != null) {
                        String orgId = datas.stringValueWithKey("org_id");
                        String orgName = datas.stringValueWithKey("org_name");
                        if (userOrgStateListener != null) {
                            userOrgStateListener.onUserOrgStateChanged(orgId, orgName);
                        }
                    }
                }
            }

            @Override
            public void onExecute(JsonResponse resp, String reqId) {
            }

        });

        sendLongRequest(reqState);
    }

    /**
     * The unsubscribe request reuses the subscription's id so the core can match it, and it is
     * sent with no listener. Clearing the id afterwards makes a second call do nothing.
     */
    private void unsubscribeGroupState() {
        Log.w(logTag, "unsubscribeGroupState(), mGroupStateRequestId = " + groupStateRequestId);
        if (!TextUtils.isEmpty(groupStateRequestId)) {
            JsonRequest reqState = new JsonRequest("UNSUBSCRIBE_GROUP_STATE");
            reqState.setRequestId(groupStateRequestId);
            sendRequest(reqState, null);

            unregisterSubscribeListener(groupStateRequestId);
            groupStateRequestId = null;
        }
    }

    //订阅云存储空间状态
    private void subscribeStorageStatus() {
        Log.w(logTag, "subscribeStorageStatus()");
        JsonRequest reqSubStorageStatus = new JsonRequest("SUBSCIBE_CLOUD_STORAGE_USAGE_STATUS");
        storageRequestId = UUID.randomUUID().toString();
        reqSubStorageStatus.setRequestId(storageRequestId);
        reqSubStorageStatus.setSubscribe(true);

        // Only pushes whose code type is ERROR are acted on; successful pushes are ignored.
        registerSubscribeListener(storageRequestId, new OnSubscribeListener() {

            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.ERROR) {
                    JsonResponseData datas = resp.getDatas();
                    if (datas != null) {
                        String errorType = datas.stringValueWithKey("error_type");
                        int detailCode = datas.intValueWithKey("detail_code");
                        String msg = datas.stringValueWithKey("message");

                        // Two error types are handled: the storage limit passes the detail code
                        // and message straight to the listener, and the monthly limit packs them
                        // with the org and monthly counters into a Bundle. Any other error type is
                        // dropped.
                        if ("EXCEET_CLOUD_STORAGE_LIMITATION"
                                .equals(errorType)) {
                            if (storageUsageListener != null) {
                                storageUsageListener
                                        .onResourceUploadExceedSizeLimitation(
                                                detailCode, msg);
                            }
                        } else if ("EXCEED_MONTHLY_UPLOAD_LIMITATION"
                                .equals(errorType)) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("detail_code", detailCode);
                            bundle.putString("message", msg);
                            boolean isOrg = datas.boolValueWithKey("is_org");
                            String orgName = datas.stringValueWithKey("org_name");
                            long monthlyUploadCur = datas.longValueWithKey("monthly_upload_current");
                            long monthlyUploadMax = datas.longValueWithKey("monthly_upload_max");
                            bundle.putBoolean("is_org", isOrg);
                            bundle.putString("org_name", orgName);
                            bundle.putLong("monthly_upload_current",
                                    monthlyUploadCur);
                            bundle.putLong("monthly_upload_max",
                                    monthlyUploadMax);

                            if (storageUsageListener != null) {
                                storageUsageListener
                                        .onResourceUploadExceedMonthlyLimitation(bundle);
                            }
                        }
                    }
                }
            }

            @Override
            public void onExecute(JsonResponse resp, String reqId) {
            }

        });

        sendLongRequest(reqSubStorageStatus);
    }

    private void unsubscribeStorageStatus() {
        //取消订阅云存储空间状态.
        Log.w(logTag, "unsubscribeStorageStatus(), mStorageRequestId = " + storageRequestId);
        // Reuses the subscription id for the unsubscribe request and then clears it, so a repeated
        // call sends nothing.
        if (!TextUtils.isEmpty(storageRequestId)) {
            JsonRequest reqSubStorageStatus = new JsonRequest("UNSUBSCIBE_CLOUD_STORAGE_USAGE_STATUS");
            reqSubStorageStatus.setRequestId(storageRequestId);

            sendRequest(reqSubStorageStatus, null);
            storageRequestId = null;
        }
    }

    /**
     * Sends the current state and detail code to a snapshot of the listeners.
     */
    private void notifyUserStateListeners() {
        if (userStateListeners != null && !userStateListeners.isEmpty()) {
            final OnUserStateListener[] listeners = userStateListeners.toArray(new OnUserStateListener[0]);
            for (OnUserStateListener listener : listeners) {
                listener.onUserStateChanged(mUserState, detailCode);
            }
        }
    }

    private void notifyConnectionStateListeners() {
        if (connectionStateListeners != null && !connectionStateListeners.isEmpty()) {
            // Every listener receives the cached state together with both cached error fields, as
            // set by the most recent push.
            final OnConnectionStateListener[] listeners = connectionStateListeners.toArray(new OnConnectionStateListener[0]);
            for (OnConnectionStateListener listener : listeners) {
                listener.onConnectionStateChanged(mConnectionState, connectionErrorReason, connectionErrorType);
            }
        }
    }

    /**
     * NET_WIFI maps to WIFI and NET_NO to NONE; every other state counts as WAN. The result goes
     * into the shared NetworkNotifier, and update() receives NetworkType values from that
     * notifier.
     */
    private void updateNetworkType(Context ctx) {
        NetUtil.NetState state = NetUtil.isConnected(ctx);
        NetworkType type = NetworkType.WAN;
        switch (state) {
            case NET_WIFI:
                type = NetworkType.WIFI;
                break;
            case NET_NO:
                type = NetworkType.NONE;
                break;
            default:
                break;
        }
        NetworkNotifier.getInstance().setNetworkType(type);
    }

    private void subscribeNotification() {
        Log.w(logTag, "subscribeNotification()");
        // Subscribing only once keeps a single notification id; unsubscribeNotification must
        // clear it before a new subscription.
        if (!TextUtils.isEmpty(notificationRequestId)) {
            Log.w(logTag, "Notification already subscribed, please clean up first!");
            return;
        }

        JsonRequest req = new JsonRequest("SUBSCIBE_GCM_PUSH_NOTIFICATION");
        // The id is stored before the request is sent, so the guard above already holds while the
        // subscription is being opened.
        notificationRequestId = UUID.randomUUID().toString();
        req.setRequestId(notificationRequestId);
        req.setSubscribe(true);

        registerSubscribeListener(notificationRequestId, new OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse resp, String requestId) {
            }

            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (notificationListener != null) {
                    JsonResponseData datas = resp.getDatas();
                    if (datas != null) {
                        // Every key in the push data is copied into the Bundle as a string, so the
                        // listener receives a flat map of the payload.
                        Bundle payload = new Bundle();
                        List<String> keys = datas.getKeys();
                        if (keys != null && keys.size() > 0) {
                            for (int i = 0; i < keys.size(); i++) {
                                String key = keys.get(i);
                                String value = datas.stringValueWithKey(key);
                                payload.putString(key, value);
                            }
                        }
                        Log.d(logTag, "onNotification(), payload = " + payload);
                        notificationListener.onNotification(payload);
                    }
                }
            }
        });

        sendLongRequest(req);
    }

    private void unsubscribeNotification() {
        Log.w(logTag, "unsubscribeNotification(), mNotificationRequestId = " + notificationRequestId);
        // After unsubscribing, the callbacks are removed and the id cleared, which lets the next
        // non-null notification listener subscribe again.
        if (!TextUtils.isEmpty(notificationRequestId)) {
            JsonRequest req = new JsonRequest("UNSUBSCIBE_GCM_PUSH_NOTIFICATION");
            req.setRequestId(notificationRequestId);
            sendRequest(req, null);

            unregisterSubscribeListener(notificationRequestId);
            notificationRequestId = null;
        }
    }

    private void checkMainThread() {
        // Throws only when forceRunOnMainThread is set and the caller is off the main looper; with
        // the default false flag no thread is checked.
        if (Looper.myLooper() != Looper.getMainLooper() && forceRunOnMainThread) {
            throw new RuntimeException("Running on non-main thread is not allowed!");
        }
    }

    /////////////////////////MxBinderSdk public methods////////////////

    @Override
    public void init(Context context, BinderSdkConfig config) {
        // Can be called more than once. The context and receiver are set up only the first time,
        // and the core is created only when absent, but core init and all four subscriptions run
        // on every call.
        Log.i(logTag, "init config=" + config);
        checkMainThread();

        // Only the first non-null context is kept. Later init calls neither replace it nor
        // register the connectivity receiver again.
        if (mContext == null && context != null) {
            mContext = context;

            updateNetworkType(context);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            mContext.registerReceiver(networkChangeReceiver, intentFilter);
        }

        // A parser, database or log listener set before init is stored in a field and handed to
        // the core here when it is created.
        if (mCore == null) {
            mCore = new MxBinderSdkCoreWrapper();
            ((MxBinderSdkCoreWrapper)mCore).setIcalParserImpl(icalParserImpl);
            mCore.setMxBinderSdbDbImpl(sdkDbImpl);
            mCore.setOnNativeLogListener(nativeLogListener);
        }

        boolean bRet = mCore.init(mContext, config);
        // The cache path becomes the root for getResourceTempFolder.
        mDataRootFolder = config.cachePath;
        Log.d(logTag, "init(), bRet=" + bRet);
        Log.d(logTag, "init(), mDataRootFolder=" + mDataRootFolder);

        // java.util.Observable ignores an observer that is already added, so repeated init calls
        // do not double the update() calls.
        NetworkNotifier.getInstance().addObserver(this);

        subscribeConnectionStates();
        subscribeUserState();

        //订阅用户是否在某个ORG中的状态
        subscribeGroupState();

        //订阅云存储空间供应状态，是否超出云存储空间限制.
        subscribeStorageStatus();

        // Marks the SDK ready; cleanup does nothing except reset the detail code while this is
        // false.
        initialized = true;
    }

    @Override
    public void reconnectWithProxy(BinderSdkProxyConfig proxyConfig) {
        if (mCore == null) {
            Log.w(logTag, "reconnectWithProxy: invalid core sdk");
            return;
        }

        // A null config tells the core to reconnect without a proxy: the flags go as false, counts
        // and port as 0, and strings as empty.
        if (proxyConfig != null) {
            mCore.reconnectWithProxy(true, proxyConfig.httpEnabled, proxyConfig.socket5Enabled,
                    proxyConfig.httpsEnabled, proxyConfig.isSuccessed, proxyConfig.tryCounts,
                    proxyConfig.proxy, proxyConfig.port, proxyConfig.authentication,
                    proxyConfig.name, proxyConfig.pass);
        } else {
            mCore.reconnectWithProxy(false, false, false, false, false, 0, "", 0, false, "", "");
        }
    }

    @Override
    public void changeLanguage(String language) {
        Log.d(logTag, "changeLanguage: lang=" + language);
        // Null or empty language codes are only logged. Otherwise the request goes straight to the
        // core with no callback and no thread check.
        if (!android.text.TextUtils.isEmpty(language)) {
            final JsonRequest jsonRequest = new JsonRequest("UPDATE_LANGUAGE");
            jsonRequest.setRequestId(UUID.randomUUID().toString());

            jsonRequest.addDataItem("lang", language);
            Log.d(logTag, "changeLanguage(), req=" + jsonRequest);

            if (mCore != null) {
                mCore.sendRequest(jsonRequest, false);
            }
        } else {
            Log.w(logTag, "changeLanguage: invalid language code!");
        }
    }

    @Override
    public void cleanup() {
        Log.d(logTag, "cleanup() mIsInitialized=" + initialized);
        checkMainThread();
        // The detail code is reset before the initialized check, so even a cleanup on an
        // uninitialized SDK clears it.
        this.detailCode = 0;
        if (!initialized) {
            Log.w(logTag, "cleanup() SDK is invalid state!");
            return;
        }

        // The unsubscribes run before the core is dropped, because they send through the core and
        // unregisterSubscribeListener acts only while a core exists.
        if (mCore != null) {
            //取消订阅GCM推送
            unsubscribeNotification();
            //取消订阅ORG state
            unsubscribeGroupState();

            unsubscribeStorageStatus();

            // The connection and user state subscriptions are not sent an unsubscribe request.
            // Only their core callbacks are removed here, and their map entries go when
            // subscribeListeners is cleared below.
            if (connectionStateRequestId != null) {
                mCore.unregisterOnResponseListener(connectionStateRequestId);
            }
            if (userStateRequestId != null) {
                mCore.unregisterOnResponseListener(userStateRequestId);
            }
            // After this, mCore is null, so every later call falls into its no-core branch until
            // init builds a new core.
            mCore.cleanup();
            mCore = null;
        }

        // Event listeners and the single listeners set through setters are kept; only these lists
        // and maps are emptied.
        userStateListeners.clear();
        connectionStateListeners.clear();
        subscribeListeners.clear();
        sendNotificationOffMap.clear();

        NetworkNotifier.getInstance().deleteObserver(this);

        // mUserState becomes NONE rather than null, so the initial NONE report in
        // subscribeUserState does not repeat on a later init.
        mConnectionState = ConnectionState.NONE;
        connectionErrorReason = ConnectionErrorReason.NONE;
        connectionErrorType = ConnectionErrorType.NONE;
        mUserState = UserState.NONE;
        initialized = false;
        Log.d(logTag, "cleanup() end");
    }

    /**
     * Only NetworkType updates are recorded and forwarded. Without a core they are not forwarded,
     * and the next init does not replay them.
     */
    @Override
    public void update(Observable o, Object arg) {
        //网络状态变化
        if (arg instanceof NetworkType) {
            // Recorded even without a core, so isNetworkAvailable stays current.
            Log.d(logTag, "update(), network type: " + arg);
            networkType = (NetworkType) arg;

            if (mCore != null) {
                mCore.setReachabilityNetworkStatus(((NetworkType)arg).getCode());
            }
        }
    }

    @Override
    public void addEventListener(OnEventsListener listener) {
        // Null and duplicate listeners are ignored.
        if (listener != null && !eventListeners.contains(listener)) {
            eventListeners.add(listener);
        }
    }

    @Override
    public void removeEventListener(OnEventsListener listener) {
        if (listener != null) {
            eventListeners.remove(listener);
        }
    }

    @Override
    public void addUserStateListener(OnUserStateListener listener) {
        // A listener receives the current state and detail code at once, even when it was already
        // registered. Before the first init the state it receives is null.
        if (listener != null) {
            if (!userStateListeners.contains(listener)) {
                userStateListeners.add(listener);
            }
            listener.onUserStateChanged(mUserState, detailCode);
        }

    }

    @Override
    public void removeUserStateListener(OnUserStateListener listener) {
        if (listener != null) {
            userStateListeners.remove(listener);
        }
    }

    @Override
    public void addConnectionStateListener(OnConnectionStateListener listener) {
        // As with user state, the current connection state and error fields are delivered
        // immediately on registration.
        if (listener != null) {
            if (!connectionStateListeners.contains(listener)) {
                connectionStateListeners.add(listener);
            }
            listener.onConnectionStateChanged(mConnectionState, connectionErrorReason, connectionErrorType);
        }
    }

    @Override
    public void removeConnectionStateListener(OnConnectionStateListener listener) {
        if (listener != null) {
            connectionStateListeners.remove(listener);
        }
    }

    @Override
    public void setOnNotificationListener(OnNotificationListener listener) {
        notificationListener = listener;

        // A null listener only stops delivery; it does not unsubscribe. Repeated non-null calls
        // are absorbed by the guard in subscribeNotification.
        if (listener != null) {
            //订阅接收通知
            subscribeNotification();
        }
    }

    @Override
    public void setOnStorageUsageListener(
            OnStorageUsageListener storageListener) {
        // Only stored; storage pushes read this field each time they arrive, so replacing it takes
        // effect on the next push.
        storageUsageListener = storageListener;
    }

    @Override
    public void setOnUserOrgStateListener(
            OnUserOrgStateListener orgStateListener) {
        // Read by the group-state push handler, so a null listener silently drops org updates.
        userOrgStateListener = orgStateListener;
    }

    /**
     * Like the parser, a logger set before init is handed to the core when init makes it.
     */
    @Override
    public void setLogger(final ILogger logger) {
        // Wraps the logger for native output: Error goes to e, Warn to w, and every other level to
        // d. A null logger clears the native listener.
        nativeLogListener = logger == null ? null : new OnNativeLogListener() {
            @Override
            public void onOutputLocalLog(String tag, MXLogLevel level, String log) {
                if (level == MXLogLevel.Error) {
                    logger.e(tag, log);
                } else if (level == MXLogLevel.Warn) {
                    logger.w(tag, log);
                } else {
                    logger.d(tag, log);
                }
            }
        };

        // With a live core the change applies at once; otherwise the stored listener waits for
        // init.
        if (mCore != null) {
            mCore.setOnNativeLogListener(nativeLogListener);
        }
    }

    @Override
    public void setIcalParserImpl(IcalParser parser) {
        // Stored so init can hand it to a core created later, and passed on at once when a core
        // already exists.
        icalParserImpl = parser;

        if (mCore != null) {
            mCore.setIcalParserImpl(icalParserImpl);
        }
    }

    @Override
    public void setMxBinderSdbDbImpl(MxBinderSDKDB sdkDb) {
        sdkDbImpl = sdkDb;

        if (mCore != null) {
            mCore.setMxBinderSdbDbImpl(sdkDbImpl);
        }
    }

    @Override
    public String getResourceTempFolder() {
        // Returns an empty string before init has set a root. Otherwise it builds root/user/tmp/
        // and creates the folder if it is missing.
        if (mDataRootFolder == null) {
            Log.w(logTag, "root folder is null!");
            return "";
        }

        String strPath;

        String strUserId;
        if (TextUtils.isEmpty(getUserId())) {
            strUserId = ANONYMOUS_USER;
        } else {
            strUserId = getUserId();
        }
        StringBuffer objPath = new StringBuffer();
        objPath.append(mDataRootFolder);
        // A separator is added only when the root lacks one. For example, a root of /data/cache
        // with no user id gives /data/cache/anonymous/tmp/.
        if (!mDataRootFolder.endsWith(File.separator)) {
            objPath.append(File.separator);
        }
        objPath.append(strUserId);
        objPath.append(File.separator);
        objPath.append("tmp");
        objPath.append(File.separator);

        File objFolder = new File(objPath.toString());
        if (!objFolder.exists()) {
            objFolder.mkdirs();
        }
        strPath = objPath.toString();

        return strPath;
    }

    @Override
    public void uploadCrashReport(String file) {
        // A null path is only logged. Otherwise the request goes straight to the core with no
        // callback, and nothing is sent when there is no core.
        if (file == null) {
            Log.w(logTag, "<filePath> cannot be null!");
            return;
        }

        final JsonRequest jsonRequest = new JsonRequest("UPLOAD_CRASH_REPORT_FILE");
        jsonRequest.setRequestId(UUID.randomUUID().toString());

        jsonRequest.addDataItem("crash_file", file);
        Log.d(logTag, "uploadCrashReport(), req=" + jsonRequest);

        if (mCore != null) {
            mCore.sendRequest(jsonRequest, false);
        }
    }

    @Override
    public void updateDeviceToken(@NonNull String token,
                                  @Nullable String extra) {
        updateDeviceToken(token, null, null, extra, null);
    }

    @Override
    public void updateDeviceToken(@NonNull String token,
                                  @Nullable String vendor, @Nullable String extra,
                                  @Nullable String packageName, OnResponseListener listener) {
        // Delegates with a null account, so the plain UPDATE_DEVICE_TOKEN request is used.
        updateDeviceTokenWithAccount(null, token, vendor, extra, packageName, listener);
    }

    @Override
    public void updateDeviceTokenWithAccount(@NonNull String accountId,
                                             @NonNull String token,
                                             @Nullable String vendor, @Nullable String extra,
                                             @Nullable String packageName, OnResponseListener listener) {
        Log.d(logTag, "updateDeviceTokenWithAccount(), vendor=" + vendor + ", extra=" + extra
                + ", packageName=" + packageName);

        String requestName = "UPDATE_DEVICE_TOKEN";
        // A non-empty account switches to the by-account request and adds account_id. The token is
        // always sent, while vendor, extra and package are added only when non-empty.
        if (!android.text.TextUtils.isEmpty(accountId)) {
            requestName = "UPDATE_DEVICE_TOKEN_BY_ACCOUNT";
        }
        JsonRequest req = new JsonRequest(requestName);
        req.setRequestId(UUID.randomUUID().toString());
        if (!android.text.TextUtils.isEmpty(accountId)) {
            req.addDataItem("account_id", accountId);
        }
        if (!TextUtils.isEmpty(vendor)) {
            req.addDataItem("vendor", vendor);
        }
        req.addDataItem("device_token", token);
        if (!TextUtils.isEmpty(extra)) {
            req.addDataItem("vendor_ext", extra);
        }
        if (!TextUtils.isEmpty(packageName)) {
            req.addDataItem("app_id", packageName);
        }
        Log.d(logTag, "updateDeviceTokenWithAccount: req={}", req);
        // Goes through sendRequest, so the listener receives the done response and any progress,
        // and a missing core returns null.
        sendRequest(req, listener);
    }

    @Override
    public void statisticUserEnterForground() {
        Log.d(logTag, "statisticUserEnterForground() start");
        // Refreshes the network type before reporting the foreground event, so the core gets a
        // current type on return.
        updateNetworkType(mContext);

        JsonRequest req = new JsonRequest("enter_foreground");
        req.setRequestId(UUID.randomUUID().toString());
        if (mCore != null) {
            mCore.sendRequest(req, false);
        }
    }

    @Override
    public void setAppBackground() {
        Log.d(logTag, "setAppBackground() start");
        // Like the foreground call, this is fire-and-forget: no callback, and nothing is sent
        // without a core.
        JsonRequest req = new JsonRequest("app_background");
        req.setRequestId(UUID.randomUUID().toString());

        if (mCore != null) {
            mCore.sendRequest(req, false);
        }
    }

    @Override
    public void saveCacheToDisk() {
        Log.d(logTag, "saveCacheToDisk() start");
        // Asks the core to persist its cache. The result is not read, and nothing happens without
        // a core.
        JsonRequest req = new JsonRequest("SAVE_CACHE");
        req.setRequestId(UUID.randomUUID().toString());
        if (mCore != null) {
            mCore.sendRequest(req, false);
        }
    }

    @Override
    public JsonResponse sendRequest(JsonRequest req, OnResponseListener listener) {
        // Plain and bytes requests differ only in the flag passed to the core.
        return sendRequestInternal(req, listener, false);
    }

    @Override
    public JsonResponse sendBytesRequest(JsonRequest req, OnResponseListener listener) {
        return sendRequestInternal(req, listener, true);
    }

    @Override
    public void sendLongRequest(final JsonRequest request) {
        checkMainThread();
        if (mCore == null) {
            Log.e(logTag, "sendLongRequest invalid SDK or listener");
            return;
        }

        Log.v("###", "sendLongRequest: request={}", request);

        // The subscribe flag is forced on, and this object becomes the core listener, so pushes
        // for the id arrive in onResponse and are dispatched through subscribeListeners.
        request.setSubscribe(true);
        mCore.registerOnResponseListener(request.getRequestId(), this);
        MxBinderSdkCore.CoreRequestResult ret = mCore.sendRequest(request, false);

        // The synchronous result goes to onExecute, so the subscribe listener must be registered
        // before this call, as each subscribe method does. Unlike sendRequestInternal, the
        // response here is built from the text alone.
        OnSubscribeListener listener = subscribeListeners.get(request.getRequestId());
        if (listener != null) {
            listener.onExecute(new JsonResponse(ret.getResponse()), request.getRequestId());
        }
    }

    @Override
    public void unregisterLongRequest(JsonRequest request) {
        Log.d(logTag, "unregisterLongRequest requestId=" + request.getRequestId());
        // The callbacks are removed before the request is sent, so nothing the core returns for
        // this id afterwards is dispatched; the caller supplies the unsubscribe request type.
        unregisterSubscribeListener(request.getRequestId());

        if (mCore != null) {
            MxBinderSdkCore.CoreRetCode retCode = mCore.sendRequest(request, false).getCode();
            if (retCode == MxBinderSdkCore.CoreRetCode.RET_PENDING) {
            }
        }

    }

    @Override
    public void registerSubscribeListener(String requestId,
                                          OnSubscribeListener listener) {
        Log.d(logTag, "registerSubscribeListener requestId=" + requestId
                + " listener=" + listener);
        // An id that already has a listener keeps it, so a second registration under the same id
        // is ignored.
        if (subscribeListeners.get(requestId) == null) {
            subscribeListeners.put(requestId, listener);
        }
    }

    @Override
    public void unregisterSubscribeListener(String requestId) {
        Log.d(logTag, "unregisterLongRequest requestId=" + requestId);

        // Both the core callback and the map entry are removed only while a core exists.
        if (mCore != null) {
            mCore.unregisterOnResponseListener(requestId);
            subscribeListeners.remove(requestId);
        }

    }

    @Override
    public boolean getPropertyBoolValue(String strId, String strClass,
                                        String strName) {
        // Each property getter returns a fixed default without a core: false, null, -1, 0 or null
        // by type.
        if (mCore == null) {
            return false;
        }

        return mCore.getPropertyBoolValue(strId, strClass, strName);
    }

    @Override
    public String getPropertyStringValue(String strId, String strClass,
                                         String strName) {
        if (mCore == null) {
            return null;
        }

        return mCore.getPropertyStringValue(strId, strClass, strName);
    }

    @Override
    public long getPropertyLongValue(String strId, String strClass,
                                     String strName) {
        if (mCore == null) {
            return -1;
        }

        return mCore.getPropertyLongValue(strId, strClass, strName);
    }

    @Override
    public int getPropertyIntValue(String strId, String strClass,
                                   String strName) {
        if (mCore == null) {
            return 0;
        }

        return mCore.getPropertyIntValue(strId, strClass, strName);
    }

    @Override
    public ArrayList<String> getPropertyStringArrayValue(String strId,
                                                         String strClass, String strName) {
        if (mCore == null) {
            return null;
        }

        return mCore.getPropertyStringArrayValue(strId, strClass, strName);
    }

    @Override
    public boolean isSendNotificationOff(String strId) {
        // Ids never set read as false.
        Boolean bOff = sendNotificationOffMap.get(strId);
        if (bOff != null) {
            return bOff;
        }
        return false;
    }

    @Override
    public void setSendNotificationOff(String strId, boolean bSet) {
        sendNotificationOffMap.put(strId, bSet);
    }

    @Override
    public String getUserId() {
        return mUserId;
    }

    @Override
    public UserState getUserState() {
        return mUserState;
    }

    @Override
    public ConnectionState getConnectionState() {
        return mConnectionState;
    }

    @Override
    public boolean isNetworkAvailable() {
        return networkType != NetworkType.NONE;
    }

    @Override
    public boolean isLoggedIn() {
        // OFFLINE counts as logged in; only NONE, or null before init, does not.
        return (mUserState == UserState.OFFLINE
                || mUserState == UserState.ONLINE);
    }

/////////////////////////MxBinderSdk private members////////////////
    private final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        // Each connectivity or Wi-Fi state broadcast derives the network type again through
        // updateNetworkType.
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetworkType(context);
        }
    };

    /**
     * Null before init and after cleanup; every method that uses it checks for null first.
     */
    private MxBinderSdkCore mCore;

    private String mUserId;
    /**
     * Null until the first state is recorded; read by getUserState, isLoggedIn and the listener
     * callbacks.
     */
    private UserState mUserState;
    private ConnectionState mConnectionState = ConnectionState.NONE;
    private String mDataRootFolder;

    private OnNotificationListener notificationListener;
    private OnStorageUsageListener storageUsageListener;
    private OnUserOrgStateListener userOrgStateListener;

    /**
     * Set at the end of init and cleared at the end of cleanup.
     */
    private boolean initialized = false;

    /**
     * Kept so a parser, log listener or database set before init reaches the core when init
     * creates it.
     */
    private IcalParser icalParserImpl;
    private OnNativeLogListener nativeLogListener;
    private MxBinderSDKDB sdkDbImpl;

    /**
     * The first context given to init; used to register the receiver and to refresh the network
     * type when the app enters the foreground.
     */
    private Context mContext;

    /////////////////////////OnCoreResponseListener overriding////////////////

    @Override
    public void onResponse(String response, String requestId) {
        // Receives pushes for every long request and hands each one to the subscribe listener for
        // its id; pushes for ids with no listener are dropped.
        JsonResponse resp = new JsonResponse(response);

        OnSubscribeListener subscribeListener = subscribeListeners.get(requestId);
        if (subscribeListener != null) {
            subscribeListener.onResponse(resp, requestId);
        }
    }

    @Override
    public void setOnClearSortOrderListener(OnClearSortOrderListener listener) {
        // Called from the user-state handler with the pushed user id when a NONE state arrives
        // with a non-empty id.
        clearSortOrderListener = listener;
    }

    static {
        // Runs once when the class loads: the tracer is initialised, then both native libraries
        // are loaded before any instance can reach the core.
        MXTracer.init();
        System.loadLibrary("mxtp");
        System.loadLibrary("mxisdkcore");
    }
}
