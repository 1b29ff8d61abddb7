/*
 * Keeps an in-memory table of the signed-in user's notifications, filled from responses to a
 * RETRIEVE_LIST request on the user's "user_notifications" property. createRequest builds that
 * request and getDatas pulls the item list out of a response. parseObjects rebuilds the table from
 * a full listing, and parseChanges applies per-item ADD, UPDATE and DELETE entries, reporting each
 * change in the added, updated or removed collection. The table is the only state these methods
 * share, and fetchObjects reads it.
 */
package com.belrazo.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserNotification;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

class UserNotificationCache extends CollectionSubscriptionBase<UserNotification> {

    /**
     * Keyed by the item "id" taken from each response entry, so no two stored notifications share
     * an id.
     */
    private final HashMap<String, UserNotification> notificationsById = new HashMap<>();

    UserNotificationCache(@NonNull MxBinderSdk sdk) {
        super(sdk);
        tag = UserNotificationCache.class.getSimpleName();
    }

    private void clearNotifications() {
        notificationsById.clear();
    }

    /**
     * Returns null when the entry has no "id" or an empty one, and callers skip such entries. Only
     * the item id and the given user id go into the result.
     */
    @Nullable
    private static UserNotification parseNotification(@NonNull JsonResponseData data,
                                                      @NonNull String userId) {
        String itemId = data.stringValueWithKey("id");
        if (TextUtils.isEmpty(itemId)) {
            return null;
        }
        return new UserNotification(userId, itemId);
    }

    @NonNull
    @Override
    protected JsonRequest createRequest() {
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setObjectId(sdk.getUserId());
        request.addDataItem("property", "user_notifications");
        return request;
    }

    @NonNull
    @Override
    protected Collection<UserNotification> fetchObjects() {
        // A new list is returned, so callers that change it leave the table as it was.
        return new ArrayList<>(notificationsById.values());
    }

    @Override
    protected void clearObjects() {
        clearNotifications();
    }

    @NonNull
    @Override
    protected Collection<JsonResponseData> getDatas(@Nullable JsonResponseData response) {
        // A null response or a missing "user_notifications" key both give an empty list, so
        // callers never receive null.
        Collection<JsonResponseData> datas = null;
        if (response != null) {
            datas = response.datasWithKey("user_notifications");
        }
        if (datas == null) {
            datas = Collections.emptyList();
        }
        return datas;
    }

    @NonNull
    @Override
    protected Collection<UserNotification> parseObjects(@NonNull Collection<JsonResponseData> datas) {
        // A full listing replaces the table, so any notification absent from this response is
        // dropped.
        clearNotifications();
        for (JsonResponseData data : datas) {
            UserNotification notification = parseNotification(data, sdk.getUserId());
            if (notification == null) {
                continue;
            }
            // If the response repeats an id, the later entry overwrites the earlier one.
            notificationsById.put(notification.getId(), notification);
        }
        return new ArrayList<>(notificationsById.values());
    }

    @Override
    protected void parseChanges(@NonNull Collection<JsonResponseData> datas,
                                @NonNull Collection<UserNotification> added,
                                @NonNull Collection<UserNotification> updated,
                                @NonNull Collection<UserNotification> removed) {
        for (JsonResponseData data : datas) {
            UserNotification notification = parseNotification(data, sdk.getUserId());
            if (notification == null) {
                continue;
            }
            String notificationId = notification.getId();
            //1.find the notification by local notification id
            UserNotification localNotification = notificationsById.get(notificationId);
            // UPDATE is handled like ADD. An unknown id is inserted and reported as added. A known
            // id reports the existing local object rather than the parsed one and leaves the table
            // unchanged.
            String operation = data.stringValueWithKey("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (localNotification == null) {
                    notificationsById.put(notificationId, notification);
                    added.add(notification);
                } else {
                    updated.add(localNotification);
                }
            } else if ("DELETE".equals(operation)) {
                if (localNotification != null) {
                    notificationsById.remove(notificationId);
                    removed.add(localNotification);
                }
            }
        }
    }
}
