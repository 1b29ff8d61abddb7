/*
 * Subscribes to the current user's binder timeline through a RETRIEVE_TIMELINE_V1 request and
 * mirrors it in binderMap. createRequest, getDatas, parseObjects, parseChanges, fetchObjects and
 * clearObjects override CollectionSubscriptionBase: getDatas picks the boards list out of a
 * response, parseObjects rebuilds the map from a full snapshot, and parseChanges applies ADD,
 * UPDATE and DELETE entries and sorts them into added, updated and removed collections.
 * findRelationBinders sends a GET_RELATION_BINDER request and maps each returned user to the
 * cached binders it relates to, optionally only those the user owns.
 */
package com.belrazo.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Subscription helper for user binders.
 */
final class UserBinderCache extends CollectionSubscriptionBase<UserBinder> {
    private final boolean ownerOnly;
    /**
     * Keyed by each binder's getBinderId value as it stands after parseBinder has run.
     */
    private final HashMap<String, UserBinder> binderMap = new HashMap<>();

    UserBinderCache(@NonNull MxBinderSdk sdk, boolean ownerOnly) {
        super(sdk);
        this.ownerOnly = ownerOnly;

        tag = UserRelationCache.class.getSimpleName();
        addListener((MXObjectsListener2) null);
    }

    @Nullable
    private static UserBinder parseBinder(@NonNull JsonResponseData data,
                                          @NonNull String orgId) {
        // Entries without an id are dropped; board_id goes to setInnerBinderId and real_board_id,
        // when present, goes to setBinderId, so that value becomes the map key.
        String binderId = data.stringValueWithKey("id");
        if (TextUtils.isEmpty(binderId)) {
            return null;
        }

        UserBinder binder = new UserBinder(orgId, binderId);
        String innerBoardId = data.stringValueWithKey("board_id");
        if (!TextUtils.isEmpty(innerBoardId)) {
            binder.setInnerBinderId(innerBoardId);
        }

        String realBoardId = data.stringValueWithKey("real_board_id");
        if (!TextUtils.isEmpty(realBoardId)) {
            binder.setBinderId(realBoardId);
        }

        // is_meet is set only when the key is present, which createRequest asks for through its
        // properties list; otherwise the binder keeps its default.
        if (data.hasKey("is_meet")) {
            binder.setIsMeet(data.boolValueWithKey("is_meet"));
        }
        return binder;
    }

    @NonNull
    @Override
    protected JsonRequest createRequest() {
        final JsonRequest req = new JsonRequest("RETRIEVE_TIMELINE_V1");
        req.setObjectId(sdk.getUserId());

        ArrayList<String> props = new ArrayList<>();
        props.add("is_meet");
        req.addDataItem("properties", props);
        return req;
    }

    @NonNull
    Map<String, Collection<UserBinder>> findRelationBinders(@NonNull Collection<String> userIds) {
        // The map is returned as it stands when sendRequest returns; entries are added inside the
        // response listener, one per user with at least one matching cached binder.
        final ArrayMap<String, Collection<UserBinder>> result = new ArrayMap<>(userIds.size() * 2);
        final JsonRequest request = new JsonRequest("GET_RELATION_BINDER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sdk.getUserId());
        request.addDataItem("user_ids", userIds);
        Log.d(tag, "findRelationConversations, req={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String msg) {
                // Error responses, missing data and a missing users list all leave the map empty
                // with no failure signal.
                if (!resp.isRequestSuccess()) {
                    return;
                }
                JsonResponseData datas = resp.getDatas();
                if (datas == null) {
                    return;
                }
                Collection<JsonResponseData> users = datas.datasWithKey("users");
                if (users == null) {
                    return;
                }

                for (JsonResponseData userObj : users) {
                    String id = userObj.stringValueWithKey("user_id");
                    if (TextUtils.isEmpty(id)) continue;
                    Collection<JsonResponseData> boards = userObj.datasWithKey("boards");
                    if (boards == null || boards.isEmpty()) continue;
                    Collection<UserBinder> binders = new ArrayList<>(boards.size());
                    for (JsonResponseData boardObj : boards) {
                        String boardId = boardObj.stringValueWithKey("real_board_id");
                        if (TextUtils.isEmpty(boardId)) continue;
                        // Binders are matched by real_board_id against binderMap only; boards not
                        // already in the subscription are skipped, so an empty cache yields an
                        // empty result.
                        UserBinder binder = binderMap.get(boardId);
                        if (binder == null) continue;
                        // With ownerOnly set, a binder is kept only when its owner's user ID
                        // equals the user being looked up.
                        if (ownerOnly && !binder.getOwner().getUserId().equals(id)) {
                            continue;
                        }
                        binders.add(binder);
                    }
                    if (!binders.isEmpty()) {
                        result.put(id, binders);
                    }
                }
            }
        });
        return result;
    }

    @NonNull
    @Override
    protected Collection<UserBinder> fetchObjects() {
        // Returns a copy, so callers can iterate it while the map changes.
        return new ArrayList<>(binderMap.values());
    }

    @Override
    protected void clearObjects() {
        binderMap.clear();
    }

    @NonNull
    @Override
    protected Collection<JsonResponseData> getDatas(@Nullable JsonResponseData datas) {
        Collection<JsonResponseData> objects = null;
        if (datas != null) {
            objects = datas.datasWithKey("boards");
        }
        if (objects == null) {
            objects = Collections.emptyList();
        }
        return objects;
    }

    @NonNull
    @Override
    protected Collection<UserBinder> parseObjects(@NonNull Collection<JsonResponseData> objects) {
        // A full snapshot replaces the whole map; when two entries share a binder ID, the later
        // one wins.
        binderMap.clear();
        for (JsonResponseData obj : objects) {
            UserBinder binder = parseBinder(obj, sdk.getUserId());
            if (binder == null) continue;
            binderMap.put(binder.getBinderId(), binder);
        }
        return new ArrayList<>(binderMap.values());
    }

    @Override
    protected void parseChanges(@NonNull Collection<JsonResponseData> dataChanges,
                                @NonNull Collection<UserBinder> added,
                                @NonNull Collection<UserBinder> updated,
                                @NonNull Collection<UserBinder> removed) {
        UserBinder binder, old;
        String operation, binderId;
        for (JsonResponseData change : dataChanges) {
            binder = parseBinder(change, sdk.getUserId());
            if (binder == null) continue;
            binderId = binder.getBinderId();
            old = binderMap.get(binderId);
            operation = change.stringValueWithKey("operation");
            // ADD and UPDATE are handled alike: an unknown ID is inserted and reported as added, a
            // known ID is reported in updated as the cached instance and the map is unchanged.
            // DELETE of an unknown ID and any other operation are ignored.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (old == null) {
                    binderMap.put(binderId, binder);
                    added.add(binder);
                } else {
                    updated.add(old);
                }
            } else if ("DELETE".equals(operation)) {
                if (old != null) {
                    binderMap.remove(binderId);
                    removed.add(old);
                }
            }
        }
    }
}
