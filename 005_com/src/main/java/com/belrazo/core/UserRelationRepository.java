/*
 * Caches relation records fetched with a list-retrieval request and kept current by a subscription
 * started in the constructor. Each parsed record is indexed both by its item id and by its user
 * id, so both single lookups and full listings come from memory. A full subscribe result replaces
 * the cache. Incremental responses insert or remove single entries and sort them into created,
 * updated and deleted lists. Unsubscribing empties both maps.
 */
package com.belrazo.core;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

final class UserRelationRepository extends MXObjectRepository2<UserRelation> {
    /**
     * Both maps are changed together, but the user-id map can hold fewer entries when two items
     * share a user id, because the later put replaces the earlier one.
     */
    private final HashMap<String, UserRelation> mUserIdRelations = new HashMap<>();
    private final HashMap<String, UserRelation> mItemIdRelations = new HashMap<>();

    UserRelationRepository(@NonNull MxBinderSdk isdk) {
        super(isdk);
        TAG = UserRelationRepository.class.getSimpleName();

        subscribe(null);
    }

    @Override
    @NonNull
    protected JsonRequest createRequest() {
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");

        // Set user ID
        req.setObjectId(mISDK.getUserId());

        // Add parameters specific to the "RETRIEVE_LIST" command
        req.addDataItem("property", "relations");

        return req;
    }

    @Nullable
    UserRelation find(@NonNull String userId) {
        return mUserIdRelations.get(userId);
    }

    @Override
    @NonNull
    protected Collection<UserRelation> getCachedObjects() {
        // Returns a copy, so later cache changes do not alter a collection already handed out.
        return new ArrayList<>(mItemIdRelations.values());
    }

    @Override
    protected void onUnsubscribed() {
        clearCache();
    }

    @Override
    @NonNull
    protected Collection<JsonResponseData> parseData(@Nullable JsonResponseData data) {
        Collection<JsonResponseData> items = null;
        if (data != null) {
            items = data.datasWithKey("relations");
        }

        // A null payload, or one without a relations key, becomes an empty list, so callers never
        // receive null.
        if (items == null) {
            items = Collections.emptyList();
        }

        return items;
    }

    @Override
    protected void parseRetrieve(
        @NonNull Collection<JsonResponseData> items,
        @NonNull Collection<UserRelation> objects)
    {
        for (JsonResponseData item : items) {
            UserRelation relation = parseItem(item, mISDK.getUserId());
            if (relation != null) {
                objects.add(relation);
            }
        }
    }

    @Override
    @NonNull
    protected Collection<UserRelation> parseSubscribeExecute(
        @NonNull Collection<JsonResponseData> items)
    {
        // Clearing first makes the result a full snapshot, so entries missing from this response
        // do not survive.
        clearCache();

        for (JsonResponseData item : items) {
            UserRelation relation = parseItem(item, mISDK.getUserId());
            if (relation == null) {
                continue;
            }

            mItemIdRelations.put(relation.getId(), relation);
            mUserIdRelations.put(relation.getUserId(), relation);
        }

        return new ArrayList<>(mItemIdRelations.values());
    }

    @Override
    protected void parseSubscribeResponse(
        @NonNull Collection<JsonResponseData> items,
        @NonNull Collection<UserRelation> createdObjects,
        @NonNull Collection<UserRelation> updatedObjects,
        @NonNull Collection<UserRelation> deletedObjects)
    {
        for (JsonResponseData item : items) {
            UserRelation newObject = parseItem(item, mISDK.getUserId());
            if (newObject == null) {
                continue;
            }

            String itemId = newObject.getId();
            UserRelation oldObject = mItemIdRelations.get(itemId);

            String operation = item.stringValueWithKey("operation");
            // ADD and UPDATE are handled the same way. An unknown item id is inserted and reported
            // as created. A known id leaves the cache untouched and reports the cached instance as
            // updated. Any other operation value is ignored.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (oldObject == null) {
                    mItemIdRelations.put(itemId, newObject);
                    mUserIdRelations.put(newObject.getUserId(), newObject);
                    createdObjects.add(newObject);
                } else {
                    updatedObjects.add(oldObject);
                }
            } else if ("DELETE".equals(operation)) {
                // A delete for an id that is not cached changes nothing and reports nothing.
                if (oldObject != null) {
                    mItemIdRelations.remove(itemId);
                    mUserIdRelations.remove(oldObject.getUserId());
                    deletedObjects.add(oldObject);
                }
            }

            // For example, two items with different ids but the same user id give an item-id map
            // of size 2 and a user-id map of size 1; this only logs a warning.
            if (mUserIdRelations.size() != mItemIdRelations.size()) {
                Log.w(TAG, "Unmatched cache size: userId={}, itemId={}",
                    mUserIdRelations.size(), mItemIdRelations.size());
            }
        }
    }

    private void clearCache() {
        mItemIdRelations.clear();
        mUserIdRelations.clear();
    }

    @Nullable
    private static String getItemID(@NonNull JsonResponseData item) {
        return item.stringValueWithKey("id");
    }

    @Nullable
    private static UserRelation parseItem(@NonNull JsonResponseData item, @NonNull String objectId) {
        // A null or empty id returns null, and every caller skips such items. Otherwise the
        // relation pairs the current user's id with the item id.
        String itemId = item.stringValueWithKey("id");
        if (TextUtils.isEmpty(itemId)) {
            return null;
        }

        return new UserRelation(objectId, itemId);
    }
}
