/*
 * Caches the signed-in user's relations, loaded by a RETRIEVE_LIST request on the "relations"
 * property. Each relation is indexed twice, by its item id and by the user id it refers to, so
 * findByUserId can answer without scanning. parseObjects rebuilds both indexes from a full
 * listing. parseChanges applies per-item ADD, UPDATE and DELETE entries to both indexes and
 * reports the result through the added, updated and removed collections. The two maps are the
 * shared state, and every insert or removal touches both.
 */
package com.belrazo.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

final class UserRelationCache extends CollectionSubscriptionBase<UserRelation> {

    /**
     * Secondary index that serves findByUserId. Entries are added and removed together with
     * relationsById.
     */
    private final HashMap<String, UserRelation> relationsByUserId = new HashMap<>();
    /**
     * Primary index by item id. fetchObjects and parseObjects return its values.
     */
    private final HashMap<String, UserRelation> relationsById = new HashMap<>();

    UserRelationCache(@NonNull MxBinderSdk sdk) {
        super(sdk);
        tag = UserRelationCache.class.getSimpleName();
        addListener((MXObjectsListener2) null);
    }

    private void clearRelations() {
        relationsById.clear();
        relationsByUserId.clear();
    }

    /**
     * ownerId is always the current user's id. The relation's own getUserId value, not ownerId,
     * keys the secondary index.
     */
    @Nullable
    private static UserRelation parseRelation(@NonNull JsonResponseData data,
                                              @NonNull String ownerId) {
        String itemId = data.stringValueWithKey("id");
        if (TextUtils.isEmpty(itemId)) {
            return null;
        }
        return new UserRelation(ownerId, itemId);
    }

    @NonNull
    @Override
    protected JsonRequest createRequest() {
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setObjectId(sdk.getUserId());
        request.addDataItem("property", "relations");
        return request;
    }

    @NonNull
    @Override
    protected Collection<UserRelation> fetchObjects() {
        return new ArrayList<>(relationsById.values());
    }

    @Override
    protected void clearObjects() {
        clearRelations();
    }

    @NonNull
    @Override
    protected Collection<JsonResponseData> getDatas(@Nullable JsonResponseData response) {
        Collection<JsonResponseData> datas = null;
        if (response != null) {
            datas = response.datasWithKey("relations");
        }
        if (datas == null) {
            datas = Collections.emptyList();
        }
        return datas;
    }

    @NonNull
    @Override
    protected Collection<UserRelation> parseObjects(@NonNull Collection<JsonResponseData> datas) {
        // Both indexes are cleared together before rebuilding, so a relation missing from this
        // listing disappears from both.
        clearRelations();
        for (JsonResponseData data : datas) {
            UserRelation relation = parseRelation(data, sdk.getUserId());
            if (relation == null) {
                continue;
            }
            relationsById.put(relation.getId(), relation);
            // When two item ids resolve to the same user id, the later one wins here while
            // relationsById keeps both. For example, items A and B for the same user leave sizes 2
            // and 1.
            relationsByUserId.put(relation.getUserId(), relation);
        }
        return new ArrayList<>(relationsById.values());
    }

    @Override
    protected void parseChanges(@NonNull Collection<JsonResponseData> datas,
                                @NonNull Collection<UserRelation> added,
                                @NonNull Collection<UserRelation> updated,
                                @NonNull Collection<UserRelation> removed) {
        for (JsonResponseData data : datas) {
            UserRelation relation = parseRelation(data, sdk.getUserId());
            if (relation == null) {
                continue;
            }
            String itemId = relation.getId();
            //1.find the relation by local item id
            UserRelation localRelation = relationsById.get(itemId);
            String operation = data.stringValueWithKey("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                // An unknown item id is inserted into both indexes. A known one is reported as
                // updated using the stored object and is not replaced.
                if (localRelation == null) {
                    relationsById.put(itemId, relation);
                    relationsByUserId.put(relation.getUserId(), relation);
                    added.add(relation);
                } else {
                    updated.add(localRelation);
                }
            } else if ("DELETE".equals(operation)) {
                if (localRelation != null) {
                    relationsById.remove(itemId);
                    // Removal uses the stored relation's user id, which is the key it was indexed
                    // under.
                    relationsByUserId.remove(localRelation.getUserId());
                    removed.add(localRelation);
                }
            }
            // Checked after every entry. A mismatch is only logged, with the user-id index size
            // first and the item-id index size second.
            if (relationsByUserId.size() != relationsById.size()) {
                Log.w(tag, "Unmatched cache size: userId={}, itemId={}",
                        relationsByUserId.size(), relationsById.size());
            }
        }
    }

    /**
     * Returns null when no cached relation refers to that user.
     */
    @Nullable
    UserRelation findByUserId(@NonNull String userId) {
        return relationsByUserId.get(userId);
    }
}
