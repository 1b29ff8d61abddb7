/*
 * Keeps a live subscription to the current user's "user_flows" list and sends one-off access and
 * dismiss requests for single flows. subscribe registers a listener under a fresh UUID and sends a
 * long subscribe request. The listener's onExecute path builds the initial list for the callback
 * passed to that subscribe call. Its onResponse path turns ADD, UPDATE and DELETE items into
 * notifications on the OnUserFlowCallback stored by init. Both paths share flowCache, so a given
 * id always maps to the same UserFlow instance; init should run before subscribe or change
 * notifications are skipped, and cleanup unregisters the listener.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkErrors;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserFlow;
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
import java.util.UUID;

public class UserFlowsInteractorImpl implements UserFlowsInteractor {

    private static final String TAG = "UserFlowsInteractorImpl";

    private final MxBinderSdk binderSdk;

    /**
     * Maps a flow id to the single UserFlow object handed out for it. Entries are added by list
     * and ADD handling, removed only by DELETE handling, and kept across unregisterSubscription
     * and resubscribe.
     */
    private Map<String, UserFlow> flowCache = new HashMap<>();

    /**
     * Id of the currently registered subscribe listener, or null when there is none; it is also
     * used as the request id of the subscribe request.
     */
    private String subscribeListenerId;

    /**
     * Receives created, updated and deleted notifications from handleUpdateResponse; while it is
     * null, those notifications are skipped.
     */
    private OnUserFlowCallback callback;

    public UserFlowsInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void init(OnUserFlowCallback callback) {
        this.callback = callback;
    }

    @Override
    public void subscribe(Interactor.Callback<List<UserFlow>> callback) {
        subscribe(false, callback);
    }

    @Override
    public void subscribe(boolean todoOnly, Interactor.Callback<List<UserFlow>> callback) {
        Log.i(TAG, "subscribe");
        // Drops any previous listener first, so repeated subscribe calls leave at most one
        // listener registered by this object.
        unregisterSubscription();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // The same UUID serves as the listener id here and as the request id below, which pairs
        // this request with the listener.
        subscribeListenerId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(subscribeListenerId,
                new MxBinderSdk.OnSubscribeListener() {
                    @Override
                    public void onExecute(JsonResponse response, String responseId) {
                        // onExecute delivers the full list to this call's callback, while
                        // onResponse sends later changes to the callback stored by init instead.
                        handleListResponse(response, callback);
                    }

                    @Override
                    public void onResponse(JsonResponse response, String responseId) {
                        handleUpdateResponse(response);
                    }
                });

        req.setRequestId(subscribeListenerId);
        req.setObjectId(binderSdk.getUserId());
        req.setSubscribe(true);
        req.addDataItem("property", "user_flows");
        if (todoOnly) {
            req.addFilter("is_todo");
        }
        Log.i(TAG, "subscribe(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void access(final UserFlow flow, Interactor.Callback<Void> callback) {
        Log.i(TAG, "access: flow={}", flow);
        if (flow == null) {
            Log.w(TAG, "access: <flow> must not be null!");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No flow object");
            }
            return;
        }

        final Interactor.Callback<Void> ret_callback = callback;
        JsonRequest req = new JsonRequest("ACCESS_USER_FLOW");
        req.setRequestId(UUID.randomUUID().toString());
        // The flow id goes in the item id slot here, whereas dismiss sends it as a "flow_id" data
        // item.
        req.setItemId(flow.getId());
        req.setObjectId(binderSdk.getUserId());
        Log.i(TAG, "access: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String responseId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (ret_callback != null) {
                        ret_callback.onCompleted(null);
                    }
                } else {
                    if (ret_callback != null) {
                        ret_callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void dismiss(final UserFlow flow, Interactor.Callback<Void> callback) {
        Log.i(TAG, "dismiss: flow={}", flow);
        if (flow == null) {
            Log.w(TAG, "dismiss: <flow> must not be null!");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No flow object");
            }
            return;
        }

        final Interactor.Callback<Void> ret_callback = callback;
        JsonRequest req = new JsonRequest("DISMISS_USER_FLOW");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("flow_id", flow.getId());
        Log.i(TAG, "dismiss: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String responseId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (ret_callback != null) {
                        ret_callback.onCompleted(null);
                    }
                } else {
                    if (ret_callback != null) {
                        ret_callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void cleanup() {
        unregisterSubscription();
    }

    /**
     * Builds the initial list in server order, reusing cached flows by id and creating, caching
     * and returning new ones for ids not yet seen. For example, items "a" and "b" with only "a"
     * cached give the cached "a" plus a new "b", which is now stored under "b". A null response
     * returns without calling the callback, and a success with no data or an empty "user_flows"
     * list completes with an empty list.
     */
    private void handleListResponse(JsonResponse response, Interactor.Callback<List<UserFlow>> callback) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            // Success
            List<UserFlow> flows = new ArrayList<>();

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> flowItems = datas.datasWithKey("user_flows");
                if (flowItems != null && !flowItems.isEmpty()) {
                    for (JsonResponseData item : flowItems) {
                        String itemId = item.stringValueWithKey("id");

                        UserFlow flow = flowCache.get(itemId);
                        if (flow == null) {
                            flow = new UserFlow();
                            flow.setObjectId(binderSdk.getUserId());
                            flow.setId(itemId);
                            flowCache.put(itemId, flow);
                        }
                        flows.add(flow);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(flows);
            }
        } else {
            // Failed
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Sorts each "user_flows" item by its operation. ADD reuses or creates the cached flow, UPDATE
     * reports only flows already cached, and DELETE removes the cache entry and reports it if one
     * existed. Other operation values are ignored, the lists are created lazily, and a null or
     * non-success response produces no callback at all.
     */
    private void handleUpdateResponse(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<UserFlow> createdFlows = null;
            List<UserFlow> updatedFlows = null;
            List<UserFlow> deletedFlows = null;

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> flowItems = datas.datasWithKey("user_flows");
                if (flowItems != null && !flowItems.isEmpty()) {
                    for (JsonResponseData item : flowItems) {
                        String itemId = item.stringValueWithKey("id");
                        String operation = item.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            UserFlow flow = flowCache.get(itemId);
                            if (flow == null) {
                                flow = new UserFlow();
                                flow.setObjectId(binderSdk.getUserId());
                                flow.setId(itemId);
                                flowCache.put(itemId, flow);
                            }
                            if (createdFlows == null) {
                                createdFlows = new ArrayList<>();
                            }
                            createdFlows.add(flow);
                        } else if ("UPDATE".equals(operation)) {
                            UserFlow flow = flowCache.get(itemId);
                            if (flow != null) {
                                if (updatedFlows == null) {
                                    updatedFlows = new ArrayList<>();
                                }
                                updatedFlows.add(flow);
                            }
                        } else if ("DELETE".equals(operation)) {
                            UserFlow flow = flowCache.remove(itemId);
                            if (flow != null) {
                                if (deletedFlows == null) {
                                    deletedFlows = new ArrayList<>();
                                }
                                deletedFlows.add(flow);
                            }
                        }
                    }
                }
            }
            // Notifications go out in the fixed order created, updated, deleted, each only when
            // its list is non-empty. With ADD x then DELETE x in one response, the same x object
            // is reported as created and then as deleted, and it ends up gone from flowCache.
            if (callback != null) {
                if (createdFlows != null && !createdFlows.isEmpty()) {
                    callback.onUserFlowsCreated(createdFlows);
                }
                if (updatedFlows != null && !updatedFlows.isEmpty()) {
                    callback.onUserFlowsUpdated(updatedFlows);
                }
                if (deletedFlows != null && !deletedFlows.isEmpty()) {
                    callback.onUserFlowsDeleted(deletedFlows);
                }
            }
        }
    }

    private void unregisterSubscription() {
        // The emptiness check makes a second call a no-op, because the id is set to null after
        // unregistering.
        if (!StringUtils.isEmpty(subscribeListenerId)) {
            binderSdk.unregisterSubscribeListener(subscribeListenerId);
            subscribeListenerId = null;
        }
    }
}
