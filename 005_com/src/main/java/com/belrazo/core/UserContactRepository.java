/*
 * Keeps the current user's contacts in two caches that must stay in step, one keyed by item id and
 * one keyed by user id. The base repository fills them from a RETRIEVE_LIST request for the
 * contacts property, with the is_initall_contact option set. Push updates go through
 * parseSubscribeResponse, which checks after every item that both maps are the same size. find
 * looks up by user id, while getCachedObjects returns the item-id view.
 */
package com.belrazo.core;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

final class UserContactRepository extends MXObjectRepository2<UserContact> {
    /**
     * Backs find; every insert or removal here is paired with one in mItemIdContacts.
     */
    private final HashMap<String, UserContact> mUserIdContacts = new HashMap<>();
    /**
     * Primary cache, used by getCachedObjects and to match pushed items.
     */
    private final HashMap<String, UserContact> mItemIdContacts = new HashMap<>();

    UserContactRepository(@NonNull MxBinderSdk isdk) {
        super(isdk);

        TAG = UserContactRepository.class.getSimpleName();
        // Subscribes as soon as the repository is built, passing null.
        subscribe(null);
    }

    @NonNull
    @Override
    protected JsonRequest createRequest() {
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setObjectId(mISDK.getUserId());
        req.addDataItem("property", "contacts");
        req.addOptionItem("is_initall_contact", true);
        return req;
    }

    @Nullable
    UserContact find(@NonNull String userId) {
        // Looks in the cache only; returns null when no cached contact has this user id.
        return mUserIdContacts.get(userId);
    }

    @NonNull
    @Override
    protected Collection<UserContact> getCachedObjects() {
        return new ArrayList<>(mItemIdContacts.values());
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
            items = data.datasWithKey("contacts");
        }
        if (items == null) {
            items = Collections.emptyList();
        }
        return items;
    }

    @Override
    protected void parseRetrieve(
            @NonNull Collection<JsonResponseData> items,
            @NonNull Collection<UserContact> objects) {
        for (JsonResponseData item : items) {
            UserContact contact = parseItem(item, mISDK.getUserId());
            if (null != contact) {
                objects.add(contact);
            }
        }
    }

    @NonNull
    @Override
    protected Collection<UserContact> parseSubscribeExecute(
            @NonNull Collection<JsonResponseData> items) {
        // Both maps are cleared together before the snapshot is loaded, so neither keeps stale
        // entries.
        clearCache();

        for (JsonResponseData item : items) {
            UserContact contact = parseItem(item, mISDK.getUserId());
            if (null == contact) {
                continue;
            }

            mItemIdContacts.put(contact.getId(), contact);
            // Two contacts with the same user id keep both item-id entries but only the later
            // user-id entry.
            mUserIdContacts.put(contact.getUserId(), contact);
        }

        return new ArrayList<>(mItemIdContacts.values());
    }

    @Override
    protected void parseSubscribeResponse(
            @NonNull Collection<JsonResponseData> items,
            @NonNull Collection<UserContact> createdObjects,
            @NonNull Collection<UserContact> updatedObjects,
            @NonNull Collection<UserContact> deletedObjects) {
        for (JsonResponseData item : items) {
            UserContact newObject = parseItem(item, mISDK.getUserId());
            if (null == newObject) {
                continue;
            }

            String itemId = newObject.getId();
            UserContact oldObject = mItemIdContacts.get(itemId);

            String operation =
                    item.stringValueWithKey("operation");
            // An unknown item id is added to both maps and reported as created. A known one
            // reports the cached contact as updated and leaves both maps unchanged.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (null == oldObject) {
                    mItemIdContacts.put(itemId, newObject);
                    mUserIdContacts.put(newObject.getUserId(), newObject);
                    createdObjects.add(newObject);
                } else {
                    updatedObjects.add(oldObject);
                }
            } else if ("DELETE".equals(operation)) {
                if (null != oldObject) {
                    mItemIdContacts.remove(itemId);
                    // Removes by the cached contact's user id, so the user-id map stays in step
                    // with the item-id map.
                    mUserIdContacts.remove(oldObject.getUserId());
                    deletedObjects.add(oldObject);
                }
            }

            // Example: two pushed contacts with different item ids but the same user id leave
            // sizes 1 and 2, which triggers this warning.
            if (mUserIdContacts.size() != mItemIdContacts.size()) {
                Log.w(TAG, "Unmatched cache size: userId={}, itemId={}",
                        mUserIdContacts.size(), mItemIdContacts.size());
            }
        }
    }

    private void clearCache() {
        mItemIdContacts.clear();
        mUserIdContacts.clear();
    }

    @Nullable
    private static String getItemID(@NonNull JsonResponseData item) {
        return item.stringValueWithKey("id");
    }

    @Nullable
    private static UserContact parseItem(
            @NonNull JsonResponseData item,
            @NonNull String objectId) {
        // Only "id" is read; an item with an empty or missing id yields null and is skipped by
        // every caller.
        String itemId = item.stringValueWithKey("id");
        if (TextUtils.isEmpty(itemId)) {
            return null;
        }

        return new UserContact(objectId, itemId);
    }
}
