/*
 * Keeps an id-keyed cache of one organisation's group binders in step with the server. Call init
 * first to set the org id, the event listener and the SDK. subscribe then registers a listener
 * under a new UUID and sends a long, subscribed RETRIEVE_LIST request for "boards" under that id.
 * The first reply rebuilds the cache and gives the caller a snapshot list; later pushes report
 * last-feed events, or apply ADD, UPDATE and DELETE changes and announce each non-empty group.
 * cleanup, or a repeated subscribe, unregisters the listener.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.GroupBinder;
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

public class GroupBindersInteractorImpl implements GroupBindersInteractor {

    private final static String LOG_TAG = "GroupBindersInteractorImpl";

    /**
     * Keys are board ids. The initial list fills this map, and ADD and DELETE pushes change it.
     */
    private final Map<String, GroupBinder> groupBinders = new HashMap<>();
    private MxBinderSdk binderSdk;

    private OnGroupBinderCallback groupBinderCallback;
    private String orgId;

    /**
     * Non-null only from subscribe until unregisterSubscription. It is both the listener key and
     * the RETRIEVE_LIST request id.
     */
    private String subscriptionId;

    /**
     * A null response is only logged, and the callback is not told. On success the cache is
     * cleared first, so it holds exactly the ids in this reply as new GroupBinder objects.
     */
    private void handleRetrieveListResponse(JsonResponse response, Interactor.Callback<List<GroupBinder>> callback) {
        if (response == null) {
            Log.w(LOG_TAG, "handleRetrieveListResponse(), no response");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            groupBinders.clear();
            List<JsonResponseData> dataList = response.getDatas().datasWithKey("boards");
            if (dataList != null) {
                for (JsonResponseData respData : dataList) {
                    String id = respData.stringValueWithKey("id");
                    // If the same id appears twice in one reply, the first object is kept.
                    if (groupBinders.get(id) == null) {
                        GroupBinder groupBinder = new GroupBinder(binderSdk, orgId, id);
                        groupBinders.put(id, groupBinder);
                    }
                }
            }
            if (callback != null) {
                // A copy is handed over, so later pushes that change the cache do not change the
                // caller's list. Its order follows the HashMap and is unspecified.
                callback.onCompleted(new ArrayList<GroupBinder>(groupBinders.values()));
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    private void handleRetrieveListUpdates(JsonResponse jsonResponse) {
        if (jsonResponse == null) {
            Log.w(LOG_TAG, "handleRetrieveListUpdates(), no response");
            return;
        }
        if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData datas = jsonResponse.getDatas();
            if (datas == null) {
                return;
            }
            // A push that has "event" goes down the event branch only, and its "boards" list, if
            // any, is not read.
            if (datas.hasKey("event")) {
                List<JsonResponseData> dataList = datas.datasWithKey("event");
                if (dataList != null) {
                    for (JsonResponseData data : dataList) {
                        String name = data.stringValueWithKey("name");
                        if ("GROUP_BOARD_UPDATE".equals(name)) {
                            String groupBinderId = data.stringValueWithKey("group_board_id");
                            // This is a look-up only: an id not in the cache yields null for the
                            // callback.
                            GroupBinder groupBinder = groupBinders.get(groupBinderId);
                            if (groupBinderCallback != null) {
                                groupBinderCallback.onLastFeedUpdated(groupBinder);
                            }
                        }
                    }
                }
            } else {
                List<GroupBinder> updated = new ArrayList<>();
                List<GroupBinder> created = new ArrayList<>();
                List<GroupBinder> deleted = new ArrayList<>();
                List<JsonResponseData> dataList = datas.datasWithKey("boards");
                if (dataList != null) {
                    for (JsonResponseData respData : dataList) {
                        String id = respData.stringValueWithKey("id");
                        String operation = respData.stringValueWithKey("operation");
                        GroupBinder groupBinder;
                        // ADD on an id that is already cached reuses the object but still reports
                        // it as created. UPDATE and DELETE for unknown ids, and any other
                        // operation value, are dropped.
                        if ("ADD".equals(operation)) {
                            groupBinder = groupBinders.get(id);
                            if (groupBinder == null) {
                                groupBinder = new GroupBinder(binderSdk, orgId, id);
                                groupBinders.put(id, groupBinder);
                            }
                            created.add(groupBinder);
                        } else if ("UPDATE".equals(operation)) {
                            groupBinder = groupBinders.get(id);
                            if (groupBinder != null) {
                                updated.add(groupBinder);
                            }
                        } else if ("DELETE".equals(operation)) {
                            groupBinder = groupBinders.remove(id);
                            if (groupBinder != null) {
                                deleted.add(groupBinder);
                            }
                        }
                    }
                }
                // Cache changes are applied even when no listener is set. Groups are announced in
                // the order created, updated, deleted, and empty groups are skipped.
                if (groupBinderCallback != null) {
                    if (!created.isEmpty()) {
                        groupBinderCallback.onGroupBindersCreated(created);
                    }
                    if (!updated.isEmpty()) {
                        groupBinderCallback.onGroupBindersUpdated(updated);
                    }
                    if (!deleted.isEmpty()) {
                        groupBinderCallback.onGroupBindersDeleted(deleted);
                    }
                }
            }
        }
    }

    /**
     * StringUtils.isEmpty also covers null. Clearing the id makes repeated calls no-ops.
     */
    private void unregisterSubscription() {
        if (!StringUtils.isEmpty(subscriptionId)) {
            binderSdk.unregisterSubscribeListener(subscriptionId);
            subscriptionId = null;
        }
    }

    /**
     * A null callback yields a null listener, which is passed on to sendRequest. A null response
     * is ignored, and success completes with null as the Void result.
     */
    private static MxBinderSdk.OnResponseListener createResponseListener(final Interactor.Callback<Void> callback) {
        MxBinderSdk.OnResponseListener listener = null;
        if (callback != null) {
            listener = new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    if (response == null) {
                        return;
                    }
                    if (JsonResponse.ResponseCodeType.SUCCESS == response.getCodeType()) {
                        callback.onCompleted(null);
                    } else {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            };
        }
        return listener;
    }

    @Override
    public void init(String orgId, OnGroupBinderCallback listener) {
        // Only orgId is checked; the listener may be null, since every use tests it.
        if (orgId == null) {
            throw new IllegalArgumentException("Org id cannot be null!");
        }
        this.orgId = orgId;
        this.groupBinderCallback = listener;
        this.binderSdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void subscribe(final Interactor.Callback<List<GroupBinder>> callback) {
        // Any earlier subscription is dropped first, so this instance keeps at most one registered
        // listener.
        unregisterSubscription();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        subscriptionId = UUID.randomUUID().toString();
        // The listener is registered under the new id before the request carrying that same id is
        // sent.
        binderSdk.registerSubscribeListener(subscriptionId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String arg) {
                handleRetrieveListUpdates(jsonResponse);
            }

            @Override
            public void onExecute(JsonResponse jsonResponse, String arg) {
                handleRetrieveListResponse(jsonResponse, callback);
            }
        });
        req.setRequestId(subscriptionId);
        req.setObjectId(orgId);
        req.setSubscribe(true);
        req.addDataItem("property", "boards");

        Log.i(LOG_TAG, "subscribe(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void subscribeGroupBinder(@NonNull GroupBinder groupBinder, Interactor.Callback<Void> callback) {
        // The binder supplies only its integration sequence. The outcome reaches the callback
        // through createResponseListener.
        JsonRequest req = new JsonRequest("add_integration");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(orgId);
        req.addDataItem("integration_sequence", groupBinder.getIntegrationSequence());

        binderSdk.sendRequest(req, createResponseListener(callback));
    }

    @Override
    public void unsubscribeGroupBinder(@NonNull GroupBinder groupBinder, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("remove_integration");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(orgId);
        req.addDataItem("integration_sequence", groupBinder.getIntegrationSequence());

        binderSdk.sendRequest(req, createResponseListener(callback));
    }

    @Override
    public void cleanup() {
        // Only the listener is dropped: the cache and event listener stay, so subscribe can be
        // called again.
        unregisterSubscription();
    }

}
