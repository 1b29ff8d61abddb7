/*
 * Caches the current user's notifications, keyed by item id, for the base repository.
 * createRequest asks for the user_notifications list, and parseData pulls the same key out of the
 * response. parseSubscribeExecute rebuilds the cache from a snapshot, and parseSubscribeResponse
 * applies ADD, UPDATE and DELETE pushes. Retrieve results pass through without touching the cache.
 */
package com.belrazo.core;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.UserNotification;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

/* package */ class UserNotificationRepository extends MXObjectRepository2<UserNotification> {
    /**
     * Keyed by getId(); replaced on each snapshot, changed by pushes and cleared on unsubscribe.
     */
    private final HashMap<String, UserNotification> mUserNotifications = new HashMap<>();

    UserNotificationRepository(@NonNull MxBinderSdk isdk) {
        super(isdk);

        // Unlike the contact and binder repositories, the constructor does not call subscribe.
        TAG = UserNotificationRepository.class.getSimpleName();
    }

    @NonNull
    @Override
    protected Collection<UserNotification> getCachedObjects() {
        return new ArrayList<>(mUserNotifications.values());
    }

    @NonNull
    @Override
    protected JsonRequest createRequest() {
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setObjectId(mISDK.getUserId());
        req.addDataItem("property", "user_notifications");
        return req;
    }

    @Override
    protected void onUnsubscribed() {
        clearCache();
    }

    @NonNull
    @Override
    protected Collection<JsonResponseData> parseData(@Nullable JsonResponseData data) {
        Collection<JsonResponseData> items = null;
        if (data != null) {
            // A null payload or a missing key gives an empty list rather than null.
            items = data.datasWithKey("user_notifications");
        }
        if (items == null) {
            items = Collections.emptyList();
        }
        return items;
    }

    @NonNull
    @Override
    protected Collection<UserNotification> parseSubscribeExecute(@NonNull Collection<JsonResponseData> items) {
        // A full snapshot replaces the cache; items without an id are dropped, and for a repeated
        // id the last one wins.
        clearCache();
        for (JsonResponseData item : items) {
            UserNotification userNotification = parseItem(item, mISDK.getUserId());
            if (null == userNotification) {
                continue;
            }

            mUserNotifications.put(userNotification.getId(), userNotification);
        }
        return new ArrayList<>(mUserNotifications.values());
    }

    @Override
    protected void parseSubscribeResponse(
            @NonNull Collection<JsonResponseData> items,
            @NonNull Collection<UserNotification> createdObjects,
            @NonNull Collection<UserNotification> updatedObjects,
            @NonNull Collection<UserNotification> deletedObjects) {

        for (JsonResponseData item : items) {
            UserNotification newObject = parseItem(item, mISDK.getUserId());
            if (null == newObject) {
                continue;
            }

            String itemId = newObject.getId();
            UserNotification oldObject = mUserNotifications.get(itemId);

            String operation =
                    item.stringValueWithKey("operation");
            // An unknown id is inserted and reported as created; a known id reports the cached
            // object as updated and keeps it in place.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (null == oldObject) {
                    mUserNotifications.put(itemId, newObject);
                    createdObjects.add(newObject);
                } else {
                    updatedObjects.add(oldObject);
                }
            } else if ("DELETE".equals(operation)) {
                if (null != oldObject) {
                    mUserNotifications.remove(itemId);
                    deletedObjects.add(oldObject);
                }
            }
        }
    }

    @Override
    protected void parseRetrieve(@NonNull Collection<JsonResponseData> items,
                                 @NonNull Collection<UserNotification> objects) {
        // Builds result objects without changing mUserNotifications.
        for (JsonResponseData item : items) {
            UserNotification userNotification = parseItem(item, mISDK.getUserId());
            if (null != userNotification) {
                objects.add(userNotification);
            }
        }
    }

    private void clearCache() {
        mUserNotifications.clear();
    }

    @Nullable
    private static UserNotification parseItem(@NonNull JsonResponseData item, @NonNull String objectId) {
        // Only "id" is read; an empty or missing id returns null, and callers skip that item.
        String itemId = item.stringValueWithKey("id");
        if (TextUtils.isEmpty(itemId)) {
            return null;
        }
        return new UserNotification(objectId, itemId);
    }
}
