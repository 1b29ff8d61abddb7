/*
 * Keeps an insertion-ordered in-memory cache of one organization's members, filled page by page
 * through SEARCH_ORG_MEMBER requests sent with the SDK, and also runs keyword searches, id-list
 * lookups and client listings over the same request type. Cache loads, keyword searches and client
 * listings go through searchGroupMembers, which turns the response's "group_users" array into
 * BizGroupMember objects and sets a next sequence only when a page comes back full. retrieve with
 * a start sequence of zero or less rebuilds the whole cache, while a positive one appends one
 * page, and retrieveCache answers from the cache without any request. The constructor starts the
 * first load at once when the network is up, or else waits for the network listener, and cleanup
 * unregisters that listener and empties the cache.
 */
package com.belrazo.core;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * Paging contacts data source
 *
 */
final class NFPagingContactsRepository {

    private static final String TAG = NFPagingContactsRepository.class.getSimpleName();
    /**
     * Page size used when asking for a following page; a cache rebuild instead asks for at least
     * 1000 members in one request.
     */
    private static final int RETRIEVE_PAGE_SIZE = 100;
    private static final int SEARCH_PAGE_SIZE = 100;
    private static final int CACHE_PAGE_COUNT_UNIT = 10;

    /**
     * Internal result of searchGroupMembers: a null nextSequence means no further page, and
     * totalCount is the number of items in this one response, not a server-wide total.
     */
    private interface Callback {

        void onSuccess(@NonNull List<UserObject> retrieved, Long nextSequence, int totalCount);

        void onFailure(int code, String msg);
    }

    /**
     * Cache state shared by retrieve and retrieveCache; mUsers is keyed by getUniqueString, so
     * members stay in the order they were stored, mLastSequence is 0 when there is no next page,
     * and mHasNext is true before any load has finished.
     */
    private final class CacheData {

        final LinkedHashMap<String, UserObject> mUsers = new LinkedHashMap<>();
        long mLastSequence = 0;
        boolean mHasNext = true;
        /**
         * Sum of the response sizes since the last rebuild; retrieve uses it to size the next
         * rebuild request.
         */
        int mCount = 0;

        /**
         * Returns the state to what it is before the first load, so mHasNext becomes true again.
         */
        void cleanup() {
            mUsers.clear();
            mLastSequence = 0;
            mHasNext = true;
            mCount = 0;
        }
    }

    private final MEPCoreManager mCoreManager;
    private final MxBinderSdk mISDK;
    private final CacheData mData = new CacheData();
    @NonNull
    private final String mOrgId;
    /**
     * Retries the first load when connectivity comes back and nothing is cached yet; with no
     * callback, the result only fills the cache. The listener stays registered until cleanup, so
     * it fires on each reconnect while the cache is still empty.
     */
    private final MEPCoreManager.OnNetworkStateChangedListener mNetworkStateChangedListener =
            connected -> {
                if (connected && mData.mUsers.isEmpty()) {
                    retrieve(null, 0, null);
                }
            };

    NFPagingContactsRepository(MxBinderSdk sdk, @NonNull String binderId) {
        this.mISDK = sdk;
        this.mOrgId = binderId;
        this.mCoreManager = MEPCoreManager.getInstance();

        // With an empty org id nothing is loaded and no listener is registered, so the cache stays
        // empty.
        if (TextUtils.isEmpty(mOrgId)) {
            return;
        }

        if (mCoreManager.isNetworkStateConnected()) {
            retrieve(null, 0, null);
        } else {
            mCoreManager.registerNetworkStateChangedListener(mNetworkStateChangedListener);
        }
    }

    /**
     * Synchronous and sends no request; it hands back the cached paging state so a caller can go
     * on with retrieve(filter, mLastSequence, callback).
     */
    void retrieveCache(@Nullable MEPContactManager.Filter filterer,
                       @NonNull MEPContactManager.PagingCallback callback) {
        Collection<UserObject> values = mData.mUsers.values();
        List<UserObject> matched = new ArrayList<>(values.size());
        if (filterer == null) {
            matched.addAll(values);
        } else {
            for (UserObject it : values) {
                if (filterer.isMatched(it)) {
                    matched.add(it);
                }
            }
        }

        callback.onSuccess(matched, mData.mHasNext, mData.mLastSequence);
    }

