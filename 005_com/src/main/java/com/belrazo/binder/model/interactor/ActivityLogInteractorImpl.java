package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.util.Log;

import java.util.UUID;

/**
 * The interactor to access to POST activity log APIs.
 */
public class ActivityLogInteractorImpl implements ActivityLogInteractor {
    private static final String logTag = "ActivityLogInteractorImpl";

    /**
     * The holder class is loaded on the first getInstance() call, so the singleton is created
     * lazily and only once. The constructor is public, so separate instances can still be made.
     */
    private static class InstanceHolder {
        private static final ActivityLogInteractor instance = new ActivityLogInteractorImpl();
    }

    /**
     * Get the singleton of {@code ActivityLogInteractorImpl}
     */
    public static ActivityLogInteractor getInstance() {
        return InstanceHolder.instance;
    }

    // --------- private data --------
    private MxBinderSdk binderSdk;

    // ---- constructor ------
    public ActivityLogInteractorImpl() {
        // The SDK is captured once here. Every request later goes through this same reference.
        binderSdk = SdkFactory.getBinderSdk();
    }

    /**
     * Post activity log.
     *
     * @param actionGroupId: The action group ID.
     * @param actionTypeId: The action type ID.
     * @param ip: The IP address where the action / behavior is generated.
     * @param binderId: (optional) The binder ID that the action / behavior is generated at.
     * @param detail: The detail information of the action / behavior.
     */
    @Override
    public void postActivityLog(String actionGroupId, String actionTypeId, String ip, String binderId, String detail,
                         @NonNull final Callback<Void> callback) {
        // Passing null as accountId means no account_id item is added to the request.
        postActivityLog(null, actionGroupId, actionTypeId, ip, binderId, detail, callback);
    }

    /**
     * Post activity log.
     *
     * @param accountId: (optional) The account that the action / behavior is taken with.
     * @param actionGroupId: The action group ID.
     * @param actionTypeId: The action type ID.
     * @param ip: The IP address where the action / behavior is generated.
     * @param binderId: (optional) The binder ID that the action / behavior is generated at.
     * @param detail: The detail information of the action / behavior.
     */
    @Override
    public void postActivityLog(String accountId, String actionGroupId, String actionTypeId, String ip, String binderId,
                         String detail, @NonNull final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("POST_USER_ACTIVITY");
        String reqId = UUID.randomUUID().toString();
        req.setRequestId(reqId);

        // The request is addressed to the current SDK user, read each time a log is posted.
        req.setObjectId(binderSdk.getUserId());

        // The group, type, IP and detail items are always added, even when they are null. Only
        // board_id and account_id are left out when empty.
        req.addDataItem("action_group_id", actionGroupId);
        req.addDataItem("action_type_id", actionTypeId);
        req.addDataItem("platform", "Android");
        req.addDataItem("client_ip", ip);
        if (!TextUtils.isEmpty(binderId)) {
            req.addDataItem("board_id", binderId);
        }
        if (!TextUtils.isEmpty(accountId)) {
            req.addDataItem("account_id", accountId);
        }
        req.addDataItem("detail", detail);

        Log.i(logTag, "subscribe: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String sessionKey) {
                // The callback is used without a null check, so callers must always pass one, as
                // the @NonNull annotation requires.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    callback.onCompleted(null);
                }
                else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Nothing is held beyond the shared SDK reference, so there is nothing to release.
     */
    @Override
    public void cleanup() {
    }
}
