/*
 * Keeps an insertion-ordered, in-memory cache of one organization's members and loads it page by
 * page with SEARCH_ORG_MEMBER requests sent through the SDK. On construction it fills the cache at
 * once if the network is up; otherwise it waits for a connected event. retrieve refreshes or
 * extends the cache and reports filtered pages, and retrieveCache answers from the cache alone.
 * search, retrieveAllClients and queryInternalTeams go to the server and leave the cache
 * untouched. The keyword search, retrieve and retrieveAllClients all build their request in
 * searchGroupMembers, which also works out the next start sequence, while cleanup detaches the
 * listener and empties the cache.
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
 * A repository to provide contacts.
 */
final class PagingContactsRepository {
    private final static String TAG = PagingContactsRepository.class.getSimpleName();

    // retrieve 100 contacts per page
    private static final int RETRIEVE_PAGE_SIZE = 100;
    // search 100 contacts per page
    private static final int SEARCH_PAGE_SIZE = 100;
    // cache 10 pages (1000 contacts) per unit
    private static final int CACHE_PAGE_COUNT_UNIT = 10;

    private final MxBinderSdk mISDK;
    private final MEPCoreManager mCoreManager;

    /**
     * An empty org id makes the constructor skip both the initial load and the listener
     * registration.
     */
    @NonNull
    private final String mOrgId;

    /**
     * Internal result of searchGroupMembers: a null nextStartSequence means no further page, and
     * count is the raw number of entries in the response.
     */
    private interface Callback {
        void onSuccess(@NonNull List<UserObject> users, Long nextStartSequence, int count);
        void onFailure(int code, String msg);
    }

    /**
     * Cache state shared by retrieve and retrieveCache: users keyed by getUniqueString in server
     * order, the sequence to resume from (0 when none), whether more pages exist, and the raw
     * entry count loaded since the last refresh.
     */
    private final class CacheData {
        final LinkedHashMap<String, UserObject> mUsers;
        long mLastSequence;
        boolean mHasNext;
        int mCount;

        CacheData() {
            mUsers = new LinkedHashMap<>();
            mLastSequence = 0;
            mHasNext = true;
            mCount = 0;
        }

        /**
         * Restores the constructor state, so an emptied cache again reports that more pages exist.
         */
        void cleanup() {
            mUsers.clear();
            mLastSequence = 0;
            mHasNext = true;
            mCount = 0;
        }
    }

    private final CacheData mData = new CacheData();

    /**
     * Loads only while the cache is empty, so a reconnect after data has arrived does not reload
     * it.
     */
    private final MEPCoreManager.OnNetworkStateChangedListener mNetworkStateChangedListener =
            connected -> {
                if (connected) {
                    if (mData.mUsers.isEmpty()) {
                        retrieve(null, 0, true,
                                true, null);
                    }
                }
            };

    PagingContactsRepository(MxBinderSdk isdk, @NonNull String orgId) {
        mISDK = isdk;
        mOrgId = orgId;
        mCoreManager = MEPCoreManager.getInstance();

        if (TextUtils.isEmpty(mOrgId))
            return;

        if (mCoreManager.isNetworkStateConnected()) {
            retrieve(null, 0, true,
                    true, null);
        } else {
            mCoreManager.registerNetworkStateChangedListener(mNetworkStateChangedListener);
        }
    }

    /**
     * Answers synchronously from the cache without a request, copying into a new list so callers
     * cannot alter the cache; the reported sequence lets the caller continue with retrieve.
     */
    void retrieveCache(@Nullable MEPContactManager.Filter filter,
                       @NonNull MEPContactManager.PagingCallback callback) {
        Collection<UserObject> users = mData.mUsers.values();
        List<UserObject> results = new ArrayList<>(users.size());

        if (filter == null) {
            results.addAll(users);
        } else {
            for (UserObject user: users) {
                if (filter.isMatched(user))
                    results.add(user);
            }
        }

        callback.onSuccess(results, mData.mHasNext, mData.mLastSequence);
    }

