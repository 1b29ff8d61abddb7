/*
 * Keeps one object's pins in step with the server on ObjectSubscriptionBase, subscribed under the
 * "pins" key, and sends requests to create and delete pins. Both parse methods turn response
 * entries into PinObjects keyed by the owning object ID and the entry's "id" value.
 * parseSubscribeResponse also updates mObjects and sorts each change into the added, updated and
 * removed collections it is given. createPin and deletePin send one JSON request each and report
 * only success or failure.
 */
package com.belrazo.core;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.PinObject;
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

public class PinManager extends ObjectSubscriptionBase<PinObject> {

    public final static String MX_ITEM_TYPE_FILE = "file";
    public final static String MX_ITEM_TYPE_TODO = "todo";
    public final static String MX_ITEM_TYPE_COMMENT = "comment";
    public final static String MX_ITEM_TYPE_TRANSACTION = "transaction";
    public final static String MX_ITEM_TYPE_SIGNATURE = "signature";

    private static final String TAG5 = "PinManager";
    private MxBinderSdk binderSdk;
    private String objectId;

    /**
     * objectId is the object that owns the pins; it goes to the base class and is kept here for
     * the requests.
     */
    public PinManager(@NonNull MxBinderSdk instance, String objectId) {
        super(instance, objectId, "pins");

        this.binderSdk = instance;
        this.objectId = objectId;
    }

    @Override
    protected Collection<PinObject> parseRetrieveResponse(@NonNull Collection<JsonResponseData> datas) {
        Collection<PinObject> pinObjects = new ArrayList<>();
        for (JsonResponseData data : datas) {

            // Only "id" is read, so each entry becomes a PinObject with no other data.
            String pinId = data.stringValueWithKey("id");
            PinObject pinObject = new PinObject(mObjectId, pinId);
            pinObjects.add(pinObject);
        }
        return pinObjects;
    }

    @Override
    protected void parseSubscribeResponse(@NonNull Collection<JsonResponseData> datas, @NonNull Collection<PinObject> added, @NonNull Collection<PinObject> updated, @NonNull Collection<PinObject> removed) {
        for (JsonResponseData data : datas) {
            String pinId = data.stringValueWithKey("id");
            PinObject pinObject = new PinObject(mObjectId, pinId);
            String operation = data.stringValueWithKey("operation");
            // ADD and UPDATE are handled alike: if mObjects already holds an object that
            // PinObject.equals matches, the pin is reported as updated; otherwise it is added to
            // mObjects and reported as added.
            if ("ADD".equals(operation) ||
                    "UPDATE".equals(operation)) {
                if (mObjects.contains(pinObject)) {
                    updated.add(pinObject);
                } else {
                    mObjects.add(pinObject);
                    added.add(pinObject);
                }
            } else if ("DELETE".equals(operation)) {
                // Removes every equal entry and reports the stored instance, not the one built
                // from the response. Any other operation value, or a missing one, is ignored.
                for (Iterator<PinObject> iterator = mObjects.iterator(); iterator.hasNext(); ) {
                    PinObject obj = iterator.next();

                    if (pinObject.equals(obj)) {
                        iterator.remove();
                        removed.add(obj);
                    }
                }
            }
        }
    }

    /**
     * The objectId parameter names the item being pinned and hides the field; the request's own
     * object ID is the owner, this.objectId. Each call uses a fresh random UUID as request ID, and
     * neither request method changes mObjects.
     */
    public void createPin(String objectType, String objectId, final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("CREATE_PIN");
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        request.setObjectId(this.objectId);
        request.addDataItem("base_object_type", objectType);
        request.addDataItem("base_object", objectId);
        Log.d(TAG5, "createPin(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                Log.d(TAG5, "createPin(), response={}", response);
                // Success passes null to onCompleted; any other code passes the response's error
                // code and description to onError.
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
     * Sends DELETE_PIN with the same data items as createPin, so it names the pinned item by type
     * and ID rather than by pin ID.
     */
    public void deletePin(String objectType, String objectId, final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("DELETE_PIN");
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        request.setObjectId(this.objectId);
        request.addDataItem("base_object_type", objectType);
        request.addDataItem("base_object", objectId);

        Log.d(TAG5, "deletePin(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                Log.d(TAG5, "deletePin(), response={}", response);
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
    public void cleanup() {
        super.cleanup();
    }
}
