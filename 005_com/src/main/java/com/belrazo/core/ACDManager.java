/*
 * Keeps the current user's "acd_boards" collection as UserBinder objects, each built from a
 * response item's "id" and the owning user id. The base class is given the SDK, the user id and
 * that key. The two parse overrides turn a full retrieve response into a list, and turn
 * subscription deltas into changes to mObjects and to the added, updated and deleted collections.
 * leaveMessage sends a separate request and reports its outcome through a callback.
 */
package com.belrazo.core;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

public final class ACDManager extends ObjectSubscriptionBase<UserBinder> {
    /**
     * Kept here because leaveMessage sends its request directly through the SDK.
     */
    private MxBinderSdk sdk;

    public ACDManager(@NonNull MxBinderSdk sdk) {
        super(sdk, sdk.getUserId(), "acd_boards");
        this.sdk = sdk;
    }

    @Override
    protected Collection<UserBinder> parseRetrieveResponse(@NonNull Collection<JsonResponseData> dataSet) {
        // Builds a fresh list from the response; mObjects is not changed in this method.
        final Collection<UserBinder> result = new ArrayList<>();
        for (JsonResponseData data : dataSet) {
            String id = data.stringValueWithKey("id");
            result.add(new UserBinder(mObjectId, id));
        }

        return result;
    }

    @Override
    protected void parseSubscribeResponse(@NonNull Collection<JsonResponseData> dataSet, @NonNull Collection<UserBinder> added, @NonNull Collection<UserBinder> updated, @NonNull Collection<UserBinder> deleted) {
        for (JsonResponseData responseData : dataSet) {
            String id = responseData.stringValueWithKey("id");
            UserBinder binder = new UserBinder(mObjectId, id);
            String operation = responseData.stringValueWithKey("operation");
            // ADD and UPDATE are handled alike, and membership decides the outcome. An ADD for an
            // id already held is reported as updated, and an UPDATE for an unknown id is stored
            // and reported as added.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (mObjects.contains(binder)) {
                    updated.add(binder);
                } else {
                    mObjects.add(binder);
                    added.add(binder);
                }
            } else if ("DELETE".equals(operation)) {
                // Removes through the iterator so mObjects can be changed while it is being
                // walked. A DELETE for an id not held adds nothing to deleted, and operations
                // other than ADD, UPDATE and DELETE are ignored.
                for (Iterator<UserBinder> iterator = mObjects.iterator(); iterator.hasNext(); ) {
                    UserBinder tmp = iterator.next();
                    if (binder.equals(tmp)) {
                        iterator.remove();
                        deleted.add(tmp);
                    }
                }
            }


        }
    }

    public void leaveMessage(String tempBoardId, long todoSeq, long routingChannel, Interactor.Callback callback) {
        final JsonRequest req = new JsonRequest("ACD_SR_LEAVE_MESSAGE");
        // Each call gets a new random request id.
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("temp_board_id", tempBoardId);
        req.addDataItem("todo_sequence", todoSeq);
        req.addDataItem("routing_channel", routingChannel);
        Log.i("ACDManager", "leaveMessage req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String responseStr) {
                Log.i("ACDManager", "leaveMessage response={}", response);
                // Success completes the callback with null; failure passes the server's error code
                // and description to onError.
                if (response.isRequestSuccess()) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

}
