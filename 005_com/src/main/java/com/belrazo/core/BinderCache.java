/*
 * Keeps an in-memory map of the current user's binders, keyed by binder id and filled from
 * timeline records. createRequest, getDatas, parseObjects and parseChanges override hooks of the
 * base class: getDatas pulls out the "boards" list, parseObjects rebuilds the map from a full
 * snapshot, and parseChanges applies incremental ADD, UPDATE and DELETE records, each record going
 * through parseBinder. findRelationBinders sends a separate request and matches the returned
 * boards against this same map, so it can only find binders already loaded.
 */
package com.belrazo.core;

import android.text.TextUtils;
import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class BinderCache extends CollectionSubscriptionBase<UserBinder> {

    /**
     * When true, findRelationBinders keeps a binder for a user only if that user owns it; when
     * false every cached match is kept.
     */
    private final boolean ownedOnly;
    /**
     * Keyed by getBinderId, which parseBinder takes from "real_board_id"; findRelationBinders
     * looks up by that same field.
     */
    private final HashMap<String, UserBinder> binders = new HashMap<>();

    BinderCache(@NonNull MxBinderSdk sdk, boolean ownedOnly) {
        super(sdk);
        this.ownedOnly = ownedOnly;
        tag = BinderCache.class.getSimpleName();
        // The cast picks which addListener overload the null argument binds to.
        addListener((MXObjectsListener2) null);
    }

    /**
     * Returns null when "id" is missing or empty; optional fields are set only when present and
     * non-empty, so absent keys leave the UserBinder defaults.
     */
    @Nullable
    private static UserBinder parseBinder(
            @NonNull JsonResponseData board,
            @NonNull String userId) {
        String id = board.stringValueWithKey("id");
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        UserBinder binder = new UserBinder(userId, id);
        String string = board.stringValueWithKey("board_id");
        if (!TextUtils.isEmpty(string)) {
            binder.setInnerBinderId(string);
        }

        string = board.stringValueWithKey("real_board_id");
        if (!TextUtils.isEmpty(string)) {
            binder.setBinderId(string);
        }

        if (board.hasKey("is_meet")) {
            binder.setIsMeet(board.boolValueWithKey("is_meet"));
        }

        return binder;
    }

    @NonNull
    @Override
    protected JsonRequest createRequest() {
        // The "is_meet" property is asked for so parseBinder can read it from each board.
        JsonRequest request = new JsonRequest("RETRIEVE_TIMELINE_V1");
        request.setObjectId(sdk.getUserId());

        List<String> properties = new ArrayList<>();
        properties.add("is_meet");
        request.addDataItem("properties", properties);

        return request;
    }

    @Nullable
    UserBinder getBinder(@NonNull String id) {
        return binders.get(id);
    }

    @NonNull
    Map<String, Collection<UserBinder>> findRelationBinders(@NonNull Collection<String> userIds) {
        // The map is filled only inside the response callback; if sendRequest returns before the
        // response arrives, the returned map starts empty and gains entries later.
        Map<String, Collection<UserBinder>> map = new ArrayMap<>(2 * userIds.size());
        JsonRequest request = new JsonRequest("GET_RELATION_BINDER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sdk.getUserId());
        request.addDataItem("user_ids", userIds);

        Log.d(tag, "findRelationConversations, req={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // A failed response, or missing data or "users", leaves the map empty.
                if (!response.isRequestSuccess()) {
                    return;
                }

                JsonResponseData data = response.getDatas();
                if (data == null) {
                    return;
                }

                List<JsonResponseData> users = data.datasWithKey("users");
                if (users == null) {
                    return;
                }

                for (JsonResponseData user : users) {
                    String userId = user.stringValueWithKey("user_id");
                    if (TextUtils.isEmpty(userId)) {
                        continue;
                    }

                    List<JsonResponseData> boards = user.datasWithKey("boards");
                    if (boards == null || boards.isEmpty()) {
                        continue;
                    }

                    // This local list shadows the field, which is why the cache is reached through
                    // BinderCache.this.
                    List<UserBinder> binders = new ArrayList<>(boards.size());
                    for (JsonResponseData board : boards) {
                        String binderId = board.stringValueWithKey("real_board_id");
                        if (TextUtils.isEmpty(binderId)) {
                            continue;
                        }

                        // Boards not already in the cache are skipped, never fetched.
                        UserBinder binder = BinderCache.this.binders.get(binderId);
                        if (binder == null) {
                            continue;
                        }

                        // With ownedOnly true, a binder owned by "u2" is dropped from the list for
                        // user "u1".
                        if (!ownedOnly || binder.getOwner().getUserId().equals(userId)) {
                            binders.add(binder);
                        }
                    }

                    // Users with no matching binders get no key at all rather than an empty
                    // collection.
                    if (!binders.isEmpty()) {
                        map.put(userId, binders);
                    }
                }
            }
        });

        return map;
    }

    @NonNull
    @Override
    protected Collection<UserBinder> fetchObjects() {
        // Returns a copy of the values, so later changes to the map do not show up in it.
        return new ArrayList<>(binders.values());
    }

    @Override
    protected void clearObjects() {
        binders.clear();
    }

    @NonNull
    @Override
    protected Collection<JsonResponseData> getDatas(
            @Nullable JsonResponseData data) {
        // Null data or a missing "boards" list gives an empty collection.
        List<JsonResponseData> boards = data == null ? null : data.datasWithKey("boards");
        return boards == null ? Collections.<JsonResponseData>emptyList() : boards;
    }

    @NonNull
    @Override
    protected Collection<UserBinder> parseObjects(@NonNull Collection<JsonResponseData> boards) {
        // A full snapshot replaces the cache, so binders absent from it are dropped.
        binders.clear();

        for (JsonResponseData board : boards) {
            UserBinder binder = parseBinder(board, sdk.getUserId());
            if (binder == null) {
                continue;
            }

            String binderId = binder.getBinderId();
            // If two records share an id, the later one wins.
            binders.put(binderId, binder);
        }

        return new ArrayList<>(binders.values());
    }

    @Override
    protected void parseChanges(
            @NonNull Collection<JsonResponseData> boards,
            @NonNull Collection<UserBinder> a,
            @NonNull Collection<UserBinder> u,
            @NonNull Collection<UserBinder> r) {
        for (JsonResponseData board : boards) {
            UserBinder updated = parseBinder(board, sdk.getUserId());
            if (updated == null) {
                continue;
            }

            String binderId = updated.getBinderId();
            UserBinder old = binders.get(binderId);

            String operation = board.stringValueWithKey("operation");
            // For a known id, the existing object is reported in u and stays in the map; the newly
            // parsed one is discarded.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (old == null) {
                    binders.put(binderId, updated);
                    a.add(updated);
                } else {
                    u.add(old);
                }
            } else if ("DELETE".equals(operation)) {
                if (old != null) {
                    binders.remove(binderId);
                    r.add(old);
                }
            }
        }
    }
}
