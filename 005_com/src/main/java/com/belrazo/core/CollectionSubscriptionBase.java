/*
 * Keeps one long-lived server subscription for a collection and fans its replies out to a set of
 * listeners. Subclasses build the request, pick the response data and turn it into objects; this
 * base adds a random request id, registers a callback under it, and sends the request whenever
 * addListener is called while no id is held. The initial reply becomes onInit for each listener,
 * and later replies become deleted, updated and created batches. cleanup drops the listeners,
 * unregisters the id and asks the subclass to clear its objects.
 */
package com.belrazo.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

abstract class CollectionSubscriptionBase<T> {

    protected final MxBinderSdk sdk;
    /**
     * Log tag; protected and non-final so a subclass can replace it with its own name.
     */
    protected String tag = CollectionSubscriptionBase.class.getSimpleName();

    /**
     * Non-empty while a subscription is registered with the sdk. It is set in sendSubscribe before
     * any reply arrives and cleared on a failed initial reply or in stopSubscribe, so a later
     * addListener subscribes again.
     */
    private String requestId;

    /**
     * ArraySet rejects duplicates, so add returns false for a listener already present and
     * addListener then skips onInit.
     */
    private final Collection<MXObjectsListener2<T>> listeners = new ArraySet<>();

    CollectionSubscriptionBase(@NonNull MxBinderSdk sdk) {
        this.sdk = sdk;
    }

    @NonNull
    protected abstract Collection<T> fetchObjects();
    @NonNull
    protected abstract JsonRequest createRequest();
    protected abstract void clearObjects();
    @NonNull
    protected abstract Collection<JsonResponseData> getDatas(@Nullable JsonResponseData datas);
    @NonNull
    protected abstract Collection<T> parseObjects(@NonNull Collection<JsonResponseData> datas);
    protected abstract void parseChanges(@NonNull Collection<JsonResponseData> datas, @NonNull Collection<T> created, @NonNull Collection<T> updated, @NonNull Collection<T> deleted);

    private boolean isSubscribed() {
        return !TextUtils.isEmpty(requestId);
    }

    private void sendSubscribe() {
        JsonRequest req = createRequest();

        // A fresh id for each attempt: the callback is registered under it, and stopSubscribe uses
        // the same id to unregister.
        requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.setSubscribe(true);

        sdk.registerSubscribeListener(requestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String reqId) {
                if (!response.isRequestSuccess()) {
                    // Clearing the id makes isSubscribed false, so the next addListener sends a
                    // new subscribe request.
                    requestId = null;
                    Log.w(tag, "subscribe execute failed, code={}, msg={}", response.getErrorCode(), response.getErrorDescription());
                    return;
                }

                Collection<JsonResponseData> datas = getDatas(response.getDatas());
                Collection<T> objects = parseObjects(datas);
                Log.d(tag, "subscribe execute, size={}", objects.size());

                // The loop runs over a copy, so a listener can add or remove listeners inside
                // onInit without changing the set being iterated. Each listener also gets its own
                // list, so one listener altering it does not affect the next.
                Collection<MXObjectsListener2<T>> listenersCopy = new ArrayList<>(listeners);
                for (MXObjectsListener2<T> l : listenersCopy) {
                    l.onInit(new ArrayList<>(objects));
                }
            }

            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (!response.isRequestSuccess()) {
                    Log.w(tag, "subscribe update failed, code={}, msg={}", response.getErrorCode(), response.getErrorDescription());
                    return;
                }

                Collection<JsonResponseData> datas = getDatas(response.getDatas());
                int size = datas.size();

                Collection<T> created = new ArrayList<>(size);
                Collection<T> updated = new ArrayList<>(size);
                Collection<T> deleted = new ArrayList<>(size);
                parseChanges(datas, created, updated, deleted);
                Log.d(tag, "subscribe update, created={}, updated={}, deleted={}", created.size(), updated.size(), deleted.size());

                Collection<MXObjectsListener2<T>> listenersCopy;

                // Batches go out in the order deleted, updated, created, and an empty batch is
                // never sent. For example, a reply with one removal and two additions gives each
                // listener onDeleted with one item, then onCreated with two.
                if (!deleted.isEmpty()) {
                    listenersCopy = new ArrayList<>(listeners);
                    for (MXObjectsListener<T> l : listenersCopy) {
                        l.onDeleted(new ArrayList<>(deleted));
                    }
                }

                if (!updated.isEmpty()) {
                    listenersCopy = new ArrayList<>(listeners);
                    for (MXObjectsListener<T> l : listenersCopy) {
                        l.onUpdated(new ArrayList<>(updated));
                    }
                }

                if (!created.isEmpty()) {
                    listenersCopy = new ArrayList<>(listeners);
                    for (MXObjectsListener<T> l : listenersCopy) {
                        l.onCreated(new ArrayList<>(created));
                    }
                }
            }
        });

        Log.d(tag, "subscribe, req={}", req);
        sdk.sendLongRequest(req);
    }

    private void stopSubscribe() {
        if (!TextUtils.isEmpty(requestId)) {
            sdk.unregisterSubscribeListener(requestId);
            requestId = null;
        }

        // Runs even when no id was held, so cleanup always lets the subclass drop its objects.
        clearObjects();
    }

    public final Collection<T> getObjects() {
        // Returns whatever the subclass currently holds; no request is sent.
        return fetchObjects();
    }

    /**
     * A null or duplicate listener is not added, yet the request is still sent if no subscription
     * is held. When one is held, including while the initial reply is still pending, a newly added
     * listener gets the subclass's current objects through onInit at once.
     */
    public final void addListener(@Nullable MXObjectsListener2<T> listener) {
        boolean addSuccess = false;
        if (listener != null) {
            addSuccess = listeners.add(listener);
            if(!addSuccess) {
                Log.i(tag, "subscribe failed, add listener error!");
            }
        }

        Log.d(tag, "subscribe successfully, count={}", listeners.size());

        if(isSubscribed()) {
            //only if added success will dispatch the existed objects
            if(addSuccess) {
                listener.onInit(fetchObjects());
            }
            return;
        }

        sendSubscribe();
    }

    public final void removeListener(@Nullable MXObjectsListener2<T> listener) {
        if (listener == null) return;

        listeners.remove(listener);
    }

    /**
     * After this the instance holds no listeners and no subscription, and a later addListener
     * starts over.
     */
    final void cleanup() {
        listeners.clear();

        stopSubscribe();
    }
}
