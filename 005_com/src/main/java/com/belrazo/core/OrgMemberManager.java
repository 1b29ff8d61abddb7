/*
 * Keeps an in-memory cache of organization members fetched page by page through SEARCH_ORG_MEMBER
 * requests, and runs keyword and ID searches with the same request type. The constructor starts
 * the first-page load at once when the network is connected; otherwise the network listener starts
 * it once a connection is reported and the cache is still empty. loadPage merges each page into
 * cacheState, replacing the whole map on a first page and appending on later ones, and records
 * hasMore, nextSequence and a running raw count. getCachedUsers then answers from that state
 * without a request. searchUsers and findUsersByIds never read or write the cache.
 */
package com.belrazo.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * API wrapper for org members related commands
 */

final class OrgMemberManager {
    private static final String TAG = "d";

    private final MxBinderSdk sdk;
    private final UserRelationCache cache;

    /**
     * Shared by loadPage, getCachedUsers, the network listener and release; each of them reads or
     * writes its fields directly.
     */
    private final CacheState cacheState = new CacheState();
    private final MEPCoreManager coreManager;
    private final MEPCoreManager.OnNetworkStateChangedListener networkListener =
            new MEPCoreManager.OnNetworkStateChangedListener() {
                @Override
                public void onNetworkStateChanged(boolean connected) {
                    // Reloads only while nothing is cached, so a reconnect after a successful load
                    // fetches nothing; the listener stays registered, so any later reconnect with
                    // an empty cache starts another load.
                    if (connected && cacheState.usersByKey.isEmpty()) {
                        loadPage(null, 0L, true, true, null);
                    }
                }
    };

    OrgMemberManager(@NonNull MxBinderSdk sdk, @NonNull UserRelationCache cache) {
        this.sdk = sdk;
        this.cache = cache;

        coreManager = MEPCoreManager.getInstance();
        // The listener is registered only when offline at construction; release unregisters it in
        // either case.
        if (coreManager.isNetworkStateConnected()) {
            loadPage(null, 0L, true, true, null);
        } else {
            coreManager.registerNetworkStateChangedListener(networkListener);
        }
    }

    /**
     * Picks the cache key: the user ID, else the email, else the unique ID; two users whose chosen
     * keys are equal share one cache entry.
     */
    private static String getUserKey(@NonNull UserObject user) {
        String key = user.getUserId();
        if (!TextUtils.isEmpty(key)) return key;
        key = user.getEmail();
        if (!TextUtils.isEmpty(key)) return key;
        return user.getUniqueId();
    }

