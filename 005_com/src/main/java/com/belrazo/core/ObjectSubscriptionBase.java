/*
 * Subscribes to one list property of one server object and mirrors it for a set of listeners. The
 * first subscribe into an empty listener set sends a RETRIEVE_LIST request flagged to subscribe.
 * Its initial reply fills mObjects, and later replies are parsed by the subclass into deleted,
 * updated and created batches handed to every listener. Removing the last listener clears mObjects
 * and unregisters the request id. retrieve serves mObjects when it is non-empty and otherwise
 * sends a one-off request without the subscribe flag.
 */
package com.belrazo.core;

import android.support.annotation.NonNull;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

abstract class ObjectSubscriptionBase<T> {

    private static final String TAG = "b";

    protected final String mObjectId;
    private final MxBinderSdk sdk;
    /**
     * Key read from each reply's data, and the value sent as the request's property field.
     */
    private final String propertyName;
    /**
     * ArraySet rejects duplicates, which subscribe relies on to ignore a listener already present.
     */
    private final Set<MXObjectsListener<T>> listeners = new ArraySet<>();
    /**
     * Objects from the initial subscribe reply. onResponse in this class does not modify it; any
     * change there is made by parseSubscribeResponse, which can reach it because it is protected.
     */
    protected final List<T> mObjects = new ArrayList<>();

    /**
     * Id of the live subscription, or null when none is registered.
     */
    private String requestId;

    ObjectSubscriptionBase(@NonNull MxBinderSdk sdk, @NonNull String objectId, @NonNull String property) {
        this.sdk = sdk;
        this.mObjectId = objectId;
        this.propertyName = property;
    }

    //init request properties here
    protected void initRequest(JsonRequest request) {

    }

    protected abstract Collection<T> parseRetrieveResponse(@NonNull Collection<JsonResponseData> datas);

    protected abstract void parseSubscribeResponse(@NonNull Collection<JsonResponseData> datas, @NonNull Collection<T> created, @NonNull Collection<T> updated, @NonNull Collection<T> deleted);

    private void startSubscription() {
        // Cleared first so the initial reply does not stack on objects from an earlier
        // subscription.
        mObjects.clear();

        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        requestId = UUID.randomUUID().toString();

        // The callback is registered under the id before the request is sent.
        sdk.registerSubscribeListener(requestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String reqId) {
                Log.d(TAG, "subscribe execute, resp={}", response.getCodeType());

                if (!response.isRequestSuccess()) {
                    Log.w(TAG, "subscribe execute failed, code={}, msg={}", response.getErrorCode(), response.getErrorDescription());
                    return;
                }

                Collection<JsonResponseData> datas = extractDatas(response);
                // A missing data object and a missing property key both come back as null, leaving
                // mObjects empty.
                if (null == datas) {
                    Log.w(TAG, "subscribe, data is empty! resp={}", response);
                    return;
                }

                mObjects.addAll(parseRetrieveResponse(datas));
                Log.d(TAG, "subscribe execute, objects={}", mObjects.toArray());
            }

            @Override
            public void onResponse(JsonResponse jsonResponse, String reqId) {
                if (!jsonResponse.isRequestSuccess()) {
                    Log.w(TAG, "subscribe update failed, code={}, msg={}", jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                    return;
                }

                JsonResponseData jdResponse = jsonResponse.getDatas();
                if (null == jdResponse) {
                    Log.w(TAG, "subscribe update, no data content!");
                    return;
                }

                Collection<JsonResponseData> datas = jdResponse.datasWithKey(propertyName);
                if (null == datas) {
                    Log.w(TAG, "subscribe update, no {} content!", propertyName);
                    return;
                }

                List<T> created = new ArrayList<>();
                List<T> updated = new ArrayList<>();
                List<T> deleted = new ArrayList<>();

                parseSubscribeResponse(datas, created, updated, deleted);

                // Iterates a copy of the listener set, so listeners may subscribe or unsubscribe
                // during dispatch. The same created, updated and deleted lists are passed to every
                // listener.
                Set<MXObjectsListener<T>> listeners = new ArraySet<>(ObjectSubscriptionBase.this.listeners);

                // Batches go out as deleted, updated, then created, and an empty batch is skipped.
                if (!deleted.isEmpty()) {
                    for (MXObjectsListener<T> l : listeners) {
                        l.onDeleted(deleted);
                    }
                    Log.d(TAG, "subscribe update, deleted={}", deleted.toArray());
                }

                if (!updated.isEmpty()) {
                    for (MXObjectsListener<T> l : listeners) {
                        l.onUpdated(updated);
                    }
                    Log.d(TAG, "subscribe update, updated={}", updated.toArray());
                }

                if (!created.isEmpty()) {
                    for (MXObjectsListener<T> l : listeners) {
                        l.onCreated(created);
                    }
                    Log.d(TAG, "subscribe update, created={}", created.toArray());
                }
            }
        });