    /**
     * A non-positive start rebuilds the cache, and a positive one fetches only the page after that
     * sequence. Example: with 1500 members counted, a rebuild asks for max(1501, 1000) = 1501. If
     * the server still has 1500, the page is not full, so no next sequence is set and mHasNext
     * becomes false. If one member was added, 1501 come back, the page is full and a next sequence
     * is set.
     */
    void retrieve(@Nullable MEPContactManager.Filter filterer, long startSequence,
                  MEPContactManager.PagingCallback callback) {
        final boolean isRefreshCache = (startSequence <= 0);
        final int pageSize;
        if (isRefreshCache) {
            // sync all existing data
            if (mData.mUsers.isEmpty()) {
                pageSize = 1000;
                Log.d(TAG, "retrieve pages for cache at first time...");
            } else {
                pageSize = Math.max(mData.mCount + 1, 1000);
                Log.d(TAG, "refresh existing pages...");
            }

        } else {
            // only sync the next page
            pageSize = RETRIEVE_PAGE_SIZE;
            Log.d(TAG, "retrieve next page...");
        }

        // An empty keyword lists every member, and neither the client nor the internal filter flag
        // is sent.
        searchGroupMembers("", startSequence, pageSize, false, false, new Callback() {

            @Override
            public void onSuccess(@NonNull List<UserObject> libUsers, Long nextSequence,
                                  int totalCount) {
                List<UserObject> filteredList = new ArrayList<>(libUsers.size());

                LinkedHashMap<String, UserObject> tempMap;
                // A rebuild collects into a fresh map, so members the server no longer returns are
                // dropped; a next page writes straight into the cache.
                if (isRefreshCache) {
                    tempMap = new LinkedHashMap<>(libUsers.size());
                } else {
                    tempMap = mData.mUsers;
                }

                for (UserObject user : libUsers) {
                    String id = getUniqueString(user);
                    // Reuses an already cached object for the same key, so callers holding it keep
                    // the same instance. Removing it first means that, when appending, a member
                    // seen again is reinserted at the end of the map.
                    UserObject old = mData.mUsers.remove(id);
                    UserObject nuw = old != null ? old : user;
                    // The key was just removed from the cache, so a non-null result only means the
                    // same key appeared twice in this one response.
                    UserObject duplicated = tempMap.put(id, nuw);
                    if (duplicated != null) {
                        Log.d(TAG, "duplicated user(key={}, old={}, new={})", id, duplicated, nuw);
                    }

                    // The filter is tested on the user just received, but the cached instance is
                    // what gets returned.
                    if ((filterer == null) || filterer.isMatched(user)) {
                        filteredList.add(nuw);
                    }
                }

                // cleanup resets mCount to 0, so after a rebuild the count equals this response's
                // size.
                if (isRefreshCache) {
                    mData.cleanup();
                    mData.mUsers.putAll(tempMap);
                }

                mData.mHasNext = nextSequence != null;
                mData.mLastSequence = nextSequence == null ? 0 : nextSequence;
                mData.mCount += totalCount;

                Log.d(TAG, "retrieve(startSequence={}, pageSize={}) success, nextSequence={}," +
                                " count={}, rawCount={}, totalCount={}", startSequence,
                        pageSize, nextSequence, filteredList.size(), libUsers.size(), totalCount);
                // The callback is null when the constructor or the network listener triggers the
                // load.
                if (callback != null) {
                    callback.onSuccess(filteredList, mData.mHasNext, mData.mLastSequence);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.d(TAG, "retrieve(startSequence={}, pageSize={}) failure, code={}" +
                        ", msg={}", startSequence, pageSize, code, msg);
                if (callback != null) {
                    callback.onFailure(code, msg);
                }
            }
        });
    }

    /**
     * Sends one page of a keyword search without reading or changing the cache; a missing next
     * sequence is reported as hasNext false with sequence 0.
     */
    void search(@NonNull final String keyword, @Nullable final MEPContactManager.Filter filterer,
                final long startSequence, @NonNull final MEPContactManager.PagingCallback callback) {
        Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={})...",
                keyword, startSequence, SEARCH_PAGE_SIZE);
        searchGroupMembers(keyword, startSequence, SEARCH_PAGE_SIZE, false, false, new Callback() {
            @Override
            public void onSuccess(@NonNull List<UserObject> retrieved, Long nextSequence,
                                  int totalCount) {
                Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={})" +
                                " success, count={}, nextSequence={}, totalCount={}",
                        keyword, startSequence, SEARCH_PAGE_SIZE, retrieved.size(),
                        nextSequence, totalCount);
                List<UserObject> retrievedList;
                if (filterer == null) {
                    retrievedList = retrieved;
                } else {
                    retrievedList = new ArrayList<>(retrieved.size());
                    for (UserObject user : retrieved) {
                        if (filterer.isMatched(user)) {
                            retrievedList.add(user);
                        }
                    }
                }

                callback.onSuccess(retrievedList, nextSequence != null,
                        nextSequence == null ? 0 : nextSequence);
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={})" +
                        " failure, code={}, msg={}", keyword, startSequence, SEARCH_PAGE_SIZE,
                        code, msg);
                callback.onFailure(code, msg);
            }
        });
    }

    /**
     * Looks up members by id and builds each result only from the returned id. A null callback
     * sends nothing, and an empty id list completes at once with an empty list without any
     * request.
     */
    void search(@NonNull List<String> userIdList,
                Interactor.Callback<List<BizGroupMember>> callback) {
        if (callback == null) {
            return;
        }

        if (CollectionUtil.isEmpty(userIdList)) {
            callback.onCompleted(Collections.emptyList());
            return;
        }

        JsonRequest req = new JsonRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mOrgId);
        req.addDataItem("user_ids", userIdList);
        Log.d(TAG, "search: req={}", req);

        mISDK.sendRequest(req, (resp, requestId) -> {
            Log.i(TAG, "search: resp={}", resp);
            if (!resp.isRequestSuccess()) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                return;
            }

            JsonResponseData respData = resp.getDatas();
            // An absent payload or an empty "group_users" array both count as success with no
            // members, not as an error.
            if (respData == null) {
                Log.i(TAG, "searchGroupMembers successfully but data absent", resp);
                callback.onCompleted(Collections.emptyList());
                return;
            }

            List<JsonResponseData> items = respData.datasWithKey("group_users");
            if (CollectionUtil.isEmpty(items)) {
                Log.i(TAG, "searchGroupMembers successfully: empty data", resp);
                callback.onCompleted(Collections.emptyList());
                return;
            }

            ArrayList<BizGroupMember> list = new ArrayList<>(items.size());
            for (JsonResponseData item : items) {
                String memberId = item.stringValueWithKey("id");
                list.add(new BizGroupMember(mOrgId, memberId));
            }

            callback.onCompleted(list);
        });
    }

    /**
     * Asks for one member with the output_team flag but reads only the first returned item's id.
     * It completes with null when the response has no data or no items.
     */
    void queryInternalTeams(@NonNull String memberId,
                            Interactor.Callback<BizGroupMember> callback) {
        if (callback == null) {
            return;
        }

        JsonRequest req = new JsonRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mOrgId);
        req.addDataItem("user_ids", Collections.singletonList(memberId));
        req.addDataItem("output_team", true);
        Log.d(TAG, "queryInternalTeams: req={}", req);

        mISDK.sendRequest(req, (resp, requestId) -> {
            Log.d(TAG, "queryInternalTeams: resp={}", resp);
            if (!resp.isRequestSuccess()) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                return;
            }

            JsonResponseData respData = resp.getDatas();
            if (respData == null) {
                Log.d(TAG, "searchGroupMembers successfully but data absent", resp);
                callback.onCompleted(null);
                return;
            }

            List<JsonResponseData> items = respData.datasWithKey("group_users");
            if (CollectionUtil.isEmpty(items)) {
                Log.d(TAG, "searchGroupMembers successfully: empty data", resp);
                callback.onCompleted(null);
                return;
            }

            String id = items.get(0).stringValueWithKey("id");
            callback.onCompleted(new BizGroupMember(mOrgId, id));
        });
    }

    /**
     * After this the listener no longer fires, and retrieveCache returns an empty list with
     * hasNext true until retrieve runs again.
     */
    void cleanup() {
        mCoreManager.unregisterNetworkStateChangedListener(mNetworkStateChangedListener);
        mData.cleanup();
    }

    /**
     * Lists members with the client filter flag and hands each page straight to the callback
     * without caching it. A rebuild asks for a fixed 1000 rather than sizing the request from a
     * count.
     */
    void retrieveAllClients(long startSequence, MEPContactManager.PagingCallback callback) {
        final boolean isRefreshCache = (startSequence <= 0);
        final int pageSize;
        if (isRefreshCache) {
            // sync all existing data
            pageSize = 1000;

        } else {
            // only sync the next page
            pageSize = RETRIEVE_PAGE_SIZE;
            Log.d(TAG, "retrieve next page...");
        }

        searchGroupMembers("", startSequence, pageSize, true, false, new Callback() {

            @Override
            public void onSuccess(@NonNull List<UserObject> libUsers, Long nextSequence,
                                  int totalCount) {
                Log.d(TAG, "retrieveAllClients(startSequence={}, pageSize={}) success" +
                                ", nextSequence={}, count={}, rawCount={}, totalCount={}",
                        startSequence, pageSize, nextSequence, libUsers.size(), libUsers.size(),
                        totalCount);
                if (callback != null) {
                    callback.onSuccess(libUsers, nextSequence != null,
                            nextSequence == null ? 0 : nextSequence);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.d(TAG, "retrieve(startSequence={}, pageSize={}) failure, code={}" +
                        ", msg={}", startSequence, pageSize, code, msg);
                if (callback != null) {
                    callback.onFailure(code, msg);
                }
            }
        });
    }

    /**
     * Builds and sends one SEARCH_ORG_MEMBER page request. filter_client is added whenever
     * fetchClient is set, but filter_internal only when the current user lacks either the
     * view-all-clients or the business-directory permission. Every caller in this class passes
     * false for fetchInternal.
     */
    private void searchGroupMembers(@NonNull String keyword, long startSequence,
                                    int pageSize, boolean fetchClient, boolean fetchInternal,
                                    @NonNull final Callback callback) {
        final boolean canViewAllClients = mCoreManager.getACLManager().canViewAllClients();
        final boolean canAccessBusinessDirectory = mCoreManager.getACLManager()
                .canAccessBusinessDirectory();

        JsonRequest req = new JsonRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mOrgId);
        req.addDataItem("keyword", keyword);
        req.addDataItem("start", startSequence);
        req.addDataItem("limit", pageSize);

        if (canViewAllClients && canAccessBusinessDirectory) {
            if (fetchClient) {
                req.addDataItem("filter_client", true);
            }

        } else {
            if (fetchClient) {
                req.addDataItem("filter_client", true);
            }
            if (fetchInternal) {
                req.addDataItem("filter_internal", true);
            }
        }
        Log.d(TAG, "searchGroupMembers: canViewAllClients={} canAccessBusinessDirectory={}" +
                        ", req={}", canViewAllClients, canAccessBusinessDirectory, req);

        // Captured before sending only so the response handler can log the round-trip time.
        long start = System.currentTimeMillis();
        mISDK.sendRequest(req, (resp, requestId) -> {
            Log.d(TAG, "request takes {}ms", System.currentTimeMillis() - start);

            if (!resp.isRequestSuccess()) {
                Log.i(TAG, "searchGroupMembers failed: code={}, msg={}",
                        resp.getErrorCode(), resp.getErrorDescription());
                callback.onFailure(resp.getErrorCode(), resp.getErrorDescription());
                return;
            }

            JsonResponseData respData = resp.getDatas();
            // Missing data or an empty array is reported as success with a null next sequence,
            // which ends paging for every caller.
            if (respData == null) {
                Log.i(TAG, "searchGroupMembers successfully but data absent", resp);
                callback.onSuccess(Collections.emptyList(), null, 0);
                return;
            }

            List<JsonResponseData> items = respData.datasWithKey("group_users");
            if (CollectionUtil.isEmpty(items)) {
                Log.i(TAG, "searchGroupMembers successfully: empty data", resp);
                callback.onSuccess(Collections.emptyList(), null, 0);
                return;
            }

            Long nextSequence = null;
            int counter = 0;
            // The count of this response only; retrieve adds it to mCount.
            int totalCount = items.size();
            List<UserObject> list = new ArrayList<>(items.size());
            for (JsonResponseData item : items) {
                String memberId = item.stringValueWithKey("id");
                BizGroupMember member = new BizGroupMember(mOrgId, memberId);
                list.add(member);
                counter++;
                // a full page means there may be more; continue from the last member
                if (counter == pageSize) {
                    nextSequence = member.getSequence();
                }
            }

            callback.onSuccess(list, nextSequence, totalCount);
        });
    }

    private boolean isMatch(UserObject user) {
        if (user.isDisabled()) {
            return false;
        }

        return !user.isMyself();
    }

    /**
     * Picks the cache key in a fixed order: the user id, then the email if the id is empty, then
     * getUniqueId. For example, a user with no id but with an email is keyed by that email.
     */
    private static String getUniqueString(@NonNull UserObject user) {
        String id = user.getUserId();
        if (!TextUtils.isEmpty(id)) {
            return id;
        }

        id = user.getEmail();
        if (!TextUtils.isEmpty(id)) {
            return id;
        }

        return user.getUniqueId();
    }
}