    /**
     * A startSequence above 0 appends the next page to the cache; 0 or less rebuilds the whole
     * cache from the start.
     */
    void retrieve(@Nullable MEPContactManager.Filter filter,
                  long startSequence, boolean includeRelation, boolean includeCollaborator,
                  MEPContactManager.PagingCallback callback) {
        final boolean isRefreshCache;
        final int pageSize;
        if (startSequence > 0) {
            isRefreshCache = false;
            // If use startSequence through retrieve(), so pageCount is RETRIEVE_PAGE_SIZE.
            pageSize = RETRIEVE_PAGE_SIZE;

            Log.d(TAG, "retrieve next page...");
        } else {
            isRefreshCache = true;
            // If no startSequence, should refresh the whole cache with a very large pageCount.
            if (mData.mUsers.isEmpty()) {
                pageSize = CACHE_PAGE_COUNT_UNIT * RETRIEVE_PAGE_SIZE;

                Log.d(TAG, "retrieve pages for cache at first time...");
            } else {
                // the user has retrieved more contacts than default count unit.
                pageSize = Math.max(mData.mCount + 1, CACHE_PAGE_COUNT_UNIT * RETRIEVE_PAGE_SIZE);

                Log.d(TAG, "refresh existing pages...");
            }
        }

        // Empty keyword with filterClient false and filterInternal true, so on the restricted ACL
        // path the request carries filter_internal.
        searchGroupMembers("", startSequence, pageSize, false,
                true, includeRelation,
                includeCollaborator, new Callback() {
                    @Override
                    public void onSuccess(@NonNull List<UserObject> users, Long nextStartSequence, int count) {
                        List<UserObject> results = new ArrayList<>(users.size());
                        LinkedHashMap<String, UserObject> targetMap;
                        // A refresh builds a separate map and swaps it in only after the loop, so
                        // the old cache can still supply existing instances while entries are
                        // matched.
                        if (isRefreshCache) {
                            // use a temp map to hold new found contacts, since we will clear origin cache.
                            targetMap = new LinkedHashMap<>(users.size());
                        } else {
                            targetMap = mData.mUsers;
                        }

                        for (UserObject user: users) {
                            String key = getUniqueString(user);

                            // move/update map entry of exist user (ordered by new sequence).
                            UserObject userObject = mData.mUsers.remove(key);
                            if (userObject == null) {
                                userObject = user;
                            }

                            // A replacement is logged only when the key already sits in targetMap.
                            // In next-page mode the key was just removed from that same map, so
                            // duplicates inside one response are not logged there.
                            UserObject oldUser = targetMap.put(key, userObject);
                            if (oldUser != null) {
                                Log.d(TAG, "duplicated user(key={}, old={}, new={})",
                                        key, oldUser, userObject);
                            }

                            // The filter is tested on the fresh object, but the possibly cached
                            // instance is what gets returned.
                            if (filter == null || filter.isMatched(user)) {
                                results.add(userObject);
                            }
                        }

                        // cleanup resets mCount to 0, so after a refresh the line below leaves it
                        // equal to this response's raw count.
                        if (isRefreshCache) {
                            mData.cleanup();
                            mData.mUsers.putAll(targetMap);
                        }

                        // Recorded for both modes, so a later retrieveCache or next-page call
                        // resumes where this response ended.
                        mData.mHasNext = nextStartSequence != null;
                        mData.mLastSequence = (nextStartSequence == null) ? 0 : nextStartSequence;
                        mData.mCount += count;

                        Log.d(TAG, "retrieve(startSequence={}, pageSize={}) success, " +
                                        "nextSequence={}, count={}, rawCount={}, totalCount={}",
                                startSequence, pageSize, nextStartSequence, results.size(),
                                users.size(), count);

                        // Null for the preloads started by the constructor and the network
                        // listener.
                        if (callback != null) {
                            callback.onSuccess(results, mData.mHasNext, mData.mLastSequence);
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        Log.d(TAG, "retrieve(startSequence={}, pageSize={}) failure, " +
                                "code={}, msg={}", startSequence, pageSize, code, msg);
                        if (callback != null) {
                            callback.onFailure(code, msg);
                        }
                    }
                });
    }

    /**
     * Runs against the server in pages of SEARCH_PAGE_SIZE and neither reads nor changes the
     * cache.
     */
    void search(@NonNull String keyword, @Nullable MEPContactManager.Filter filter, long startSequence,
                boolean filterClient, boolean filterInternal, boolean includeRelation,
                boolean includeCollaborator, @NonNull MEPContactManager.PagingCallback callback) {
        Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={})...",
                keyword, startSequence, SEARCH_PAGE_SIZE);
        searchGroupMembers(keyword, startSequence, SEARCH_PAGE_SIZE, filterClient,
                filterInternal, includeRelation, includeCollaborator, new Callback() {
                    @Override
                    public void onSuccess(@NonNull List<UserObject> users, Long nextStartSequence, int count) {
                        Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={}) success, " +
                                "count={}, nextSequence={}, totalCount={}",
                                keyword, startSequence, SEARCH_PAGE_SIZE, users.size(), nextStartSequence, count);

                        List<UserObject> results;
                        if (filter == null) {
                            // With no filter the response list is passed on as is, without a copy.
                            results = users;
                        } else {
                            results = new ArrayList<>(users.size());
                            for (UserObject user: users) {
                                if (filter.isMatched(user)) {
                                    results.add(user);
                                }
                            }
                        }

                        callback.onSuccess(results, nextStartSequence != null,
                                (nextStartSequence == null) ? 0 : nextStartSequence);
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={}) failure, " +
                                        "code={}, msg={}",
                                keyword, startSequence, SEARCH_PAGE_SIZE, code, msg);
                        callback.onFailure(code, msg);
                    }
                });
    }

    /**
     * Looks up specific members by id in one request, with no paging or ACL flags. A null callback
     * sends nothing, and an empty id list completes at once with an empty list.
     */
    void search(@NonNull List<String> userIds, Interactor.Callback<List<BizGroupMember>> callback) {
        if (callback == null)
            return;

        if (CollectionUtil.isEmpty(userIds)) {
            callback.onCompleted(Collections.emptyList());
            return;
        }

        JsonRequest req = new JsonRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mOrgId);
        req.addDataItem("user_ids", userIds);
        Log.d(TAG, "search: req={}", req);

        mISDK.sendRequest(req, (resp, requestId) -> {
            Log.i(TAG, "search: resp={}", resp);
            // Failure goes to onError with the server's code and description, and nothing is
            // parsed.
            if (!resp.isRequestSuccess()) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                return;
            }

            JsonResponseData result = resp.getDatas();
            if (result == null) {
                Log.i(TAG, "searchGroupMembers successfully but data absent", resp);
                callback.onCompleted(Collections.emptyList());
                return;
            }

            List<JsonResponseData> jrds = result.datasWithKey("group_users");
            if (CollectionUtil.isEmpty(jrds)) {
                Log.i(TAG, "searchGroupMembers successfully: empty data", resp);
                callback.onCompleted(Collections.emptyList());
                return;
            }

            // Each entry becomes a BizGroupMember built from the org id and its id field, in
            // response order.
            ArrayList<BizGroupMember> members = new ArrayList<>(jrds.size());
            for (JsonResponseData jrd: jrds) {
                String id = jrd.stringValueWithKey("id");
                members.add(new BizGroupMember(mOrgId, id));
            }

            callback.onCompleted(members);
        });
    }

    /**
     * Same request for a single user with output_team set. Only the first returned entry is used,
     * and null is delivered when the response has no data or no entries.
     */
    void queryInternalTeams(@NonNull String userId, Interactor.Callback<BizGroupMember> callback) {
        if (callback == null)
            return;

        JsonRequest req = new JsonRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mOrgId);
        req.addDataItem("user_ids", Collections.singletonList(userId));
        req.addDataItem("output_team", true);
        Log.d(TAG, "queryInternalTeams: req={}", req);

        mISDK.sendRequest(req, (resp, requestId) -> {
            Log.d(TAG, "queryInternalTeams: resp={}", resp);
            if (!resp.isRequestSuccess()) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                return;
            }

            JsonResponseData result = resp.getDatas();
            if (result == null) {
                Log.d(TAG, "searchGroupMembers successfully but data absent", resp);
                callback.onCompleted(null);
                return;
            }

            List<JsonResponseData> jrds = result.datasWithKey("group_users");
            if (CollectionUtil.isEmpty(jrds)) {
                Log.d(TAG, "searchGroupMembers successfully: empty data", resp);
                callback.onCompleted(null);
                return;
            }

            String id = jrds.get(0).stringValueWithKey("id");
            callback.onCompleted(new BizGroupMember(mOrgId, id));
        });
    }

    /**
     * Safe to pair with either constructor path: the listener is unregistered even if it was never
     * registered, and the cache returns to its initial state.
     */
    void cleanup() {
        mCoreManager.unregisterNetworkStateChangedListener(mNetworkStateChangedListener);
        mData.cleanup();
    }

    /**
     * Client-only listing that bypasses the cache. The first call, with startSequence 0 or less,
     * asks for 1000 entries, and later pages ask for 100.
     */
    void retrieveAllClients(long startSequence, boolean includeRelation,
                            boolean includeCollaborator, MEPContactManager.PagingCallback callback) {
        String keyword = "";
        final int pageSize;

        if (startSequence > 0) {
            // If use startSequence through retrieve(), so pageCount is RETRIEVE_PAGE_SIZE.
            pageSize = RETRIEVE_PAGE_SIZE;

            Log.d(TAG, "retrieve next page...");
        } else {
            // Retrieve a lot of client at once for the first time calling
            pageSize = CACHE_PAGE_COUNT_UNIT * RETRIEVE_PAGE_SIZE;
        }
        boolean filterClient = true;
        // filterInternal is false here, so only filter_client can narrow the results.
        searchGroupMembers(keyword, startSequence, pageSize, filterClient, false,
                includeRelation, includeCollaborator, new Callback() {
                    @Override
                    public void onSuccess(@NonNull List<UserObject> users,
                                          Long nextStartSequence, int count) {
                        Log.d(TAG, "retrieveAllClients(startSequence={}, pageSize={}) success, " +
                                        "nextSequence={}, count={}, rawCount={}, totalCount={}",
                                startSequence, pageSize, nextStartSequence, users.size(),
                                users.size(), count);

                        if (callback != null) {
                            callback.onSuccess(users, nextStartSequence != null,
                                    nextStartSequence != null ? nextStartSequence : 0);
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        Log.d(TAG, "retrieve(startSequence={}, pageSize={}) failure, " +
                                "code={}, msg={}", startSequence, pageSize, code, msg);
                        if (callback != null) {
                            callback.onFailure(code, msg);
                        }
                    }
                });

    }

    /**
     * Shared request builder and parser for every paged query. The ACL decides which flags are
     * sent.
     */
    private void searchGroupMembers(@NonNull String keyword, long startSequence, int pageCount,
                                 boolean filterClient, boolean filterInternal, boolean includeRelation,
                                 boolean includeCollaborator, @NonNull Callback callback) {
        boolean canViewAllClients = mCoreManager.getACLManager().canViewAllClients();
        boolean canAccessBusinessDirectory = mCoreManager.getACLManager().canAccessBusinessDirectory();

        JsonRequest req = new JsonRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mOrgId);
    
        req.addDataItem("keyword", keyword);
        req.addDataItem("start", startSequence);
        req.addDataItem("limit", pageCount);

        // With both permissions, filterInternal and the relation and suggested flags are not sent.
        // Otherwise filter_client takes precedence over filter_internal, and both inclusion flags
        // are always sent.
        if (canViewAllClients && canAccessBusinessDirectory) {
            if (filterClient) {
               req.addDataItem("filter_client", true);
            }
        } else {
            if (filterClient) {
                req.addDataItem("filter_client", true);
            } else if (filterInternal) {
                req.addDataItem("filter_internal", true);
            }
            req.addDataItem("include_relation_user", includeRelation);
            req.addDataItem("include_suggested_user", includeCollaborator);
        }
        Log.d(TAG, "searchGroupMembers: canViewAllClients={} canAccessBusinessDirectory={}, req={}",
            canViewAllClients, canAccessBusinessDirectory, req);

        // Captured before sending so the response handler can log the round-trip time.
        long start = System.currentTimeMillis();
        mISDK.sendRequest(req, (resp, requestId) -> {
            Log.d(TAG, "request takes {}ms", System.currentTimeMillis() - start);

            if (!resp.isRequestSuccess()) {
                Log.i(TAG, "searchGroupMembers failed: code={}, msg={}",
                        resp.getErrorCode(), resp.getErrorDescription());

                callback.onFailure(resp.getErrorCode(), resp.getErrorDescription());
                return;
            }

            JsonResponseData result = resp.getDatas();
            // Missing data or an empty group_users list is reported as a final empty page: no next
            // sequence and a count of 0.
            if (result == null) {
                Log.i(TAG, "searchGroupMembers successfully but data absent", resp);
                callback.onSuccess(Collections.emptyList(), null, 0);
                return;
            }

            List<JsonResponseData> jrds = result.datasWithKey("group_users");
            if (CollectionUtil.isEmpty(jrds)) {
                Log.i(TAG, "searchGroupMembers successfully: empty data", resp);
                callback.onSuccess(Collections.emptyList(), null, 0);
                return;
            }

            // The next sequence is set only when the response holds at least pageCount entries.
            // For example, with pageCount 100, a 100-entry reply takes the 100th member's
            // sequence, while 99 entries leave it null and end paging. count is always the raw
            // entry count.
            int i = 0;
            int count = jrds.size();
            Long nextStartSequence = null;
            List<UserObject> members = new ArrayList<>(jrds.size());
            for (JsonResponseData jrd: jrds) {
                String id = jrd.stringValueWithKey("id");

                BizGroupMember member = new BizGroupMember(mOrgId, id);
                members.add(member);

                // save the sequence of last entry in case more pages exist
                if (++i == pageCount) {
                    nextStartSequence = member.getSequence();
                }
            }

            callback.onSuccess(members, nextStartSequence, count);
        });
    }

    /**
     * Rejects disabled users and the current user and accepts everyone else.
     */
    private boolean isMatch(UserObject user) {
        if (user.isDisabled())
            return false;

        if (user.isMyself())
            return false;

        return true;
    }

    /**
     * Cache key: the user id, or the email if the id is empty, or otherwise the unique id. For
     * example, a user with an empty id but an email is keyed by the email.
     */
    private static String getUniqueString(@NonNull UserObject user) {
        String s = user.getUserId();
        if (!TextUtils.isEmpty(s))
            return s;

        s = user.getEmail();
        if (!TextUtils.isEmpty(s))
            return s;

        return user.getUniqueId();
    }
}
