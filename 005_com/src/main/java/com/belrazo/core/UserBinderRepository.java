/*
 * Keeps a cache of the current user's binders, keyed by each binder's id. The base repository
 * fills it from a RETRIEVE_TIMELINE_V1 subscription that also asks for the is_meet property.
 * parseSubscribeExecute rebuilds the cache from a full snapshot, and parseSubscribeResponse
 * applies ADD, UPDATE and DELETE pushes to it. Paginated timeline reads add older binders and hand
 * only the new ones to listeners. find reads the cache alone, query sends a QUERY_USERBOARDS
 * request for ids it cannot find locally, and findRelationConversations matches server-listed
 * boards per user against the cache. Every network call goes through mISDK.sendRequest and
 * finishes in its response callback.
 */
package com.belrazo.core;

import android.text.TextUtils;
import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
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

public final class UserBinderRepository extends MXObjectRepository2<UserBinder> {
    /**
     * Keyed by getBinderId(), which parseItem sets from real_board_id when present. Rebuilt by
     * parseSubscribeExecute, changed by push updates and paginated reads, and cleared in
     * onUnsubscribed.
     */
    private final HashMap<String, UserBinder> mUserBinders = new HashMap<>();
    private static final int DEF_PAGE_SIZE = 30;
    private final Me mMe;
    /**
     * Read once from Me at construction; when true, findRelationConversations keeps only binders
     * owned by the matching user.
     */
    private final boolean mIsClient;

    UserBinderRepository(@NonNull MxBinderSdk isdk, Me me) {
        super(isdk);

        mMe = me;
        mIsClient = me.isExternalUser();
        TAG = UserBinderRepository.class.getSimpleName();
        // Subscribes as soon as the repository is built, passing null; UserNotificationRepository
        // does not do this in its constructor.
        subscribe(null);
    }

    /**
     * Any positive bottom feed timestamp from Me means older pages remain; for example 0 or a
     * negative value gives false and 1500 gives true.
     */
    boolean hasMoreTimeline() {
        final long timestamp = mMe.getTimelineBottomFeedTimestamp();
        Log.d(TAG, "timeline bottom user board timestamp: " + timestamp);
        if (timestamp > 0L) {
            return true; // has more timeline
        }
        return false; // no more timeline
    }

