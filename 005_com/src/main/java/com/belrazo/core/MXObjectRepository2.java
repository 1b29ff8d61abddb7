/*
 * Keeps one server subscription per repository and fans its results out to registered listeners.
 * The first subscribe call sends a long-lived subscribe request tagged with a fresh request id.
 * The initial result reaches every listener through onInit, and later pushes are split into
 * deleted, updated and created lists. Listeners added while the id is set get the subclass's
 * cached objects instead of a new request. Subclasses supply the request, the parsing and the
 * cache, and clearAndUnsubscribe drops all listeners and ends the subscription.
 */
package com.belrazo.core;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public abstract class MXObjectRepository2<T> {
    protected String TAG = "MXObjectRepository2";

    protected final MxBinderSdk mISDK;
    /**
     * ArraySet rejects duplicates, so subscribing the same listener twice adds it once and the
     * second add returns false.
     */
    protected final Collection<MXObjectsListener2<T>> mListeners = new ArraySet<>();

    /**
     * Non-empty while a subscription is active or pending: it is set before the request is sent
     * and cleared on execute failure or cancel.
     */
    private String subscribeId;

    MXObjectRepository2(@NonNull MxBinderSdk isdk) {
        mISDK = isdk;
    }

    public final Collection<T> retrieve() {
        return getCachedObjects();
    }

    public final void subscribe(@Nullable MXObjectsListener2<T> listener) {
        boolean rc = false;
        if (listener != null) {
            rc = mListeners.add(listener);
            if (!rc) {
                Log.i(TAG, "subscribe failed, add listener error!");
            }
        }
        Log.d(TAG, "subscribe successfully, count={}", mListeners.size());
        // A null or duplicate listener gets no onInit, and with no subscription yet a request is
        // sent even if the listener was null.
        if (isSubscribed()) {
            // already subscribed: hand the cached objects to the newly added listener
            if (rc) {
                listener.onInit(getCachedObjects());
            }
        } else {
            sendSubscribeRequest();
        }
    }

    public final void unsubscribe(@Nullable MXObjectsListener2<T> listener) {
        if (listener == null) {
            return;
        }

        // Only removes the listener; the server subscription stays open even when no listeners
        // remain.
        mListeners.remove(listener);
    }

    @NonNull
    protected abstract Collection<T> getCachedObjects();

    @NonNull
    protected abstract JsonRequest createRequest();

    protected abstract void onUnsubscribed();

    @NonNull
    protected abstract Collection<JsonResponseData> parseData(@Nullable JsonResponseData jsonResponseData);

    @NonNull
    protected abstract Collection<T> parseSubscribeExecute(@NonNull Collection<JsonResponseData> responseDataCollection);

    protected abstract void parseSubscribeResponse(@NonNull Collection<JsonResponseData> responseDataCollection,
                                                  @NonNull Collection<T> created,
                                                  @NonNull Collection<T> updated,
                                                  @NonNull Collection<T> deleted);

    protected abstract void parseRetrieve(@NonNull Collection<JsonResponseData> responseDataCollection,
                                          @NonNull Collection<T> objects);

    private boolean isSubscribed() {
        return !TextUtils.isEmpty(subscribeId);
    }

    private void sendSubscribeRequest() {
        JsonRequest request = createRequest();
        // Assigning the id before sending means a subscribe call arriving before the first
        // response already sees isSubscribed() true and is served from the cache.
        subscribeId = UUID.randomUUID().toString();
        request.setRequestId(subscribeId);
        request.setSubscribe(true);

        mISDK.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String reqId) {
                if (!response.isRequestSuccess()) {
                    // Clearing the id lets the next subscribe call retry with a new request.
                    subscribeId = null;
                    Log.w(TAG, "subscribe execute failed, code={}, msg={}",
                            response.getErrorCode(), response.getErrorDescription());
                    return;
                }

                Collection<JsonResponseData> jrData = parseData(response.getDatas());
                Collection<T> objs = parseSubscribeExecute(jrData);
                Log.d(TAG, "subscribe execute, size={}", objs.size());

                // Iterating a snapshot lets a listener unsubscribe inside its callback, and each
                // listener gets its own copy of the list.
                for (MXObjectsListener2<T> listener : new ArrayList<>(mListeners)) {
                    listener.onInit(new ArrayList<>(objs));
                }
            }

            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (!response.isRequestSuccess()) {
                    Log.w(TAG, "subscribe update failed, code={}, msg={}",
                            response.getErrorCode(), response.getErrorDescription());
                    return;
                }

                Collection<JsonResponseData> data = parseData(response.getDatas());
                int size = data.size();
                Collection<T> objsCreated = new ArrayList<>(size);
                Collection<T> objsUpdate = new ArrayList<>(size);
                Collection<T> objsRemove = new ArrayList<>(size);
                parseSubscribeResponse(data, objsCreated, objsUpdate, objsRemove);

                Log.d(TAG, "subscribe update, created={}, updated={}, deleted={}", objsCreated.size(),
                        objsUpdate.size(), objsRemove.size());

                // Dispatch order is deleted, then updated, then created; empty groups are not
                // delivered.
                if (!objsRemove.isEmpty()) {
                    for (MXObjectsListener2<T> listener : new ArrayList<>(mListeners)) {
                        listener.onDeleted(new ArrayList<>(objsRemove));
                    }
                }

                if (!objsUpdate.isEmpty()) {
                    for (MXObjectsListener2<T> listener : new ArrayList<>(mListeners)) {
                        listener.onUpdated(new ArrayList<>(objsUpdate));
                    }
                }

                if (!objsCreated.isEmpty()) {
                    for (MXObjectsListener2<T> listener : new ArrayList<>(mListeners)) {
                        listener.onCreated(new ArrayList<>(objsCreated));
                    }
                }
            }
        });

        Log.d(TAG, "subscribe, req={}", request);
        mISDK.sendLongRequest(request);
    }

    private void cancelSubscription() {
        if (!TextUtils.isEmpty(subscribeId)) {
            mISDK.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }

        // Runs even when no subscription was active.
        onUnsubscribed();
    }

    /**
     * Package-private teardown that forgets every listener, then ends the subscription so a later
     * subscribe starts a fresh request.
     */
    final void clearAndUnsubscribe() {
        mListeners.clear();
        cancelSubscription();
    }
}
