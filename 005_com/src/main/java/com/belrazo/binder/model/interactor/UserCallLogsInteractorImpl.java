/*
 * Keeps a per-user cache of call-log entries keyed by server id, filled from binder SDK responses,
 * and sends create, update and delete requests for call logs. init must run first, because each
 * request method reads the object id of the stored user and pushed changes go to the listener set
 * there. subscribeCallLogs registers a listener under a fresh UUID. The first full list arrives
 * through onExecute into handleCallLogsResponse, and later pushes arrive through onResponse into
 * handleCallLogsUpdate, which sorts entries into created, updated and deleted lists. Each access
 * to the shared callLogs map is synchronized on the map. cleanup drops the subscription, empties
 * the cache and detaches the listener.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserCallLog;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class UserCallLogsInteractorImpl implements UserCallLogsInteractor {
    private static final String TAG = "UserCallLogsInteractorImpl";

    private final MxBinderSdk binderSdk;

    /**
     * Each id maps to one UserCallLog that is reused once created. Repeated list responses and ADD
     * pushes therefore hand out the same objects, and a caller holding one will see it again in
     * later update or delete notifications.
     */
    private final Map<String, UserCallLog> callLogs = new HashMap<>();

    /**
     * Doubles as the request id of the active subscription and the key of its registered listener.
     * It is null or empty when no subscription is active.
     */
    private String subscribeId;
    private UserObject currentUser;
    private OnUserCallLogCallback logCallback;

    public UserCallLogsInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
    }

    /**
     * A null response is only logged, and the callback is not invoked at all. On success, each id
     * in call_logs is looked up in the cache and a new entry is created only when absent; its
     * object id comes from MyProfileInteractorImpl's current user rather than from currentUser.
     * Any other response code goes to onError with the response's code and description.
     */
    private void handleCallLogsResponse(JsonResponse response,
                                        final Callback<List<UserCallLog>> callback) {
        if (response == null) {
            Log.w(TAG, "handleCallLogsResponse: no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            // This stays null when the data or its call_logs key is absent, so onCompleted can
            // receive null. An empty call_logs array gives an empty list instead.
            List<UserCallLog> callLogList = null;
            if (data != null) {
                List<JsonResponseData> callLogs = data.datasWithKey("call_logs");
                if (callLogs != null) {
                    callLogList = new ArrayList<>();
                    synchronized (this.callLogs) {
                        for (JsonResponseData callLog : callLogs) {
                            String logId = callLog.stringValueWithKey("id");
                            UserCallLog log = this.callLogs.get(logId);
                            if (log == null) {
                                log = new UserCallLog();
                                log.setId(logId);
                                log.setObjectId(MyProfileInteractorImpl.getInstance().getCurrentUser().getObjectId());
                                this.callLogs.put(logId, log);
                            }
                            callLogList.add(log);
                        }
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(callLogList);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Applies pushed changes, where each item carries an id and an operation. Example: items (a,
     * ADD), (b, UPDATE), (c, DELETE), with b and c cached and a not. Entry a is created and
     * cached, b is reported unchanged in the updated list, and c is removed and reported as
     * deleted. An UPDATE or DELETE for an uncached id is dropped, as is any other operation.
     * UPDATE does not alter fields of the cached object.
     */
    private void handleCallLogsUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleCallLogsUpdate(), no response content!");
            return;
        }

        // This check runs before parsing because ADD entries take their object id from
        // currentUser.
        if (!checkUserValid()) {
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            // The lists are allocated only when an entry of that kind appears, so a push
            // containing only DELETEs never builds the other two.
            List<UserCallLog> createdList = null;
            List<UserCallLog> updatedList = null;
            List<UserCallLog> deletedList = null;
            if (data != null) {
                List<JsonResponseData> callLogs = data.datasWithKey("call_logs");
                if (callLogs != null) {
                    synchronized (this.callLogs) {
                        for (JsonResponseData callLog : callLogs) {
                            String logId = callLog.stringValueWithKey("id");
                            String op = callLog.stringValueWithKey("operation");
                            if ("ADD".equals(op)) {
                                UserCallLog log = this.callLogs.get(logId);
                                if (log == null) {
                                    log = new UserCallLog();
                                    log.setId(logId);
                                    log.setObjectId(currentUser.getObjectId());
                                    this.callLogs.put(logId, log);
                                }
                                if (createdList == null) {
                                    createdList = new ArrayList<>();
                                }
                                createdList.add(log);
                            } else if ("UPDATE".equals(op)) {
                                UserCallLog log = this.callLogs.get(logId);
                                if (log != null) {
                                    if (updatedList == null) {
                                        updatedList = new ArrayList<>();
                                    }
                                    updatedList.add(log);
                                }
                            } else if ("DELETE".equals(op)) {
                                UserCallLog log = this.callLogs.remove(logId);
                                if (log != null) {
                                    if (deletedList == null) {
                                        deletedList = new ArrayList<>();
                                    }
                                    deletedList.add(log);
                                }
                            }
                        }
                    }
                }
            }

            // The listener runs outside the synchronized block, in the order created, updated,
            // deleted, and only for non-empty lists. A non-success response produces no
            // notification at all.
            if (logCallback != null) {
                if (createdList != null && !createdList.isEmpty())
                    logCallback.onUserCallLogsCreated(createdList);
                if (updatedList != null && !updatedList.isEmpty())
                    logCallback.onUserCallLogsUpdated(updatedList);
                if (deletedList != null && !deletedList.isEmpty())
                    logCallback.onUserCallLogsDeleted(deletedList);
            }
        }
    }

    private boolean checkUserValid() {
        if (currentUser == null) {
            Log.w(TAG, "checkUserValid: current user object is null!");
            return false;
        }
        return true;
    }

    /**
     * Unregisters the listener stored under subscribeId and clears the id, so a second call does
     * nothing.
     */
    private void unsubscribeCallLogs() {
        if (!StringUtils.isEmpty(subscribeId)) {
            binderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }

    /*************************************************************************
     * Override methods of UserCallLogsInteractor
     **************************************************************************/

    @Override
    public void init(UserObject user, OnUserCallLogCallback callback) {
        // Stores the user whose object id goes into every request, and the listener for pushed
        // changes. Neither value is checked here.
        this.currentUser = user;
        this.logCallback = callback;
    }

    /**
     * If the user is not valid, it returns without calling the callback. The callback receives the
     * initial list only; later changes go to the listener set in init.
     */
    @Override
    public void subscribeCallLogs(final Callback<List<UserCallLog>> callback) {
        if (!checkUserValid()) {
            return;
        }

        // The previous subscription must be dropped before subscribeId is replaced; otherwise its
        // listener would stay registered under an id this instance no longer tracks.
        unsubscribeCallLogs();

        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // The same UUID serves as the listener key and as the request id, which ties the SDK's
        // responses to this listener.
        subscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleCallLogsResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCallLogsUpdate(response);
            }
        });
        req.setRequestId(subscribeId);
        req.setObjectId(currentUser.getObjectId());
        // Marks the request as a subscription, so pushes after the first result reach onResponse.
        req.setSubscribe(true);

        req.addDataItem("property", "call_logs");

        Log.i(TAG, "subscribeCallLogs: req={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * A one-shot fetch. The result goes through handleCallLogsResponse, so the cache fills the
     * same way, but no later pushes follow and no subscription state changes.
     */
    @Override
    public void retrieveCallLogs(final Callback<List<UserCallLog>> callback) {
        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(currentUser.getObjectId());

        req.addDataItem("property", "call_logs");

        Log.i(TAG, "subscribeCallLogs: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCallLogsResponse(response, callback);
            }
        });
    }

    /**
     * A null param returns without invoking the callback. call_type, call_status, call_client_type
     * and peer_client_type are always sent; each string field is added only when non-empty. On
     * success a fresh UserCallLog with the returned call_log_id is handed to the callback without
     * entering callLogs, and null is handed when the response has no data.
     */
    @Override
    public void createCallLog(final CallLogParam param, final Callback<UserCallLog> callback) {
        if (param == null) {
            Log.w(TAG, "createCallLog: <param> cannot be null!");
            return;
        }

        final JsonRequest req = new JsonRequest("USER_CREATE_CALL_LOG");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(currentUser.getObjectId());

        req.addDataItem("call_type", param.callType);
        req.addDataItem("call_status", param.callStatus);
        req.addDataItem("call_client_type", param.clientType);

        if (!StringUtils.isEmpty(param.meetBinderId)) {
            req.addDataItem("board_id", param.meetBinderId);
        }

        if (!StringUtils.isEmpty(param.meetId)) {
            req.addDataItem("session_key", param.meetId);
        }

        if (!StringUtils.isEmpty(param.peerUserId)) {
            req.addDataItem("peer_user_id", param.peerUserId);
        }
        req.addDataItem("peer_client_type", param.peerClientType);
        if (!StringUtils.isEmpty(param.peerSipAddress)) {
            req.addDataItem("peer_sip_address", param.peerSipAddress);
        }

        Log.i(TAG, "createCallLog: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response == null) {
                    Log.w(TAG, "onResponse: no response content!");
                    return;
                }

                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    UserCallLog log = null;
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        String logId = data.stringValueWithKey("call_log_id");
                        log = new UserCallLog();
                        log.setObjectId(currentUser.getObjectId());
                        log.setId(logId);
                    }
                    if (callback != null) {
                        callback.onCompleted(log);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * A null log or invalid user returns without invoking the callback. The log's id goes in as
     * the item id, and only the status and a fixed client type are sent. Success completes with
     * null, and the cached object is left as it was.
     */
    @Override
    public void updateCallLog(final UserCallLog log, final int status, final Callback<Void> callback) {
        if (log == null) {
            Log.w(TAG, "updateCallLog: <log> cannot be null!");
            return;
        }

        if (!checkUserValid()) {
            return;
        }

        final JsonRequest req = new JsonRequest("USER_UPDATE_CALL_LOG");

        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(log.getId());
        req.setObjectId(currentUser.getObjectId());

        req.addDataItem("call_status", status);
        req.addDataItem("call_client_type", 10);

        Log.i(TAG, "updateCallLog: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.i(TAG, "updateCallLog: response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Works like the three-argument form, but also sends board_id and session_key entries, each
     * only when its source argument is non-empty.
     */
    @Override
    public void updateCallLog(final UserCallLog log,
                              final int status,
                              final String meetBinderId,
                              final String meetId,
                              final Callback<Void> callback) {
        if (log == null) {
            Log.w(TAG, "updateCallLog: <log> cannot be null!");
            return;
        }

        if (!checkUserValid()) {
            return;
        }

        final JsonRequest req = new JsonRequest("USER_UPDATE_CALL_LOG");

        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(log.getId());
        req.setObjectId(currentUser.getObjectId());

        req.addDataItem("call_status", status);

        if (!StringUtils.isEmpty(meetId)) {
            req.addDataItem("board_id", meetId);
        }

        if (!StringUtils.isEmpty(meetBinderId)) {
            req.addDataItem("session_key", meetBinderId);
        }

        req.addDataItem("call_client_type", 10);

        Log.i(TAG, "updateCallLog: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * The id is sent as call_log_id in the data rather than as the item id. The cache is not
     * changed here; entries leave it only in handleCallLogsUpdate or cleanup.
     */
    @Override
    public void deleteCallLog(final UserCallLog log, final Callback<Void> callback) {
        if (log == null) {
            Log.w(TAG, "deleteCallLog: <log> cannot be null!");
            return;
        }

        final JsonRequest req = new JsonRequest("USER_DELETE_CALL_LOG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(currentUser.getObjectId());
        req.addDataItem("call_log_id", log.getId());

        Log.i(TAG, "deleteCallLog: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void clearLogs() {
        // Only issues delete requests, so the map is not modified during iteration. Entries leave
        // it through handleCallLogsUpdate or cleanup.
        synchronized (callLogs) {
            Set<Map.Entry<String, UserCallLog>> entries = callLogs.entrySet();
            if (entries != null) {
                // A null callback is passed, so per-entry results are not reported, and an empty
                // cache sends no requests.
                for (Map.Entry<String, UserCallLog> entry : entries) {
                    deleteCallLog(entry.getValue(), null);
                }
            }
        }
    }

    /**
     * After this, pushes no longer reach this instance and no listener is set, while currentUser
     * keeps its value.
     */
    @Override
    public void cleanup() {
        unsubscribeCallLogs();

        synchronized (callLogs) {
            callLogs.clear();
        }

        logCallback = null;
    }
}
