/*
 * Mirrors a list property of one server object through the SDK: the first listener triggers a
 * long-lived subscribe request whose initial reply fills a local cache, and later replies are
 * split by the subclass into deleted, updated and created items that are sent to every listener.
 * Removing the last listener clears the cache and unregisters the subscription. retrieve answers
 * from the cache when it holds items, or else sends a one-off request. Subclasses supply parsing
 * and may add fields to outgoing requests.
 */
package com.belrazo.core;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;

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

/**
 * The basic & simple read-only repository for a list property of an object, specified by its data key.
 * It retrieves all data & subscribes to updates when the first listener is added.
 *
 * @param <T> The type of the listed objects.
 */
public abstract class MXObjectRepository<T> {
    private static final String TAG = MXObjectRepository.class.getSimpleName();
    private final MxBinderSdk mISDK;
    private final String mDataKey;
    protected final String mObjectId;
    /**
     * Its size drives the subscription: going from empty to one listener subscribes, and going
     * back to empty unsubscribes.
     */
    private final Set<MXObjectsListener<T>> mListeners = new ArraySet<>();
    /**
     * Cache filled only by the subscription's initial execute reply; cleared when subscribing, on
     * the last unsubscribe and on cleanup.
     */
    protected final List<T> mObjects = new ArrayList<>();
    /**
     * Id of the active subscribe request, used to unregister it; null when no subscription is
     * registered.
     */
    private String mRequestId;

    MXObjectRepository(@NonNull MxBinderSdk ISDK,
            @NonNull String objectId,
            @NonNull String dataKey) {
        mISDK = ISDK;
        mObjectId = objectId;
        mDataKey = dataKey;
    }

    /**
     * Example: adding A to an empty set sends the subscribe request; adding B afterwards only logs
     * count=2; adding A again fails the add and changes nothing.
     */
    public final void subscribe(@NonNull MXObjectsListener<T> listener) {
        boolean subscribed = !mListeners.isEmpty();

        if (!mListeners.add(listener)) {
            Log.i(TAG, "subscribe failed, add listener error!");
            return;
        }

        if (subscribed) {
            Log.d(TAG, "subscribe successfully, count={}", mListeners.size());
            return;
        }

        subscribe();
    }

    /**
     * Any call that leaves the set empty clears the cache and unsubscribes, even if the listener
     * was not held; the private unsubscribe is a no-op without a request id.
     */
    public final void unsubscribe(@NonNull MXObjectsListener<T> listener) {
        mListeners.remove(listener);

        if (mListeners.isEmpty()) {
            mObjects.clear();
            unsubscribe();
        }
    }

    /**
     * Uses a new random request id and a one-shot request, not the subscription id, so it does not
     * disturb the subscription.
     */
    public final List<T> retrieve() {
        ArrayList<T> objects = new ArrayList<>();
        if (!mObjects.isEmpty()) {
            objects.addAll(mObjects);
        } else {
            JsonRequest req = new JsonRequest("RETRIEVE_LIST");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(mObjectId);
            req.addDataItem("property", mDataKey);

            initRequest(req);

            Log.d(TAG, "retrieve, req={}", req);

            // The callback appends into the list that is returned, so whether the caller sees the
            // items depends on when the SDK invokes it.
            mISDK.sendRequest(req, (resp, requestId) -> {
                if (resp.isRequestSuccess()) {
                    Collection<JsonResponseData> items = parse(resp);
                    if (items == null) {
                        Log.w(TAG, "retrieve, data is empty! resp={}", resp);
                    } else {
                        objects.addAll(parseRetrieveResponse(items));
                        Log.d(TAG, "retrieve, objects={}", objects.toArray());
                    }
                } else {
                    Log.w(TAG, "retrieve failed, code={}, msg={}", resp.getErrorCode(),
                            resp.getErrorDescription());
                }
            });
        }

        return objects;
    }

    /**
     * Drops listeners without notifying them, then clears the cache and the subscription.
     */
    protected void cleanup() {
        mListeners.clear();
        mObjects.clear();
        unsubscribe();
    }

    /**
     * Called on both the one-off and the subscribe request after the base fields are set, so
     * subclasses can add or override request data.
     */
    protected void initRequest(JsonRequest request) {
    }

