/*
 * Keeps the signed-in user's presence in step with the server through the SDK. One shared
 * long-lived subscription feeds every registered listener. One-shot requests query presence for
 * given users or online contacts, and update the user's own status or out-of-office window. The
 * subscription opens only when the first listener is added, and its SDK listener is dropped when
 * the last one leaves or cleanup runs; subscribeId records whether one is registered. Every reply
 * carrying presence rows goes through toPresenceDataList, and a failed user query falls back to a
 * local-only query.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.Nullable;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PresenceInteractorImpl implements PresenceInteractor {
    private static final String TAG = "PresenceInteractorImpl";
    private final MxBinderSdk binderSdk;
    /**
     * Distinct listeners; the size of this set decides when the shared subscription starts (first
     * add) and stops (last remove).
     */
    private final Set<OnPresenceSubscribeListener> listeners = new ArraySet<>();
    /**
     * Request id of the open subscription and also the key of its SDK listener; null when none is
     * registered.
     */
    private String subscribeId = null;

    public PresenceInteractorImpl(MxBinderSdk sdk) {
        binderSdk = sdk;
    }

    @Override
    public void subscribe(final OnPresenceSubscribeListener listener) {
        if (listener == null) {
            return;
        }
        // A listener already in the set is ignored, so registering it twice neither duplicates
        // updates nor opens a second subscription.
        if (!listeners.add(listener)) {
            return;
        }
        //first listener
        if (listeners.size() == 1) {
            // The same random id is both the listener key and the request id, which is how the SDK
            // routes pushed updates back to this listener; unsubscribe and cleanup use it to
            // detach.
            subscribeId = UUID.randomUUID().toString();
            binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
                @Override
                public void onExecute(JsonResponse response, String subscribeForBinderId) {

                }

                @Override
                public void onResponse(JsonResponse response, String subscribeForBinderId) {
                    // Failed pushes are only logged and listeners hear nothing.
                    if (!response.isRequestSuccess()) {
                        Log.d(TAG, "subscribe response " + response.getCodeType());
                        return;
                    }
                    Log.d(TAG, "subscribe updated: " + (response.responseStr));
                    List<PresenceData> data = toPresenceDataList(response.getDatas());
                    for (OnPresenceSubscribeListener l : listeners) {
                        // Each listener gets its own copy of the list, so one listener changing it
                        // cannot affect what the next one sees.
                        l.onPresenceDatasUpdated(new ArrayList<>(data));
                    }
                }
            });
            JsonRequest request = new JsonRequest("SUBSCRIBE_USER_PRESENCE");
            request.setRequestId(subscribeId);
            request.setObjectId(binderSdk.getUserId());
            request.setSubscribe(true);
            Log.d(TAG, "subscribe(), request={}", request);
            binderSdk.sendLongRequest(request);
        }
    }

    @Override
    public void unsubscribe(OnPresenceSubscribeListener listener) {
        // Removing an unknown listener leaves the set unchanged. The SDK listener is unregistered
        // only once the set is empty and an id exists, and the id is then cleared so the next
        // subscribe starts fresh.
        listeners.remove(listener);
        if (!listeners.isEmpty()) {
            return;
        }
        if (TextUtils.isEmpty(subscribeId)) {
            return;
        }
        binderSdk.unregisterSubscribeListener(subscribeId);
        subscribeId = null;
    }

    @Override
    public void query(final Collection<String> userIds, final Interactor.Callback<List<PresenceData>> callback) {
        // With no ids nothing is sent and the callback is never invoked.
        if (userIds.isEmpty()) {
            return;
        }
        JsonRequest request = new JsonRequest("QUERY_USER_PRESENCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("user_ids", userIds);
        Log.d(TAG, "query(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String id) {
                Log.v(TAG, "query return " + response.toString());
                if (response.isRequestSuccess()) {
                    List<PresenceData> data = toPresenceDataList(response.getDatas());
                    if (callback != null) {
                        callback.onCompleted(data);
                    }
                } else {
                    // When the server query fails, the same ids are asked again with
                    // only_query_local set, and that result or its error reaches the callback
                    // instead.
                    queryFromLocal(userIds, callback);
                }
            }
        });
    }

    @Override
    public void queryContacts(@Nullable final Interactor.Callback<List<PresenceData>> callback) {
        JsonRequest request = new JsonRequest("QUERY_ALL_CONTACTS_PRESENCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        // Both filters are sent as true, yet the reply is still filtered below so only ONLINE
        // entries reach the callback.
        request.addDataItem("filter_online", Boolean.TRUE);
        request.addDataItem("filter_client", Boolean.TRUE);
        Log.d(TAG, "queryContacts(), req={}", request);
        binderSdk.sendRequest(request, (response, id) -> {
            Log.d(TAG, "queryContacts return " + response.getCodeType());
            // A failed reply or a null callback ends quietly; the caller gets no error.
            if (!response.isRequestSuccess()) {
                return;
            }
            if (callback == null) {
                return;
            }
            List<PresenceData> data = toPresenceDataList(response.getDatas());
            //only return online user here
            Iterator<PresenceData> iterator = data.iterator();
            while (iterator.hasNext()) {
                PresenceData item = iterator.next();
                if (item.status != Constants.PresenceStatus.ONLINE) {
                    iterator.remove();
                }
            }
            callback.onCompleted(data);
        });
    }

    @Override
    public void updateOOOData(long beginTs, long endTs, int oooStatus, String message, String oooBackupUser, final Interactor.Callback<Void> callback) {
        // The out-of-office text goes inside a MessageData with no title and with oooStatus,
        // serialised to JSON; presence_status itself is not sent by this request.
        MessageData msg = new MessageData(null, oooStatus, message);
        String reqId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("UPDATE_USER_PRESENCE");
        request.setRequestId(reqId);
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("ooo_start_time", beginTs);
        request.addDataItem("ooo_end_time", endTs);
        request.addDataItem("ooo_message", msg.toJsonString());
        request.addDataItem("ooo_backup_user_id", oooBackupUser);
        Log.d(TAG, "update OOO: req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.d(TAG, "update OOO " + response.toString());
                if (callback == null) {
                    return;
                }
                if (response.isRequestSuccess()) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void updateStatus(int status, String title, String summary, final Interactor.Callback<Void> callback) {
        // The status text uses a MessageData with -1 in the slot that updateOOOData fills with the
        // out-of-office status.
        MessageData msg = new MessageData(title, -1, summary);
        String reqId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("UPDATE_USER_PRESENCE");
        request.setRequestId(reqId);
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("presence_status", status);
        request.addDataItem("presence_message", msg.toJsonString());
        Log.d(TAG, "update status: req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.d(TAG, "update status: " + response.toString());
                if (callback == null) {
                    return;
                }
                if (response.isRequestSuccess()) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void cleanup() {
        // Listeners are dropped first, so a push arriving afterwards finds an empty set; the SDK
        // listener is detached only if a subscription id is recorded.
        listeners.clear();
        if (!TextUtils.isEmpty(subscribeId)) {
            binderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }

    /**
     * Turns each entry under contacts into a PresenceData, and a null payload gives an empty list.
     * A non-empty ooo_backup_user becomes a UserObject scoped to the current user. If that user
     * reports disabled, the value is replaced by null, so callers see no backup for disabled
     * users.
     */
    private List<PresenceData> toPresenceDataList(JsonResponseData datas) {
        List<PresenceData> ret = new ArrayList<>();
        if (datas == null) {
            return ret;
        }
        for (JsonResponseData item : datas.datasWithKey("contacts")) {
            int presenceStatus = item.intValueWithKey("presence_status");
            // status 400 carries its message under the out-of-office key
            String msg = (presenceStatus == Constants.PresenceStatus.OOO) ? item.stringValueWithKey("ooo_message") : item.stringValueWithKey("presence_message");
            UserObject user = null;
            String backupUserId = item.stringValueWithKey("ooo_backup_user");
            if (!TextUtils.isEmpty(backupUserId)) {
                user = new UserObject(binderSdk.getUserId(), backupUserId);
                if (user.isDisabled()) {
                    user = null;
                }
            }
            PresenceData data = new PresenceData(item.stringValueWithKey("user_id"), presenceStatus,
                    item.longValueWithKey("ooo_start_time"), item.longValueWithKey("ooo_end_time"), msg,
                    item.boolValueWithKey("is_customized"), item.longValueWithKey("accessed_time"),
                    item.boolValueWithKey("has_push_notification"), item.longValueWithKey("updated_time"), user);
            ret.add(data);
        }
        return ret;
    }

    /**
     * Same request as query plus only_query_local, sent with no listener; the reply is taken from
     * the call's return value and handed to the callback on the calling thread.
     */
    private void queryFromLocal(final Collection<String> userIds, final Interactor.Callback<List<PresenceData>> callback) {
        if (userIds.isEmpty()) {
            return;
        }
        JsonRequest request = new JsonRequest("QUERY_USER_PRESENCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("user_ids", userIds);
        request.addDataItem("only_query_local", Boolean.TRUE);
        Log.d(TAG, "queryFromLocal(), req={}", request);
        JsonResponse response = binderSdk.sendRequest(request, null);
        Log.d(TAG, "query return " + response);
        if (response != null && response.isRequestSuccess()) {
            List<PresenceData> data = toPresenceDataList(response.getDatas());
            if (callback != null) {
                callback.onCompleted(data);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }
}