    /**
     * Sends one page request scoped to the current org and reports to listener exactly once:
     * onFailure for an error response, otherwise onPage with a member built from each returned id;
     * nextSequence stays null unless the page came back full.
     */
    private void sendSearchRequest(@NonNull final String keyword,
                                   final long startSequence,
                                   final int pageSize,
                                   final boolean includeAllRelationUsers,
                                   final boolean includeAllSuggestedUsers,
                                   @NonNull final PageListener listener) {
        final String orgId = MyProfileInteractorImpl.getInstance().getOrgId();

        final JsonRequest req = new JsonRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(orgId);
        req.addDataItem("keyword", keyword); // search keyword
        req.addDataItem("start", startSequence);
        req.addDataItem("limit", pageSize);

        // Every caller sends filter_internal as true; only the keyword, start, limit and the two
        // include flags vary.
        req.addDataItem("filter_internal", Boolean.TRUE);

        req.addDataItem("include_relation_user", includeAllRelationUsers);

        req.addDataItem("include_suggested_user", includeAllSuggestedUsers);
        Log.d(TAG, "searchGroupMembers: req={}", req);

        final long timestamp = System.currentTimeMillis();
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String url) {
                Log.d(TAG, "request takes {}ms", System.currentTimeMillis() - timestamp);
                if (!resp.isRequestSuccess()) {
                    Log.i(TAG, "searchGroupMembers failed: code={}, msg={}",
                            resp.getErrorCode(), resp.getErrorDescription());
                    listener.onFailure(resp.getErrorCode(), resp.getErrorDescription());
                    return;
                }

                // A successful response without data or without group_users reports an empty list
                // with a null next sequence, which callers treat as the end of paging.
                JsonResponseData datas = resp.getDatas();
                if (datas == null) {
                    Log.i(TAG, "searchGroupMembers successfully but data absent", resp);
                    listener.onPage(Collections.<UserObject>emptyList(), null, 0);
                    return;
                }

                List<JsonResponseData> groupUsers = datas.datasWithKey("group_users");
                if (CollectionUtil.isEmpty(groupUsers)) {
                    Log.i(TAG, "searchGroupMembers successfully: empty data", resp);
                    listener.onPage(Collections.<UserObject>emptyList(), null, 0);
                    return;
                }

                // rawCount is the number of entries returned, before any filter a caller applies
                // later.
                final int rawCount = groupUsers.size();
                Long nextSequence = null;
                int notify = 0;
                List<UserObject> result = new ArrayList<>(groupUsers.size());

                // The sequence of the last item of a full page starts the next page
                for (JsonResponseData user : groupUsers) {
                    final String userId = user.stringValueWithKey("id");
                    final BizGroupMember u = new BizGroupMember(orgId, userId);

                    result.add(u);
                    // Example: with pageSize 100 and 100 entries, nextSequence is the 100th
                    // member's sequence; with 99 entries it stays null. If more than pageSize came
                    // back, only the entry at position pageSize sets it.
                    if (++notify == pageSize) {
                        nextSequence = u.getSequence();
                    }
                }
                listener.onPage(result, nextSequence, rawCount);
            }
        });
    }

    /**
     * Answers synchronously in cache insertion order, applying filter when given, and passes the
     * stored paging state; an empty cache yields an empty list with hasMore still true after a
     * clear.
     */
    void getCachedUsers(@Nullable MEPContactManager.Filter filter,
                        @NonNull MEPContactManager.PagingCallback callback) {
        Collection<UserObject> allUsers = cacheState.usersByKey.values();
        final List<UserObject> result = new ArrayList<>(allUsers.size());
        if (filter == null) {
            result.addAll(allUsers);
        } else {
            for (UserObject user : allUsers) {
                if (filter.isMatched(user)) {
                    result.add(user);
                }
            }
        }

        callback.onSuccess(result, cacheState.hasMore, cacheState.nextSequence);
    }

    /**
     * Retrieve all org members, and store them in local cache.
     */
    void loadPage(@Nullable final MEPContactManager.Filter filter,
                  final long startSequence,
                  final boolean includeAllRelationUsers,
                  final boolean includeAllSuggestedUsers,
                  @Nullable final MEPContactManager.PagingCallback callback) {
        // Any start of zero or below counts as a first page, which rebuilds the cache instead of
        // appending to it.
        final boolean firstPage = (startSequence <= 0);

        final int pageSize;
        // Example: an empty cache asks for 1000; a cache whose totalCount is 2500 asks for
        // max(2501, 1000) = 2501 so one response can cover everything already loaded; any later
        // page asks for 100.
        if (firstPage) {
            if (cacheState.usersByKey.isEmpty()) {
                pageSize = 1000;
                Log.d(TAG, "retrieve pages for cache at first time...");
            } else {
                // Reload and refresh all pages
                pageSize = Math.max(cacheState.totalCount + 1, 1000);
                Log.d(TAG, "refresh existing pages...");
            }
        } else {
            pageSize = 100;
            Log.d(TAG, "retrieve next page...");
        }

        // The empty keyword lists members without narrowing by text.
        sendSearchRequest("", startSequence, pageSize,
                includeAllRelationUsers, includeAllSuggestedUsers,
                new PageListener() {
            @Override
            public void onPage(@NonNull List<UserObject> users, Long nextSequence, int rawCount) {
                List<UserObject> result = new ArrayList<>(users.size());
                LinkedHashMap<String, UserObject> currentPage;
                // A first page fills a fresh map so the old cache stays intact until the page
                // arrives; later pages write straight into the live map.
                if (firstPage) {
                    currentPage = new LinkedHashMap<>(users.size());
                } else {
                    currentPage = cacheState.usersByKey;
                }

                String key;
                UserObject user, duplicated;
                for (UserObject u : users) {
                    key = getUserKey(u);

                    // Remove all cached data that sync from server previously.
                    user = cacheState.usersByKey.remove(key);
                    // Taking the entry out of the live map and putting it back keeps the cached
                    // instance for a known key, so objects handed out earlier remain in the cache;
                    // on a later page this also moves the entry to the end of the insertion order.
                    if (user == null) {
                        user = u;
                    }

                    // Update or put cached data
                    duplicated = currentPage.put(key, user);
                    // Only a first page can report a duplicate, when one key occurs twice in the
                    // response; the later entry replaces the earlier one.
                    if (duplicated != null) {
                        Log.d(TAG, "duplicated user(key={}, old={}, new={})",
                                key, duplicated, user);
                    }

                    // Apply filter for all users
                    if (filter != null && !filter.isMatched(u)) {
                        // The filter only narrows what the callback receives; users it rejects are
                        // still cached above.
                        continue;
                    }

                    result.add(user);
                }

                // Swapping maps only after success means a failed first-page request leaves the
                // previous cache as it was; users missing from the new first page are dropped
                // here.
                if (firstPage) {
                    // Clear cache when retrieve the first page successfully.
                    cacheState.clear();
                    cacheState.usersByKey.putAll(currentPage);
                }

                // Example: a full page stores hasMore true and the last member's sequence; a short
                // page stores false and 0. totalCount restarts at 0 after a first-page clear, then
                // grows by each page's raw count.
                cacheState.hasMore = (nextSequence != null);
                cacheState.nextSequence = (nextSequence == null ? 0L : nextSequence);
                cacheState.totalCount += rawCount;
                Log.d(TAG, "retrieve(startSequence={}, pageSize={}) success, " +
                                "nextSequence={}, count={}, rawCount={}, totalCount={}",
                        startSequence, pageSize, nextSequence, result.size(), users.size(), rawCount);

                if (callback != null) {
                    callback.onSuccess(result, cacheState.hasMore, cacheState.nextSequence);
                }
            }

            // Cache state is not touched on failure; only the callback, if any, hears about it.
            @Override
            public void onFailure(int code, String error) {
                Log.d(TAG, "retrieve(startSequence={}, pageSize={}) failure, code={}, msg={}",
                        true, startSequence, pageSize, code, error);
                if (callback != null) {
                    callback.onFailure(code, error);
                }
            }
        });
     }

    /**
     * Search all org members by keyword
     *
     * @param keyword search keyword
     * @param callback result callback
     */
    void searchUsers(@NonNull final String keyword,
                     @Nullable final MEPContactManager.Filter filter,
                     final long startSequence,
                     final boolean includeAllRelationUsers,
                     final boolean includeAllSuggestedUsers,
                     @NonNull final MEPContactManager.PagingCallback callback) {

        // Searches always page by 100 and bypass the cache; a null next sequence maps to hasMore
        // false and sequence 0, as in loadPage.
        final int pageSize = 100;
        Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={})...",
                keyword, startSequence, pageSize);
        sendSearchRequest(keyword, startSequence, pageSize,
                includeAllRelationUsers, includeAllSuggestedUsers,
                new PageListener() {
            @Override
            public void onPage(@NonNull List<UserObject> users, Long nextSequence, int totalCount) {
                Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={}) success, " +
                                "count={}, nextSequence={}, totalCount={}",
                        keyword, startSequence, pageSize, users.size(), nextSequence, totalCount);

                final List<UserObject> result;
                if (filter == null) {
                    // Without a filter the listener's list is passed on as is, including the
                    // shared empty list for an empty response.
                    result = users;
                } else {
                    result = new ArrayList<>(users.size());
                    for (UserObject user : users) {
                        if (filter.isMatched(user)) {
                            result.add(user);
                        }
                    }
                }

                callback.onSuccess(result, (nextSequence != null),
                        (nextSequence == null ? 0L : nextSequence));
            }

            @Override
            public void onFailure(int code, String message) {
                Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={}) failure, " +
                        "code={}, msg={}", keyword, startSequence, pageSize, code, message);
                callback.onFailure(code, message);
            }
        });
    }

    /**
     * Search org members by given IDs
     *
     * @param memberIds the IDs of members to search
     * @param callback the result callback.
     */
    void findUsersByIds(@NonNull List<String> memberIds,
                        final Interactor.Callback<List<BizGroupMember>> callback) {
        // With a null callback nothing is sent.
        if (callback == null) {
            return;
        }

        // An empty ID list completes at once with an empty list and sends no request.
        if (CollectionUtil.isEmpty(memberIds)) {
            callback.onCompleted(Collections.<BizGroupMember>emptyList());
            return;
        }

        final String orgId = MyProfileInteractorImpl.getInstance().getOrgId();
        final JsonRequest req = new JsonRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(orgId);
        // This request carries only user_ids, with none of the keyword, paging or filter items
        // that sendSearchRequest adds.
        req.addDataItem("user_ids", memberIds); // search user_ids
        Log.d(TAG, "search: req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String url) {
                Log.i(TAG, "search: resp={}", resp);
                if (!resp.isRequestSuccess()) {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    return;
                }

                // Missing data or an empty group_users list completes with an empty list rather
                // than an error.
                JsonResponseData datas = resp.getDatas();
                if (datas == null) {
                    Log.i(TAG, "searchGroupMembers successfully but data absent", resp);
                    callback.onCompleted(Collections.<BizGroupMember>emptyList());
                    return;
                }

                List<JsonResponseData> groupUsers = datas.datasWithKey("group_users");
                if (CollectionUtil.isEmpty(groupUsers)) {
                    Log.i(TAG, "searchGroupMembers successfully: empty data", resp);
                    callback.onCompleted(Collections.<BizGroupMember>emptyList());
                    return;
                }

                List<BizGroupMember> result = new ArrayList<>(groupUsers.size());
                for (JsonResponseData user : groupUsers) {
                    final String userId = user.stringValueWithKey("id");
                    final BizGroupMember u = new BizGroupMember(orgId, userId);
                    result.add(u);
                }

                callback.onCompleted(result);
            }
        });
    }

    /**
     * Unregisters the listener even if it was never registered, then empties the cache and resets
     * its paging state.
     */
    void release() {
        coreManager.unregisterNetworkStateChangedListener(networkListener);
        cacheState.clear();
    }

    /**
     * Receives exactly one outcome per sendSearchRequest call; nextSequence is null when no
     * further page is expected.
     */
    private interface PageListener {
        void onPage(@NonNull List<UserObject> users, Long nextSequence, int totalCount);
        void onFailure(int code, String error);
    }

    /**
     * Holds the paging state of the cache; clear sets hasMore back to true, so an emptied cache
     * reports that more can be loaded.
     */
    private final class CacheState {
        /**
         * Keyed by getUserKey; insertion order follows the order the server returned pages and
         * entries.
         */
        final LinkedHashMap<String, UserObject> usersByKey = new LinkedHashMap<>();
        long nextSequence = 0L;
        boolean hasMore = true;
        int totalCount = 0;

        void clear() {
            usersByKey.clear();
            nextSequence = 0L;
            hasMore = true;
            totalCount = 0;
        }
    }
}