    /**
     * Get data from the response.
     *
     * @param datas The list of {@link JsonResponseData}
     * @return The list of target objects
     */
    protected abstract Collection<T> parseRetrieveResponse(
            @NonNull Collection<JsonResponseData> datas);

    /**
     * The subclass sorts each update item into the three output lists, which start empty on every
     * update.
     */
    protected abstract void parseSubscribeResponse(@NonNull Collection<JsonResponseData> datas,
                                                   @NonNull Collection<T> createdObjects,
                                                   @NonNull Collection<T> updatedObjects,
                                                   @NonNull Collection<T> deleteObjects);

    /**
     * The listener is registered under the new id before sendLongRequest, so it is already in
     * place when replies for that id arrive.
     */
    private void subscribe() {
        mObjects.clear();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        mRequestId = UUID.randomUUID().toString();
        mISDK.registerSubscribeListener(mRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                if (!resp.isRequestSuccess()) {
                    Log.w(TAG, "subscribe update failed, code={}, msg={}", resp.getErrorCode(),
                            resp.getErrorDescription());
                    return;
                }

                JsonResponseData data = resp.getDatas();
                if (data == null) {
                    Log.w(TAG, "subscribe update, no data content!");
                    return;
                }

                // Only items stored under this repository's data key are passed on; a reply
                // without them is dropped.
                Collection<JsonResponseData> items = data.datasWithKey(mDataKey);
                if (items == null) {
                    Log.w(TAG, "subscribe update, no {} content!", mDataKey);
                    return;
                }

                List<T> createdList = new ArrayList<>();
                List<T> updatedList = new ArrayList<>();
                List<T> deletedList = new ArrayList<>();

                parseSubscribeResponse(items, createdList, updatedList, deletedList);

                // Snapshot, so listeners that subscribe or unsubscribe during a callback do not
                // affect this round.
                ArraySet<MXObjectsListener<T>> listeners = new ArraySet<>(mListeners);

                // Sent as deleted, then updated, then created; empty lists send nothing.
                if (!deletedList.isEmpty()) {
                    for (MXObjectsListener<T> listener : listeners) {
                        listener.onDeleted(deletedList);
                    }
                    Log.d(TAG, "subscribe update, deleted={}", deletedList.toArray());
                }
                if (!updatedList.isEmpty()) {
                    for (MXObjectsListener<T> listener : listeners) {
                        listener.onUpdated(updatedList);
                    }
                    Log.d(TAG, "subscribe update, updated={}", updatedList.toArray());
                }

                if (!createdList.isEmpty()) {
                    for (MXObjectsListener<T> listener : listeners) {
                        listener.onCreated(createdList);
                    }
                    Log.d(TAG, "subscribe update, created={}", createdList.toArray());
                }
            }

            @Override
            public void onExecute(JsonResponse resp, String requestId) {
                Log.d(TAG, "subscribe execute, resp={}", resp.getCodeType());

                if (resp.isRequestSuccess()) {
                    Collection<JsonResponseData> items = parse(resp);
                    if (items == null) {
                        Log.w(TAG, "subscribe, data is empty! resp={}", resp);
                    } else {
                        mObjects.addAll(parseRetrieveResponse(items));
                        Log.d(TAG, "subscribe execute, objects={}", mObjects.toArray());
                    }
                } else {
                    Log.w(TAG, "subscribe execute failed, code={}, msg={}", resp.getErrorCode(),
                            resp.getErrorDescription());
                }
            }

        });

        req.setRequestId(mRequestId);
        req.setObjectId(mObjectId);
        req.addDataItem("property", mDataKey);
        req.setSubscribe(true);

        initRequest(req);

        Log.d(TAG, "subscribe, req={}", req);

        mISDK.sendLongRequest(req);
    }

    /**
     * Clearing the id makes repeated calls, such as from cleanup after the last unsubscribe, do
     * nothing.
     */
    private void unsubscribe() {
        if (!TextUtils.isEmpty(mRequestId)) {
            mISDK.unregisterSubscribeListener(mRequestId);
            mRequestId = null;
        }
    }

    /**
     * Null when the response has no data or none under the data key; callers log and skip in that
     * case.
     */
    private Collection<JsonResponseData> parse(JsonResponse resp) {
        JsonResponseData data = resp.getDatas();
        return data == null ? null : data.datasWithKey(mDataKey);
    }
}
