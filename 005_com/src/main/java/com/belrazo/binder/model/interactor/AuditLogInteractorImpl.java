/*
 * Delivers server audit-log events to one registered callback. init stores the callback, and
 * subscribe opens a long-lived SUBSCRIBE_USER_AUDIT_LOG request for the current user, routing each
 * response to handleResponse. handleResponse turns the "audit_log" data into an AuditLogEvent.
 * cleanup sends the matching unsubscribe under the same request id and drops the listener.
 * subscribeId is the shared state: it marks an open subscription, so a second subscribe does
 * nothing until cleanup clears it.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Receive & parse audit log events.
 */
public class AuditLogInteractorImpl implements AuditLogInteractor {
    private static final String logTag = "AuditLogInteractorImpl";

    /**
     * The holder class creates the singleton lazily on the first getInstance call, relying on JVM
     * class initialisation.
     */
    private static class InstanceHolder {
        public static final AuditLogInteractor instance = new AuditLogInteractorImpl();
    }

    public static AuditLogInteractor getInstance() {
        return InstanceHolder.instance;
    }

    private MxBinderSdk binderSdk;
    private String subscribeId;

    /**
     * Set by init. If it is still null when events arrive, the events are parsed and then dropped.
     */
    private AuditLogInteractor.OnAuditLogCallback callback;

    // ---- constructor ------
    public AuditLogInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
    }

    private void handleResponse(JsonResponse response) {
        // Non-success responses, and responses without an "audit_log" object, are ignored without
        // any log.
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData resp = response.getDatas();
            if (resp != null) {
                JsonResponseData data = resp.dataWithKey("audit_log");
                if (data != null) {
                    Map<String,String> extra = new HashMap<>();

                    int actionId = data.intValueWithKey("action_id");
                    String boardId = data.stringValueWithKey("board_id");
                    long feedId = data.longValueWithKey("feed_id");

                    // Only non-empty string values from extra_info are copied. For example,
                    // {"a":"x","b":""} yields a map holding just a=x.
                    JsonResponseData subData = data.dataWithKey("extra_info");
                    if (subData != null) {
                        List<String> keyList = subData.getKeys();
                        if (keyList != null) {
                            for (String key : keyList) {
                                String value = subData.stringValueWithKey(key);
                                if (!StringUtils.isEmpty(value)) {
                                    extra.put(key, value);
                                }
                            }
                        }
                    }

                    AuditLogInteractor.AuditLogEvent event = new AuditLogInteractor.AuditLogEvent();
                    event.actionId = actionId;
                    event.binderId = boardId;
                    event.feedId   = feedId;
                    event.extraInfo = extra;

                    if (callback != null) {
                        callback.onLogEvent(event);
                    }
                }
            }
        }
    }

    @Override
    public void init(OnAuditLogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void subscribe() {
        // This guard allows one subscription at a time. The generated id serves as both the
        // request id and the listener key.
        if(StringUtils.isEmpty(subscribeId)) {
            subscribeId = UUID.randomUUID().toString();
            JsonRequest request = new JsonRequest("SUBSCRIBE_USER_AUDIT_LOG");
            request.setRequestId(subscribeId);
            request.setObjectId(binderSdk.getUserId());

            // The listener is registered before the long request goes out, so it is in place for
            // the first response under this id.
            binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
                @Override
                public void onExecute(JsonResponse response, String sessionKey) {
                    // Not handled.
                }

                @Override
                public void onResponse(JsonResponse response, String sessionKey) {
                    handleResponse(response);
                }
            });

            Log.i(logTag, "subscribe: req={}", request);
            binderSdk.sendLongRequest(request);
        }
    }

    @Override
    public void cleanup() {
        // The unsubscribe reuses subscribeId as its request id. Clearing the id afterwards lets a
        // later subscribe open a new subscription.
        if(!StringUtils.isEmpty(subscribeId)) {
            Log.i(logTag, "cleanup");
            JsonRequest request = new JsonRequest("UNSUBSCRIBE_USER_AUDIT_LOG");
            request.setRequestId(subscribeId);
            request.setObjectId(binderSdk.getUserId());
            // Sent with no listener, so the unsubscribe result is not checked.
            binderSdk.sendRequest(request, null);
            binderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }
}