    /**
     * Loads one page of DEF_PAGE_SIZE and pushes the newly cached binders to listeners. The
     * caller's callback only learns that the page finished (it always gets null), or receives the
     * error code and message unchanged.
     */
    void retrieveMoreTimeline(@Nullable Interactor.Callback<Void> callback) {
        fetchMoreTimeline(DEF_PAGE_SIZE, new Interactor.Callback<List<UserBinder>>() {
            @Override
            public void onCompleted(List<UserBinder> response) {
                // The response is null when no pages remain and empty when every binder on the
                // page was already cached; in both cases no listener is called.
                if (null != response && !response.isEmpty()) {
                    notifyOnCreated(response);
                }

                if (null != callback) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (null != callback) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    /**
     * Answers onCompleted(null) straight away, with no request sent, when hasMoreTimeline is
     * false; callback may be null in either branch.
     */
    void fetchMoreTimeline(int pageSize, @Nullable Interactor.Callback<List<UserBinder>> callback) {
        if (!hasMoreTimeline()) {
            Log.d(TAG, "retrieveMore done: no more pages");
            if (null != callback) {
                callback.onCompleted(null);
            }
        } else {
            readTimelineByPagination(pageSize, callback);
        }
    }

    @NonNull
    @Override
    protected JsonRequest createRequest() {
        // Request the base repository uses for its retrieve and subscription; asking for is_meet
        // lets parseItem fill that flag.
        JsonRequest req = new JsonRequest("RETRIEVE_TIMELINE_V1");
        req.setObjectId(mISDK.getUserId());
        ArrayList<String> properties = new ArrayList<>();
        properties.add("is_meet");
        req.addDataItem("properties", properties);
        return req;
    }

    @Nullable
    UserBinder find(@NonNull String binderId) {
        return mUserBinders.get(binderId);
    }

    /**
     * Example: ids [a, b, c] with only a cached give local [a] and a remote request for [b, c];
     * the result is a followed by whatever the server returns. Duplicate ids are not merged.
     */
    void query(
            @NonNull Collection<String> binderIds,
            @NonNull final Interactor.Callback<Collection<UserBinder>> callback) {
        final ArrayList<UserBinder> userBinders = new ArrayList<>(binderIds.size());
        final ArrayList<String> remoteBinderIds = new ArrayList<>(binderIds.size());

        for (String binderId : binderIds) {
            UserBinder localUserBinder = find(binderId);
            if (null != localUserBinder) {
                userBinders.add(localUserBinder);
            } else {
                remoteBinderIds.add(binderId);
            }
        }

        // When every id was cached, the callback runs synchronously and no request is sent.
        if (remoteBinderIds.isEmpty()) {
            callback.onCompleted(userBinders);
        } else {
            queryUserBinders(remoteBinderIds, new Interactor.Callback<Collection<UserBinder>>() {
                @Override
                public void onCompleted(Collection<UserBinder> remoteUserBinders) {
                    userBinders.addAll(remoteUserBinders);
                    callback.onCompleted(userBinders);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // A failed remote lookup still completes, with only the locally found binders,
                    // and the error code is dropped.
                    callback.onCompleted(userBinders);
                }
            });
        }
    }

    @NonNull
    Map<String, Collection<UserBinder>> findRelationConversations(
            @NonNull Collection<String> userIds) {
        // Capacity is twice the number of requested user ids.
        final Map<String, Collection<UserBinder>> map = new ArrayMap<>(userIds.size() * 2);
        final JsonRequest req = new JsonRequest("GET_RELATION_BINDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mISDK.getUserId());
        req.addDataItem("user_ids", userIds);

        Log.d(TAG, "findRelationConversations, req={}", req);

        mISDK.sendRequest(
                req,
                (JsonResponse resp, String requestId) -> {
                    // A failed request, or missing data or users, leaves the map untouched and
                    // reports nothing to the caller.
                    if (!resp.isRequestSuccess()) {
                        return;
                    }
                    final JsonResponseData data = resp.getDatas();
                    if (null == data) {
                        return;
                    }
                    final Collection<JsonResponseData> users =
                            data.datasWithKey("users");
                    if (null == users) {
                        return;
                    }
                    for (final JsonResponseData user : users) {
                        final String userId = user.stringValueWithKey("user_id");
                        if (TextUtils.isEmpty(userId)) {
                            continue;
                        }
                        final Collection<JsonResponseData> boards =
                                user.datasWithKey("boards");
                        if (null == boards || boards.isEmpty()) {
                            continue;
                        }
                        final Collection<UserBinder> binders = new ArrayList<>(boards.size());
                        for (final JsonResponseData board : boards) {
                            final String binderId =
                                    board.stringValueWithKey("real_board_id");
                            if (TextUtils.isEmpty(binderId)) {
                                continue;
                            }

                            final UserBinder binder = mUserBinders.get(binderId);
                            // a client only gets the binders owned by the user
                            if (null != binder
                                    && (!mIsClient
                                            || binder.getOwner()
                                                    .getUserId()
                                                    .equals(userId))) {
                                binders.add(binder);
                            }
                        }
                        if (!binders.isEmpty()) {
                            map.put(userId, binders);
                        }
                    }
                });

        return map;
    }

    @NonNull
    @Override
    protected Collection<UserBinder> getCachedObjects() {
        // Returns a snapshot copy, so later cache changes do not show up in a list already handed
        // out.
        return new ArrayList<>(mUserBinders.values());
    }

    @Override
    protected void onUnsubscribed() {
        // Emptied so that a later subscription starts from a clean cache.
        mUserBinders.clear();
    }

    @NonNull
    @Override
    protected Collection<JsonResponseData> parseData(@Nullable JsonResponseData data) {
        Collection<JsonResponseData> items = null;
        if (data != null) {
            // A null payload or a missing "boards" key gives an empty list, so callers can iterate
            // without null checks.
            items = data.datasWithKey("boards");
        }
        if (items == null) {
            items = Collections.emptyList();
        }
        return items;
    }

    @Override
    protected void parseRetrieve(
            @NonNull Collection<JsonResponseData> items,
            @NonNull Collection<UserBinder> objects) {
        for (JsonResponseData item : items) {
            // Retrieve results go only into objects; mUserBinders is not touched here.
            UserBinder binder = parseItem(item, mISDK.getUserId());
            if (null != binder) {
                objects.add(binder);
            }
        }
    }

    @NonNull
    @Override
    protected Collection<UserBinder> parseSubscribeExecute(
            @NonNull Collection<JsonResponseData> items) {
        // A full snapshot replaces the cache. Items without an id are dropped, and when two items
        // share a binder id the later one wins.
        mUserBinders.clear();
        for (JsonResponseData item : items) {
            UserBinder binder = parseItem(item, mISDK.getUserId());
            if (null == binder) {
                continue;
            }

            String binderId = binder.getBinderId();
            mUserBinders.put(binderId, binder);
        }

        return new ArrayList<>(mUserBinders.values());
    }

    @Override
    protected void parseSubscribeResponse(
            @NonNull Collection<JsonResponseData> items,
            @NonNull Collection<UserBinder> createdObjects,
            @NonNull Collection<UserBinder> updatedObjects,
            @NonNull Collection<UserBinder> deletedObjects) {
        for (JsonResponseData item : items) {
            UserBinder newObject = parseItem(item, mISDK.getUserId());
            if (null == newObject) {
                continue;
            }

            String binderId = newObject.getBinderId();
            UserBinder oldObject = mUserBinders.get(binderId);
            String operation =
                    item.stringValueWithKey("operation");
            // ADD and UPDATE are handled alike. An unknown binder id is inserted and reported as
            // created. A known one reports the cached object as updated, and the cache entry stays
            // as it was.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (null == oldObject) {
                    mUserBinders.put(binderId, newObject);
                    createdObjects.add(newObject);
                } else {
                    updatedObjects.add(oldObject);
                }
            } else if ("DELETE".equals(operation)) {
                if (null != oldObject) {
                    mUserBinders.remove(binderId);
                    deletedObjects.add(oldObject);
                }
            }
        }
    }

    @Nullable
    private static UserBinder parseItem(@NonNull JsonResponseData item,
                                        @NonNull String objectId) {
        // Only "id" is required; board_id, real_board_id and is_meet are set only when present and
        // non-empty.
        String itemId = item.stringValueWithKey("id");
        if (TextUtils.isEmpty(itemId)) {
            return null;
        }

        UserBinder userBinder = new UserBinder(objectId, itemId);

        String innerBinderId = item.stringValueWithKey("board_id");
        if (!TextUtils.isEmpty(innerBinderId)) {
            userBinder.setInnerBinderId(innerBinderId);
        }

        String binderId = item.stringValueWithKey("real_board_id");
        if (!TextUtils.isEmpty(binderId)) {
            userBinder.setBinderId(binderId);
        }

        // Checking hasKey first leaves the UserBinder's own default in place when the response
        // omits is_meet.
        if (item.hasKey("is_meet")) {
            userBinder.setIsMeet(item.boolValueWithKey("is_meet"));
        }

        return userBinder;
    }

    private void queryUserBinders(
            @NonNull final Collection<String> binderIds,
            @NonNull final Interactor.Callback<Collection<UserBinder>> callback) {
        // Builds each result from item_id alone. Results go to the callback and are not stored in
        // mUserBinders, and a failure passes on the server's error code and description.
        JsonRequest req = new JsonRequest("QUERY_USERBOARDS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mISDK.getUserId());
        req.addDataItem("only_query_from_local", false);
        req.addDataItem("board_ids", binderIds);

        Log.d(TAG, "queryUserBinders, req={}", req);

        mISDK.sendRequest(
                req,
                (JsonResponse resp, String requestId) -> {
                    Log.d(TAG, "queryUserBinders, resp={}", resp);
                    if (!resp.isRequestSuccess()) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                        return;
                    }

                    ArrayList<UserBinder> userBinders = new ArrayList<>(binderIds.size());
                    Collection<JsonResponseData> items = null;
                    JsonResponseData data = resp.getDatas();
                    if (data != null) {
                        items = data.datasWithKey("boards");
                    }
                    if (items == null) {
                        items = Collections.emptyList();
                    }
                    for (JsonResponseData item : items) {
                        String itemId = item.stringValueWithKey("item_id");
                        if (!TextUtils.isEmpty(itemId)) {
                            userBinders.add(new UserBinder(mISDK.getUserId(), itemId));
                        }
                    }

                    callback.onCompleted(userBinders);
                });
    }

    /**
     * Reads pageSize binders starting at the bottom feed timestamp. Each result replaces the cache
     * entry under its real_board_id. Only binders whose key was not cached before are reported as new,
     * so a page that overlaps the cache yields fewer than pageSize entries.
     */
    private void readTimelineByPagination(
            int pageSize, @Nullable final Interactor.Callback<List<UserBinder>> callback) {
        JsonRequest req = new JsonRequest("READ_USERBOARD_BY_PAGINATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mISDK.getUserId());
        // Uses the same bottom timestamp that hasMoreTimeline tested, so each page continues from
        // where the timeline currently ends.
        req.addDataItem("page_start", mMe.getTimelineBottomFeedTimestamp());
        req.addDataItem("page_size", pageSize);

        Log.d(TAG, "readUserBindersByPagination, req={}", req);

        mISDK.sendRequest(
                req,
                (JsonResponse resp, String requestId) -> {
                    Log.d(TAG, "readUserBindersByPagination, resp={}", resp);

                    if (!resp.isRequestSuccess()) {
                        if (null != callback) {
                            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                        }
                        return;
                    }

                    Collection<JsonResponseData> items = null;
                    JsonResponseData data = resp.getDatas();
                    if (data != null) {
                        items = data.datasWithKey("boards");
                    }
                    if (items == null) {
                        items = Collections.emptyList();
                    }

                    ArrayList<UserBinder> userBinders = new ArrayList<>(items.size());
                    for (JsonResponseData item : items) {
                        String binderId =
                                item.stringValueWithKey("real_board_id");
                        String itemId = item.stringValueWithKey("item_id");
                        UserBinder userBinder = new UserBinder(mISDK.getUserId(), itemId);
                        UserBinder oldUserBinder = mUserBinders.put(binderId, userBinder);
                        if (null == oldUserBinder) {
                            userBinders.add(userBinder);
                        }
                    }

                    if (null != callback) {
                        callback.onCompleted(userBinders);
                    }
                });
    }

    /**
     * An empty result calls no listener. Iterating a copy of mListeners keeps the loop stable if a
     * listener subscribes or unsubscribes during onCreated, and each listener gets its own copy of
     * the list.
     */
    private void notifyOnCreated(List<UserBinder> result) {
        if (!result.isEmpty()) {
            for (MXObjectsListener2<UserBinder> l : new ArrayList<>(mListeners)) {
                l.onCreated(new ArrayList<>(result));
            }
        }
    }
}