        req.setRequestId(requestId);
        req.setObjectId(mObjectId);
        req.addDataItem("property", propertyName);
        req.setSubscribe(true);

        initRequest(req);

        Log.d(TAG, "subscribe, req={}", req);
        sdk.sendLongRequest(req);
    }

    private void stopSubscription() {
        if (!TextUtils.isEmpty(requestId)) {
            sdk.unregisterSubscribeListener(requestId);
            requestId = null;
        }
    }

    /**
     * Returns null when the reply has no data object; otherwise returns whatever datasWithKey
     * gives for the property key.
     */
    private Collection<JsonResponseData> extractDatas(JsonResponse response) {
        JsonResponseData jdData = response.getDatas();
        if (null == jdData) {
            return null;
        }

        return jdData.datasWithKey(propertyName);
    }

    public final void subscribe(@NonNull MXObjectsListener<T> listener) {
        // first holds whether the set already had listeners. In that case adding one only logs;
        // only a listener added to an empty set starts the subscription. A duplicate is rejected
        // before either path.
        boolean first = !listeners.isEmpty();
        if (!listeners.add(listener)) {
            Log.i(TAG, "subscribe failed, add listener error!");
            return;
        }

        if(first) {
            Log.d(TAG, "subscribe successfully, count={}", listeners.size());
            return;
        }

        startSubscription();
    }

    /**
     * When the last listener goes, the cached objects are dropped and the subscription is
     * unregistered, so the next subscribe starts a fresh one. Removing an unknown listener while
     * the set is empty does the same.
     */
    public final void unsubscribe(@NonNull MXObjectsListener<T> listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            mObjects.clear();
            stopSubscription();
        }
    }

    public final List<T> retrieve() {
        // With mObjects non-empty the result is a copy of it. Otherwise this list is returned
        // right after sendRequest, and the response listener appends the parsed objects to this
        // same list when it runs.
        final ArrayList<T> results = new ArrayList<T>();

        if (!mObjects.isEmpty()) {
            results.addAll(mObjects);
            return results;
        }

        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mObjectId);
        req.addDataItem("property", propertyName);
        initRequest(req);

        Log.d(TAG, "retrieve, req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (!response.isRequestSuccess()) {
                    Log.w(TAG, "retrieve failed, code={}, msg={}", response.getErrorCode(), response.getErrorDescription());
                    return;
                }

                Collection<JsonResponseData> datas = extractDatas(response);
                if (null == datas) {
                    Log.w(TAG, "retrieve, data is empty! resp={}", response);
                    return;
                }

                results.addAll(parseRetrieveResponse(datas));

                Log.d(TAG, "retrieve, objects={}", results.toArray());
            }
        });

        return results;
    }

    /**
     * Empties listeners and mObjects and unregisters the subscription; a later subscribe starts a
     * new request.
     */
    protected void cleanup() {
        listeners.clear();
        mObjects.clear();

        stopSubscription();
    }
}
