/*
 * Holds the signed-in user's profile state in a single shared instance and turns each profile
 * operation into an asynchronous JsonRequest sent through MxBinderSdk. Each request gets a fresh
 * UUID as its request id. Most methods build one request and hand the response to an anonymous
 * listener: on success it calls onCompleted, otherwise onError with the server code and
 * description, and it skips a null callback. subscribe opens long-lived user and tag
 * subscriptions. Their pushed events update the cached tags, role, upgrade status and load status,
 * and fan out to registered callbacks. release cancels those subscriptions and drops the instance,
 * so the next getInstance builds a fresh one.
 */
package com.belrazo.binder.model.interactor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.binder.model.SdkErrors;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserRole;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.binder.model.interactor.Interactor.Callback;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponse.ResponseCodeType;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from getInstance, and callers register listeners with the add methods. The
 * static helpers (decodeInvitationToken, generateAccessToken, createJWT, markUserBindersAsRead)
 * work without an instance and fetch the SDK from SdkFactory themselves. The static preference
 * fields are shared by every instance and survive release.
 */
public class MyProfileInteractorImpl implements MyProfileInteractor {
    private static final String TAG = "MyProfileInteractorImpl";
    /**
     * Taken from SdkFactory once in the constructor. Every request, user id lookup and property
     * read in the instance methods goes through this one reference, so an instance built before
     * the factory could supply an SDK keeps whatever the factory returned then.
     */
    private final MxBinderSdk binderSdk;
    /**
     * Built lazily by getCurrentUser and replaced whenever its user id no longer matches the SDK's
     * current user id. downloadUserSignature and downloadUserInitials read this field directly and
     * return early while it is still null.
     */
    private Me currentUser;
    /**
     * Null until a GET_USER_ROLE response with data arrives or getUserRole builds a fallback.
     * release sets it back to null.
     */
    private UserRole userRole;

    /**
     * Guarded by this object's monitor: the add and remove methods are synchronized, and every
     * notify loop iterates inside synchronized (this), so another thread cannot change the list
     * while listeners are being called. addMyProfileCallback rejects duplicates.
     */
    private List<OnMyProfileCallback> myProfileCallbacks;
    /**
     * Unlike the profile list, the tag and role callback sets are not guarded by the monitor.
     * ArraySet keeps at most one entry per equal callback, so adding the same callback twice still
     * notifies it once per event.
     */
    private Set<OnTagCallback> tagCallbacks = new ArraySet<>();
    private Set<OnUserRoleCallback> userRoleCallbacks = new ArraySet<>();

    /**
     * Holds callbacks from createOrg calls that succeeded before the current user had an org id.
     * They are completed with null and the list is cleared when a SUBCRIBE_ORG_CHANGED event
     * arrives, whether or not that event reports success.
     */
    private List<Interactor.Callback<Void>> pendingOrgCallbacks = new ArrayList<>();


    /**
     * Starts as NONE and changes only on USER_UPGRADING and USER_UPGRADE_COMPLETE events; nothing
     * resets it back to NONE within an instance.
     */
    private DataUpgradeStatus dataUpgradeStatus = DataUpgradeStatus.NONE;
    /**
     * Null until the first USER_LOADING or USER_LOAD_COMPLETE event, so getUserLoadStatus can
     * return null early in a session.
     */
    private UserLoadStatus userLoadStatus;

    /**
     * Request ids of the user subscription and the tag subscription. unsubscribeUser sends one
     * UNSUBSCRIBE_USER per id, unregisters its listener and then empties the list.
     */
    private List<String> subscriptionIds;
    /**
     * Set by subscribe before any request goes out and cleared by unsubscribeUser. It keeps
     * repeated getInstance calls, which each call subscribe, from opening duplicate subscriptions.
     */
    private boolean subscribed;

    /**
     * Cached user tags keyed by the key each tag object reports. LinkedHashMap keeps
     * first-insertion order, so getTags lists tags in the order they were first cached; replacing
     * the value under an existing key keeps its position.
     */
    private final HashMap<String, MxTag> tagsByKey;
    /**
     * Maps a meet key to the request id its subscription used, so unsubscribeMeetRoom can send and
     * unregister with that same id.
     */
    private Map<String, String> meetRoomKeys;

    /**
     * Only creates the collections and logs the user id. No request is sent here; subscriptions
     * start in subscribe, which getInstance calls right after construction.
     */
    private MyProfileInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
        Log.d(TAG, "MyProfileInteractorImpl: current user id = {}", binderSdk.getUserId());
        myProfileCallbacks = new ArrayList<>();
        subscriptionIds = new ArrayList<>();
        tagsByKey = new LinkedHashMap<>();
        meetRoomKeys = new HashMap<>();
    }

    /**
     * volatile, so a thread that reads a non-null instance outside the lock also sees the fields
     * its constructor wrote. release resets it to null, and the next getInstance then builds a new
     * object.
     */
    private static volatile MyProfileInteractor instance;

    /**
     * Returns the shared instance and calls subscribe on every call. Because subscribe does
     * nothing while subscribed is true, only the first call made with a non-empty user id opens
     * subscriptions. Calls made while the SDK has no user id leave subscribed false, so each later
     * getInstance tries again.
     */
    public static MyProfileInteractor getInstance() {
        // double-checked-locking
        if (instance == null) {
            synchronized (MyProfileInteractorImpl.class) {
                // The second check runs under the class lock, so two threads that both saw null
                // before entering still create only one instance.
                if (instance == null) {
                    instance = new MyProfileInteractorImpl();
                }
            }
        }
        instance.subscribe();
        return instance;
    }


    /**
     * Dispatches each event in a successful push on the user subscription. A response with no data
     * or no event list is ignored, and a failed response is dropped without logging. Events run in
     * list order and unknown names are skipped. For example, one push carrying USER_LOADING then
     * USER_LOAD_COMPLETE leaves userLoadStatus at LOAD_COMPLETE.
     */
    private void handleUserEvents(JsonResponse response) {
        // A null response only logs a warning; the subscription and its listener stay registered.
        if (response == null) {
            Log.w(TAG, "handleUserUpdated(), no response content!");
            return;
        }
        if (response.isRequestSuccess()) {
            JsonResponseData data = response.getDatas();
            if (data == null) {
                return;
            }
            List<JsonResponseData> events = data.datasWithKey("event");
            if (events == null) {
                return;
            }
            for (JsonResponseData eventData : events) {
                String eventName = eventData.stringValueWithKey("name");
                // The email-verified callback fires only when the event carries is_verified true;
                // an event reporting false is ignored with no callback at all.
                if ("EMAIL_VERIFY_CHANGED".equals(eventName)) {
                    if (eventData.boolValueWithKey("is_verified")) {
                        notifyEmailVerified();
                    }
                } else if ("USER_LOCAL_UPDATED".equals(eventName)) {
                    notifyProfileUpdated();
                } else if ("SUBCRIBE_ORG_CHANGED".equals(eventName)) {
                    // Org listeners hear onUserOrgUpdated only when the change succeeded, but the
                    // pending createOrg callbacks below are released in either case.
                    if (eventData.boolValueWithKey("is_successed")) {
                        synchronized (MyProfileInteractorImpl.this) {
                            for (OnMyProfileCallback l : myProfileCallbacks) {
                                l.onUserOrgUpdated();
                            }
                        }
                    }
                    // Each queued createOrg callback is completed with null and the list is then
                    // cleared, so a callback is completed at most once. Null entries, which
                    // createOrg can queue, are skipped.
                    if (pendingOrgCallbacks.size() > 0) {
                        for (Interactor.Callback cb : pendingOrgCallbacks) {
                            if (cb != null) {
                                cb.onCompleted(null);
                            }
                        }
                        pendingOrgCallbacks.clear();
                    }
                } else if ("USER_PERSONAL_MEET_ROOM_UPDATED".equals(eventName)) {
                    // The personal room is read again from the user's property, so the new
                    // subscription follows the room's current session key.
                    UserBinder meetRoom = getPersonalRoom();
                    if (meetRoom != null) {
                        // Unsubscribing first removes the key from meetRoomKeys, so the
                        // subscribeMeetRoom call that follows generates a new request id instead
                        // of reusing the old one.
                        unsubscribeMeetRoom(meetRoom.getSessionKey());
                        subscribeMeetRoom(meetRoom.getSessionKey(), new Callback<BinderObject>() {
                            @Override
                            public void onCompleted(BinderObject binderObject) {
                                // Listeners learn the room's board through onMeetRoomUpdated. A
                                // failed resubscribe is only logged, and listeners hear nothing
                                // about it.
                                notifyMeetRoomUpdated(binderObject);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "subscribeMeetRoom: errorCode={}, message={}", errorCode, message);
                            }
                        });
                    }
                } else if ("USER_UPGRADING".equals(eventName)) {
                    notifyUserUpgrading();
                } else if ("USER_UPGRADE_COMPLETE".equals(eventName)) {
                    // The group object for the current org is refreshed before listeners hear that
                    // the upgrade is complete. The getInstance call here also runs subscribe,
                    // which does nothing while the subscriptions are open.
                    MEPCoreManager.getInstance().getGroupManager().refreshGroupObject(getInstance().getOrgId());
                    notifyUserUpgradeCompleted();
                } else if ("ORG_UPTODATE".equals(eventName)) {
                    notifyOrgUpToDate();
                } else if ("USER_ROLE_UPDATED".equals(eventName)) {
                    // retrieveUserRole is asynchronous; the role callbacks are notified with the
                    // re-fetched value once its response arrives.
                    retrieveUserRole();
                } else if ("USER_LOADING".equals(eventName)) {
                    // The load status is set to LOADING and listeners are told before
                    // MEPCoreManager.cleanup runs.
                    notifyUserLoading();
                    MEPCoreManager.getInstance().cleanup();
                } else if ("USER_LOAD_COMPLETE".equals(eventName)) {
                    // A fresh role request is sent and the core manager is reinitialized before
                    // the load status becomes LOAD_COMPLETE and listeners are told. The role
                    // itself arrives later through the role callbacks.
                    retrieveUserRole();
                    MEPCoreManager.getInstance().reInit();
                    notifyUserLoadCompleted();
                }
            }
        }
    }

    /**
     * Walks myProfileCallbacks under the same monitor that addMyProfileCallback and
     * removeMyProfileCallback take, so other threads changing the list wait until every listener
     * has run. The other notify methods below follow the same pattern.
     */
    private void notifyOrgUpToDate() {
        synchronized (MyProfileInteractorImpl.this) {
            for (OnMyProfileCallback l : myProfileCallbacks) {
                l.onOrgUpToDate();
            }
        }
    }

    /**
     * Records UPGRADE_COMPLETED before notifying, so a listener that calls getDataUpgradeStatus
     * from its handler already sees the new value.
     */
    private void notifyUserUpgradeCompleted() {
        dataUpgradeStatus = DataUpgradeStatus.UPGRADE_COMPLETED;

        synchronized (MyProfileInteractorImpl.this) {
            for (OnMyProfileCallback l : myProfileCallbacks) {
                l.onUserUpgradeCompleted();
            }
        }
    }

    /**
     * Reached only for EMAIL_VERIFY_CHANGED events that report is_verified true.
     */
    private void notifyEmailVerified() {
        synchronized (MyProfileInteractorImpl.this) {
            for (OnMyProfileCallback l : myProfileCallbacks) {
                l.onEmailVerified();
            }
        }
    }

    /**
     * USER_LOCAL_UPDATED carries no data to listeners; they get only the signal and read current
     * values back through the getters.
     */
    private void notifyProfileUpdated() {
        synchronized (MyProfileInteractorImpl.this) {
            for (OnMyProfileCallback l : myProfileCallbacks) {
                l.onProfileUpdated();
            }
        }
    }

    /**
     * Sets UPGRADING before the loop, the same status-then-notify order as the completion path.
     */
    private void notifyUserUpgrading() {
        dataUpgradeStatus = DataUpgradeStatus.UPGRADING;

        synchronized (MyProfileInteractorImpl.this) {
            for (OnMyProfileCallback l : myProfileCallbacks) {
                l.onUserUpgrading();
            }
        }
    }

    /**
     * Status first, then listeners, so getUserLoadStatus inside onUserLoadCompleted already
     * returns LOAD_COMPLETE.
     */
    private void notifyUserLoadCompleted() {
        userLoadStatus = UserLoadStatus.LOAD_COMPLETE;
        synchronized (MyProfileInteractorImpl.this) {
            for (OnMyProfileCallback l : myProfileCallbacks) {
                l.onUserLoadCompleted();
            }
        }
    }

    /**
     * Mirrors notifyUserLoadCompleted with the LOADING status.
     */
    private void notifyUserLoading() {
        userLoadStatus = UserLoadStatus.LOADING;
        synchronized (MyProfileInteractorImpl.this) {
            for (OnMyProfileCallback l : myProfileCallbacks) {
                l.onUserLoading();
            }
        }
    }


    /**
     * Opens the long-lived user subscription that feeds handleUserEvents. One UUID serves as both
     * listener id and request id, which ties pushes for this request to this listener and lets
     * unsubscribeUser cancel both with one id.
     */
    private void subscribeUser() {
        final String listenerId;
        String requestId = listenerId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("SUBSCRIBE_USER");
        // The listener is registered before sendLongRequest, so it is already in place when the
        // request goes out. onExecute ignores its argument; only onResponse passes events on.
        binderSdk.registerSubscribeListener(listenerId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse res, String tag) {

            }

            @Override
            public void onResponse(JsonResponse res, String tag) {
                handleUserEvents(res);
            }
        });
        req.setRequestId(requestId);
        req.setSubscribe(true);
        // Bound to the user id read at this moment; a later change of user does not retarget this
        // request.
        req.setObjectId(binderSdk.getUserId());
        Log.d(TAG, "subscribe(), req={}", req);
        binderSdk.sendLongRequest(req);
        // Recorded after sending, so unsubscribeUser can cancel it later.
        subscriptionIds.add(listenerId);
    }


    /**
     * Opens a subscribed RETRIEVE_LIST on the user's tags property, with the request id doubling
     * as the listener id. Responses delivered to onExecute are treated as a full tag list and
     * merged by applyTagList. Responses delivered to onResponse are treated as per-tag changes
     * carrying an operation field. Failed responses are ignored on both paths.
     */
    private void subscribeTags() {
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        String requestId = UUID.randomUUID().toString();

        req.setRequestId(requestId);
        req.setObjectId(binderSdk.getUserId());
        req.setSubscribe(true);
        req.addDataItem("property", "tags");
        binderSdk.registerSubscribeListener(requestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse res, String tag) {
                if (res.isRequestSuccess()) {
                    applyTagList(res.getDatas());
                }
            }

            @Override
            public void onResponse(JsonResponse res, String tag) {
                if (res.isRequestSuccess()) {
                    handleTagChanges(res.getDatas());
                }
            }
        });
        // Recorded in subscriptionIds, so unsubscribeUser cancels this tag subscription along with
        // the user subscription, each with an UNSUBSCRIBE_USER request.
        subscriptionIds.add(requestId);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Merges a full tag list into tagsByKey. It does not remove tags missing from the list and
     * does not notify tag callbacks. Entries with an empty id are skipped. Each tag object is
     * built from its id and the user's id, and it replaces an existing entry under the same key
     * only when its updated time is strictly greater.
     */
    private void applyTagList(JsonResponseData data) {
        if (data == null) {
            return;
        }

        List<JsonResponseData> tagDatas = data.datasWithKey("tags");

        for (JsonResponseData tagData : tagDatas) {
            String tagId = tagData.stringValueWithKey("id");
            if (!TextUtils.isEmpty(tagId)) {
                MxTag tag = new MxTag();
                tag.setId(tagId);
                tag.setObjectId(binderSdk.getUserId());
                String key = tag.getKey();
                // Example: with a cached updated time of 200, an incoming tag at 150 or 200 keeps
                // the cached entry, while 250 replaces it. A key mapped to null counts as time 0.
                if (tagsByKey.containsKey(key)) {
                    MxTag curTag = tagsByKey.get(key);
                    long oldTime = curTag == null ? 0 : curTag.getUpdatedTime();
                    if (tag.getUpdatedTime() <= oldTime) {
                        continue;
                    }
                }
                tagsByKey.put(key, tag);
            }
        }
    }

    /**
     * Applies incremental tag changes, looking each tag up by id rather than by key. DELETE
     * removes the cached tag and fires onTagDeleted. ADD caches a tag only when no cached tag has
     * that id, then fires onTagCreated. UPDATE leaves the map as it is and fires onTagupdated with
     * the cached object. Changes for empty ids, unknown ids or unknown operations are dropped
     * silently.
     */
    private void handleTagChanges(JsonResponseData data) {
        if (data == null) {
            return;
        }
        List<JsonResponseData> tagDatas = data.datasWithKey("tags");

        for (JsonResponseData tagData : tagDatas) {
            String tagId = tagData.stringValueWithKey("id");
            String operation = tagData.stringValueWithKey("operation");

            if (TextUtils.isEmpty(tagId)) {
                continue;
            }

            MxTag curTag = findTagById(tagId);

            if ("DELETE".equals(operation)) {
                if (curTag != null) {
                    tagsByKey.remove(curTag.getKey());
                    for (OnTagCallback callback : tagCallbacks) {
                        callback.onTagDeleted(curTag);
                    }
                }
            } else if ("ADD".equals(operation)) {
                if (curTag == null) {
                    MxTag tag = new MxTag();
                    tag.setObjectId(binderSdk.getUserId());
                    tag.setId(tagId);
                    String key = tag.getKey();
                    // Same rule as in applyTagList: when the key is already cached, the new tag is
                    // stored and announced only if its updated time is strictly newer. Otherwise
                    // the change is skipped and no callback fires.
                    if (tagsByKey.containsKey(key)) {
                        MxTag oldTag = tagsByKey.get(key);
                        long oldTime = oldTag == null ? 0 : oldTag.getUpdatedTime();
                        if (tag.getUpdatedTime() <= oldTime) {
                            continue;
                        }
                    }
                    tagsByKey.put(key, tag);

                    for (OnTagCallback callback : tagCallbacks) {
                        callback.onTagCreated(tag);
                    }
                }
            } else if ("UPDATE".equals(operation)) {
                // Nothing in the change beyond id and operation is read; listeners receive the
                // cached tag object.
                if (curTag != null) {
                    Log.d(TAG, "Tag update "+  "and current decice tag key is " + curTag.getKey() + "tag value is " +curTag.getValue());

                    for (OnTagCallback callback : tagCallbacks) {
                        callback.onTagupdated(curTag);
                    }
                }
            }
        }
    }

    /**
     * Linear scan over the cached values in insertion order, returning the first tag whose id
     * matches. It returns null for an empty id or when no cached tag has that id, so cost grows
     * with the number of tags.
     */
    private MxTag findTagById(String id) {
        if (!TextUtils.isEmpty(id)) {
            Collection<MxTag> tags = tagsByKey.values();
            for (MxTag tag : tags) {
                if (tag.getId().equals(id)) {
                    return tag;
                }
            }
        }
        return null;
    }

    /**
     * Cancels every subscription in subscriptionIds: each non-empty id gets an UNSUBSCRIBE_USER
     * request with no response listener, and its subscribe listener is unregistered. Clearing
     * subscribed first lets the next subscribe call open new subscriptions. Meet-room
     * subscriptions are tracked in meetRoomKeys and are not touched here.
     */
    private void unsubscribeUser() {
        Log.d(TAG, "unsubscribe");
        subscribed = false;
        for (String subscriptionId : subscriptionIds) {
            if (StringUtils.isNotEmpty(subscriptionId)) {
                JsonRequest req = new JsonRequest("UNSUBSCRIBE_USER");
                req.setRequestId(subscriptionId);
                binderSdk.sendRequest(req, null);
                binderSdk.unregisterSubscribeListener(subscriptionId);
            }
        }
        subscriptionIds.clear();
    }

    /**
     * Asynchronous. userRole is replaced only by a successful response with data; on failure, the
     * previous value is kept. The internal-user flag is read from the current user when the
     * response arrives. Role callbacks are notified with the new value.
     */
    private void retrieveUserRole() {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("GET_USER_ROLE");
        req.setRequestId(requestId);
        // The role is requested for the SDK user id read at call time, and nothing ties the
        // response to that id when it arrives.
        req.setObjectId(binderSdk.getUserId());
        Log.d(TAG, "retrieve user role: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                Log.d(TAG, "retrieve user role: response={}", response);
                if (response.isRequestSuccess()) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        UserObject myself = getCurrentUser();
                        boolean isInternalUser = myself != null && myself.isInternalUser();
                        userRole = UserRole.from(data, isInternalUser);
                        Log.d(TAG, "retrieve user role, " + userRole);
                        for (OnUserRoleCallback callback : userRoleCallbacks) {
                            callback.onUserRoleUpdated(userRole);
                        }
                    }
                } else {
                    Log.i(TAG, "retrieve user role failed!");
                }
            }
        });
    }


    /**
     * Static, so it outlives release and every instance; it is set only through setApplication.
     */
    private static Application application;
    /**
     * Null until setApplication runs. Until then, cacheOrgTags writes nothing and getOrgTags has
     * no cached copy to fall back on while signed out.
     */
    private static SharedPreferences preferences;

    /**
     * Must run before org tags can be cached, or read back while no user is signed in. Each call
     * reopens the private preferences file named mock_org_cache and replaces the previous
     * reference.
     */
    public static void setApplication(Application app) {
        application = app;
        preferences = application.getSharedPreferences("mock_org_cache", Context.MODE_PRIVATE);
    }

    /**
     * Looks up the group behind an invitation token. It uses the SDK from SdkFactory directly
     * rather than the shared instance and throws IllegalStateException when none is available. The
     * domain option is sent only when non-empty. On success the callback gets a BizGroupMember
     * built from group_id and group_user_id, or null when the response carries no data.
     */
    public static void decodeInvitationToken(@Nullable String domain, @NonNull String token,
                                             final Interactor.Callback<BizGroupMember> callback) {
        MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
        if (binderSdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        JsonRequest req = new JsonRequest("ANONYMOUS_QUERY_GROUP_BY_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }
        req.addDataItem("token", token);
        Log.d(TAG, "decodeInvitationToken: req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                Log.d(TAG, "decodeInvitationToken: response={}", response);

                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    BizGroupMember gm = null;
                    if (data != null) {
                        String groupId = data.stringValueWithKey("group_id");
                        String groupUserId = data.stringValueWithKey("group_user_id");
                        gm = new BizGroupMember(groupId, groupUserId);
                    }
                    if (callback != null) {
                        callback.onCompleted(gm);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });

    }

    /**
     * Reads access_token from a successful GET_ACCESS_TOKEN response for the SDK's current user;
     * the callback gets null when the response carries no data. It throws IllegalStateException
     * before sending when the factory has no SDK.
     */
    public static void generateAccessToken(final Interactor.Callback<String> callback) {
        MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
        if (binderSdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        JsonRequest req = new JsonRequest("GET_ACCESS_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    String token = (data == null) ? null :
                            data.stringValueWithKey("access_token");
                    if (callback != null) {
                        callback.onCompleted(token);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Checks run in order. A missing SDK throws IllegalStateException. An empty payload then
     * reports SDK_ERROR_INVALID_REQUEST through the callback and returns without a request. expire
     * is passed through unchanged. On success the callback receives the token field, or null when
     * the response has no data.
     */
    public static void createJWT(long expire, String payload, final Interactor.Callback<String> callback) {
        MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
        if (binderSdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        if (TextUtils.isEmpty(payload)) {
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_INVALID_REQUEST, "invalid payload");
            }
            return;
        }

        JsonRequest req = new JsonRequest("CREATE_JWT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("expire", expire);
        req.addDataItem("payload", payload);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    String token = (data == null) ? null :
                            data.stringValueWithKey("token");
                    if (callback != null) {
                        callback.onCompleted(token);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Writes the tags string under the key tags only when preferences exist, the value is non-null
     * and it differs from what is stored. Editor.apply schedules the write asynchronously. A null
     * value never erases the cached copy.
     */
    private void cacheOrgTags(String tags) {
        if (preferences != null) {
            String cachedTags = preferences.getString("tags", null);
            if (tags != null && !tags.equals(cachedTags)) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("tags", tags);
                editor.apply();
            }
        }
    }

    /**
     * Clears unread badges for all the given user board ids in one batch request, passing the list
     * as given. Success completes the callback with null. It throws IllegalStateException when no
     * SDK is available.
     */
    public static void markUserBindersAsRead(List<String> userBoardIds, final Interactor.Callback<Void> callback) {
        MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
        if (binderSdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        JsonRequest req = new JsonRequest("USER_BATCH_CLEAR_USERBOARD_UNREAD_BADGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("userboard_ids", userBoardIds);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }


    /**
     * Synchronized on the same monitor the notify loops hold. A callback already in the list is
     * not added again, so it is notified once per event.
     */
    @Override
    public synchronized void addMyProfileCallback(OnMyProfileCallback callback) {
        if (!myProfileCallbacks.contains(callback)) {
            myProfileCallbacks.add(callback);
        }
    }

    /**
     * Removes a single occurrence; the duplicate check in addMyProfileCallback keeps at most one
     * in the list.
     */
    @Override
    public synchronized void removeMyProfileCallback(OnMyProfileCallback callback) {
        myProfileCallbacks.remove(callback);
    }

    /**
     * Not synchronized, unlike the profile callback methods; the set is iterated without a lock in
     * handleTagChanges.
     */
    @Override
    public void addTagCallback(OnTagCallback callback) {
        tagCallbacks.add(callback);
    }

    @Override
    public void removeTagCallback(OnTagCallback callback) {
        tagCallbacks.remove(callback);
    }

    /**
     * A callback registered here receives every role fetched by retrieveUserRole, including
     * fetches started by subscribe and by USER_ROLE_UPDATED and USER_LOAD_COMPLETE events.
     */
    @Override
    public void addUserRoleCallback(OnUserRoleCallback callback) {
        userRoleCallbacks.add(callback);
    }

    @Override
    public void removeUserRoleCallback(OnUserRoleCallback callback) {
        userRoleCallbacks.remove(callback);
    }

    /**
     * Reuses the request id already stored for this meet key, so subscribing twice to the same key
     * sends the same id. A new key gets a fresh UUID, recorded before sending. On success the
     * callback gets a BinderObject whose object id is the board_id from the response.
     */
    @Override
    public void subscribeMeetRoom(String meetKey, final Callback<BinderObject> callback) {
        String requestId = meetRoomKeys.get(meetKey);
        // An empty stored id is treated like a missing one and replaced with a new UUID.
        if (StringUtils.isEmpty(requestId)) {
            requestId = UUID.randomUUID().toString();
            meetRoomKeys.put(meetKey, requestId);
        }
        JsonRequest req = new JsonRequest("SUBSCRIBE_PERSONAL_MEET_ROOM");
        req.setRequestId(requestId);
        req.addDataItem("meet_key", meetKey);
        Log.d(TAG, "subscribeMeetRoom: req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                if (response.getCodeType() == ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        String boardId = data.stringValueWithKey("board_id");
                        BinderObject binderObj = new BinderObject();
                        binderObj.setObjectId(boardId);
                        if (callback != null) {
                            callback.onCompleted(binderObj);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Does nothing for a key that was never subscribed or has already been removed. Otherwise it
     * sends the unsubscribe with the stored id and no response listener, unregisters that id and
     * forgets the key, so the next subscribeMeetRoom for it gets a new id.
     */
    @Override
    public void unsubscribeMeetRoom(String meetKey) {
        String requestId = meetRoomKeys.get(meetKey);

        if (!StringUtils.isEmpty(requestId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_PERSONAL_MEET_ROOM");
            req.setRequestId(requestId);
            req.addDataItem("meet_key", meetKey);
            binderSdk.sendRequest(req, null);
            binderSdk.unregisterSubscribeListener(requestId);
            meetRoomKeys.remove(meetKey);
        }
    }

    /**
     * Tears down in order: it clears the role and all three callback collections, cancels the user
     * and tag subscriptions, cancels the personal room subscription if the user property names a
     * room, then drops the shared instance. The static preferences are left as they are, and the
     * next getInstance creates a new object with empty tags and no mock group.
     */
    @Override
    public synchronized void release() {
        Log.d(TAG, "release");
        userRole = null;
        myProfileCallbacks.clear();
        tagCallbacks.clear();
        userRoleCallbacks.clear();
        unsubscribeUser();

        // Looked up after unsubscribeUser. The room's key comes from the SDK property, so it does
        // not depend on the subscriptions just cancelled.
        UserBinder meet = getPersonalRoom();
        if (meet != null) {
            unsubscribeMeetRoom(meet.getSessionKey());
        }

        instance = null;
    }

    /**
     * Sends all three fields in one UPDATE_ME, passing null values to addDataItem as given. The
     * six-argument overload is the one that leaves out null fields.
     */
    @Override
    public void updateUserInfo(String firstName, String lastName, String phoneNumber, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("first_name", firstName);
        req.addDataItem("last_name", lastName);
        req.addDataItem("phone_number", phoneNumber);
        Log.d(TAG, "updateUserInfo(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Each field is added only when non-null, so null leaves that field out while an empty string
     * is still sent. Example: passing null for everything except lastName sends only last_name.
     */
    @Override
    public void updateUserInfo(String firstName, String lastName, String title, String phoneNumber, String extensionPhoneNumber, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        if (firstName != null) {
            req.addDataItem("first_name", firstName);
        }
        if (lastName != null) {
            req.addDataItem("last_name", lastName);
        }
        if (title != null) {
            req.addDataItem("title", title);
        }
        if (phoneNumber != null) {
            req.addDataItem("phone_number", phoneNumber);
        }
        if (extensionPhoneNumber != null) {
            req.addDataItem("extension_phone_number", extensionPhoneNumber);
        }

        Log.d(TAG, "updateUserInfo(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends only initials_text through UPDATE_ME. The two-argument updateUserInitials overload
     * uses UPDATE_ME_UPDATE_INITIALS, which can also carry an image path.
     */
    @Override
    public void updateUserInitials(String initialsText, final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("initials_text", initialsText);
        Log.d(TAG, "updateUserInitials(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * getCurrentUser never returns null, so this reads the legal name from the cached or freshly
     * built user object.
     */
    @Override
    public String getLegalName() {
        return getCurrentUser().getLegalName();
    }

    /**
     * The request object is built before the check, but an empty legal name returns after a
     * warning and nothing is sent.
     */
    @Override
    public void updateUserLegalName(String legalName, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        if (StringUtils.isEmpty(legalName)) {
            Log.w(TAG, "<legalName> must not be null!");
            return;
        }
        req.addDataItem("legal_name", legalName);
        Log.d(TAG, "updateUserInfo(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends title even when it is null. The six-argument updateUserInfo can change the title while
     * leaving out null fields.
     */
    @Override
    public void updateJobTitle(String title, final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("title", title);
        Log.d(TAG, "updateJobTitle(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }


    /**
     * Unlike the other update methods, an empty email throws IllegalArgumentException instead of
     * returning. The overload that takes a verification code has no such check.
     */
    @Override
    public void updateUserEmail(String email, final Interactor.Callback<Void> callback) {

        if (StringUtils.isEmpty(email)) {
            throw new IllegalArgumentException("<email> must not be null!");
        }

        JsonRequest req = new JsonRequest("UPDATE_ME_EMAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("email", email);
        Log.d(TAG, "updateUserEmail(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * All three thumbnail values go in one request under the thumbnail path keys, each passed as
     * given with no local check.
     */
    @Override
    public void updateUserProfilePicture(String b64, String b64_2x, String b64_4x, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME_UPDATE_THUMBNAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("thumbnail_path", b64);
        req.addDataItem("thumbnail2x_path", b64_2x);
        req.addDataItem("thumbnail4x_path", b64_4x);
        Log.d(TAG, "updateUserProfilePicture(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Carries no data besides the user id as object id.
     */
    @Override
    public void clearUserProfilePicture(final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME_CLEAR_THUMBNAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        Log.d(TAG, "clearUserProfilePicture(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Judges success with isRequestSuccess rather than the SUCCESS code type that most methods
     * here compare against.
     */
    @Override
    public void requestEmailVerification(final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("RESEND_VERIFY_EMAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        Log.d(TAG, "requestEmailVerification(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse res, String tag) {
                if (res.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res.getErrorCode(), res.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * An empty group id returns after a warning without a request. The org id is set as object id
     * only when non-empty, so a user without an org sends the group id in data alone.
     */
    @Override
    public void acceptOrgInvitation(String groupId, final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(groupId)) {
            Log.w(TAG, "acceptOrgInvitation(), <groupId> cannot be empty!");
            return;
        }
        JsonRequest req = new JsonRequest("GROUP_ACCEPT");
        req.setRequestId(UUID.randomUUID().toString());
        if (StringUtils.isNotEmpty(getOrgId())) {
            req.setObjectId(getOrgId());
        }
        req.addDataItem("id", groupId);
        Log.d(TAG, "acceptOrgInvitation(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Same shape as acceptOrgInvitation, with the GROUP_DECLINE command.
     */
    @Override
    public void declineOrgInvitation(String groupId, final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(groupId)) {
            Log.w(TAG, "declineOrgInvitation(), <groupId> cannot be empty!");
            return;
        }
        JsonRequest req = new JsonRequest("GROUP_DECLINE");
        req.setRequestId(UUID.randomUUID().toString());
        if (StringUtils.isNotEmpty(getOrgId())) {
            req.setObjectId(getOrgId());
        }
        req.addDataItem("id", groupId);
        Log.d(TAG, "declineOrgInvitation(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * A null invitees value returns without a request. Emails and user ids are each added only
     * when non-null, so either list may be sent alone, and the request still goes out when both
     * are null.
     */
    @Override
    public void inviteOrgMembers(InviteesVO invitees, final Interactor.Callback<Void> callback) {
        if (invitees == null) {
            Log.w(TAG, "inviteOrgMembers(), <invitees> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("GROUP_ADD_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        if (StringUtils.isNotEmpty(getOrgId())) {
            req.setObjectId(getOrgId());
        }
        if (invitees.getEmails() != null) {
            req.addDataItem("emails", invitees.getEmails());
        }
        if (invitees.getUserIds() != null) {
            req.addDataItem("user_ids", invitees.getUserIds());
        }
        Log.d(TAG, "inviteOrgMembers(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * On success the callback completes at once only when the current user already has an org id.
     * Otherwise it is queued in pendingOrgCallbacks and completes with null when the next
     * SUBCRIBE_ORG_CHANGED event arrives on the user subscription.
     */
    @Override
    public void createOrg(@NonNull String name, @NonNull String plan, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("CREATE_GROUP");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("name", name);
        req.addDataItem("plan_code", plan);
        Log.d(TAG, "createOrg(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    // The org id is read when the response arrives, not when the request was sent.
                    if (!StringUtils.isEmpty(getOrgId())) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else {
                        pendingOrgCallbacks.add(callback);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * The returned int is always 0 and says nothing about the outcome, which comes only through
     * the callback.
     */
    @Override
    public int logout(final Interactor.Callback<Void> callback) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("LOGOUT");
        req.setRequestId(requestId);
        Log.d(TAG, "logout(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.d(TAG, "logout(), response={}", response);
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
        return 0;
    }

    /**
     * Same flow as logout with the LOGOUT_WITH_NOFITICATION command; it also always returns 0.
     */
    @Override
    public int logoutWithNotification(final Callback<Void> callback) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("LOGOUT_WITH_NOFITICATION");
        req.setRequestId(requestId);
        Log.d(TAG, "logout(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.d(TAG, "logout(), response={}", response);
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
        return 0;
    }

    /**
     * Never returns null. A new Me is built when none exists or when its user id differs from the
     * SDK's current id. Example: the object is cached for user A and the SDK now reports user B,
     * so a new Me with object id B replaces it on this call.
     */
    @NonNull
    @Override
    public Me getCurrentUser() {
        if (currentUser == null || !StringUtils.equals(currentUser.getUserId(), binderSdk.getUserId())) {
            Log.d(TAG, "getCurrentUser: generate user object");
            currentUser = new Me();
            currentUser.setObjectId(binderSdk.getUserId());
        }
        return currentUser;
    }

    /**
     * This and the getters below that call getCurrentUser each read from the user object for the
     * SDK's current user id at call time.
     */
    @Override
    public int getUserLevelType() {
        return getCurrentUser().getLevelType();
    }

    @Override
    public boolean isOrgMember() {
        return getCurrentUser().isOrgMember();
    }

    @Override
    public boolean isOrgInvited() {
        return getCurrentUser().isOrgInvited();
    }

    @Override
    public String getOrgName() {
        return getCurrentUser().getOrgName();
    }

    /**
     * Returns null for a user with no org id; otherwise it returns the alias property of the org
     * object.
     */
    @Override
    public String getOrgAlias() {
        String groupId = getOrgId();
        if (TextUtils.isEmpty(groupId)) {
            Log.w(TAG, "getOrgAlias: not an org user!");
            return null;
        }
        return binderSdk.getPropertyStringValue(groupId, "", "alias");
    }

    /**
     * Read from the user object's org_member_alias property; unlike getOrgAlias, it does not check
     * for an org first.
     */
    @Override
    public String getOrgUserAlias() {
        return binderSdk.getPropertyStringValue(binderSdk.getUserId(), "", "org_member_alias");
    }

    /**
     * Returns 0 when the user has no org id, the same value an org yields when its property reads
     * as 0.
     */
    @Override
    public long getContentEditInterval() {
        String groupId = getOrgId();
        if (TextUtils.isEmpty(groupId)) {
            Log.w(TAG, "getContentEditInterval: not an org user!");
            return 0;
        }
        return binderSdk.getPropertyLongValue(groupId, "", "content_editable_interval");
    }

    /**
     * Returns after a warning, without sending, when the user has no org id. The alias request
     * itself targets the user object, not the org.
     */
    @Override
    public void setOrgUserAlias(String alias, final Callback<Void> callback) {
        String groupId = getOrgId();
        if (TextUtils.isEmpty(groupId)) {
            Log.w(TAG, "setOrgUserAlias: not an org user!");
            return;
        }

        JsonRequest req = new JsonRequest("UPDATE_GROUP_MEMBER_ALIAS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("alias", alias);
        Log.d(TAG, "setOrgUserAlias: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Normally the org id of the current user object. Only while the SDK has no user id and
     * fetchMockOrgId has stored a mock group does it return that group's id instead; with a user
     * signed in, the mock group is ignored.
     */
    @Override
    public String getOrgId() {
        String orgId = getCurrentUser().getOrgId();
        if (null != binderSdk && StringUtils.isEmpty(binderSdk.getUserId())) {
            if (mockGroup != null) {
                Log.w(TAG, "getOrgId: use mocked orgId!");
                return mockGroup.getGroupId();
            }
        }
        return orgId;
    }

    @Override
    public boolean isSipRegistered() {
        return getCurrentUser().isSipRegistered();
    }

    @Override
    public String getSipRegistrationMessage() {
        return getCurrentUser().getSipRegistrationMessage();
    }

    @Override
    public int getUnreadVoiceMailCount() {
        return getCurrentUser().getUnreadVoiceMailCount();
    }

    @Override
    public boolean hasUnreadVoiceMail() {
        return getCurrentUser().hasUnreadVoiceMail();
    }

    /**
     * False whenever the user has no org id; otherwise it returns the org's org_has_sip flag.
     */
    @Override
    public boolean hasSIPCall() {
        String groupId = getOrgId();
        if (StringUtils.isNotEmpty(groupId)) {
            return binderSdk.getPropertyBoolValue(groupId, "", "org_has_sip");
        }
        return false;
    }

    /**
     * Requires both a non-empty SIP configuration string on the user and the org flag from
     * hasSIPCall.
     */
    @Override
    public boolean isSIPConfigured() {
        return !StringUtils.isEmpty(getSIPConfiguration()) && hasSIPCall();
    }

    /**
     * Parses the SIP configuration as JSON and checks for a non-empty SipVoicemail entry.
     * optString yields an empty string for a missing key, so a configuration without that entry,
     * or one that fails to parse, gives false.
     */
    @Override
    public boolean isSIPVoiceMailConfigured() {
        if (!isSIPConfigured()) {
            return false;
        }
        try {
            JSONObject sipConfig = new JSONObject(getSIPConfiguration());
            return !StringUtils.isEmpty(sipConfig.optString("SipVoicemail"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same org-flag pattern as hasSIPCall, reading org_has_board_owner_delegate.
     */
    @Override
    public boolean hasDelegate() {
        String groupId = getOrgId();
        if (StringUtils.isNotEmpty(groupId)) {
            return binderSdk.getPropertyBoolValue(groupId, "", "org_has_board_owner_delegate");
        }
        return false;
    }

    @Override
    public String getSIPConfiguration() {
        return getCurrentUser().getSIPConfiguration();
    }

    @Override
    public String getOrgType() {
        return getCurrentUser().getOrgType();
    }

    @Override
    public boolean isOrgOwner() {
        return getCurrentUser().isOrgOwner();
    }


    /**
     * The plan pack info arrives as a JSON string inside the response and is parsed here. The
     * callback completes with null when the response has no data or the string fails to parse, so
     * a null result does not mean the request failed.
     */
    @Override
    public void fetchPlanPackage(final Interactor.Callback<JSONObject> callback) {
        JsonRequest req = new JsonRequest("GET_PLAN_PACK_INFO");
        req.setRequestId(UUID.randomUUID().toString());
        Log.d(TAG, "fetchPlanPackage(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    JSONObject json = null;
                    if (data != null) {
                        String strPackInfo = data.stringValueWithKey("plan_pack_info");
                        Log.d(TAG, "fetchPlanPackage(), strPackInfo={}", strPackInfo);
                        try {
                            json = new JSONObject(strPackInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(json);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends USER_SEND_ABOUT_BUSINESS_PRO_EMAIL for the current user with no data beyond the object
     * id.
     */
    @Override
    public void sendBusinessProInfo(final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("USER_SEND_ABOUT_BUSINESS_PRO_EMAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        Log.d(TAG, "sendBusinessProInfo(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * The signature and initials getters delegate to the current user object, like the profile
     * getters above.
     */
    @Override
    public boolean hasSignature() {
        return getCurrentUser().hasSignature();
    }

    @Override
    public boolean hasInitials() {
        return getCurrentUser().hasInitials();
    }

    @Override
    public boolean hasInitialsText() {
        return getCurrentUser().hasInitialsText();
    }


    /**
     * Passes all six call details through unchanged. startTime and endTime are sent as the longs
     * given, with no unit conversion here.
     */
    @Override
    public void sendUCCallFeed(String fromUserId, String toUserId, String boardId, long startTime,
                               long endTime, int status, final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("USER_CREATE_BOARD_CALL_LOG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("from_user_id", fromUserId);
        req.addDataItem("to_user_id", toUserId);
        req.addDataItem("board_id", boardId);
        req.addDataItem("start_time", startTime);
        req.addDataItem("end_time", endTime);
        req.addDataItem("status", status);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse res, String tag) {
                ResponseCodeType codeType = res.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res.getErrorCode(), res.getErrorDescription());
                    }
                }
            }
        });

    }


    @Override
    public String getSignature() {
        return getCurrentUser().getSignature();
    }

    @Override
    public String getInitials() {
        return getCurrentUser().getInitials();
    }

    @Override
    public String getInitialsText() {
        return getCurrentUser().getInitialsText();
    }

    /**
     * An empty key or value fails at once with SDK_ERROR_INVALID_REQUEST. The single tag is sent
     * as a one-element list of key/value objects under tags. The local cache is not changed here;
     * the new tag reaches tagsByKey only through the tag subscription's ADD change.
     */
    @Override
    public void createUserTag(String key, String value, final Callback<Void> callback) {
        Log.d(TAG, "createUserTag(), key={}, value={}", key, value);
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_INVALID_REQUEST, "Invalid request");
            }
            Log.w(TAG, "invalid key or tagValue");
            return;
        }

        JsonRequest req = new JsonRequest("USER_CREATE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());

        List<JSONObject> tags = new ArrayList<>();
        JSONObject json = new JSONObject();
        try {
            json.put("key", key);
            json.put("value", value);
            tags.add(json);
            req.addDataItem("tags", tags);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                Log.d(TAG, "createUserTag(), response={}", response);
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * A null tag fails with SDK_ERROR_INVALID_REQUEST before anything is logged. The tag id is
     * sent as item id and its key is resent with the new value. tagsByKey is not modified here or
     * by the subscription's UPDATE change.
     */
    @Override
    public void updateUserTag(MxTag tag, String value, final Callback<Void> callback) {
        if (tag == null) {
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_INVALID_REQUEST, "Invalid request");
            }
            Log.w(TAG, "invalid key or tagValue");
            return;
        }

        Log.d(TAG, "updateUserTag(), key={}, value={}", tag.getKey(), value);

        JsonRequest req = new JsonRequest("USER_UPDATE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.setItemId(tag.getId());

        req.addDataItem("key", tag.getKey());
        req.addDataItem("value", value);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * The tag is identified by its id under usertag_id. The cached entry is removed only when the
     * tag subscription delivers the DELETE change.
     */
    @Override
    public void deleteUserTag(MxTag tag, final Callback<Void> callback) {
        if (tag == null) {
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_INVALID_REQUEST, "Invalid request");
            }
            Log.w(TAG, "invalid key or tagValue");
            return;
        }

        JsonRequest req = new JsonRequest("USER_DELETE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("usertag_id", tag.getId());

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Returns a new list, so callers can change it without touching the cache; order follows first
     * insertion into tagsByKey.
     */
    @Override
    public List<MxTag> getTags() {
        return new ArrayList<>(tagsByKey.values());
    }

    /**
     * Returns null when no tag is cached under that key.
     */
    @Override
    public MxTag getTag(String key) {
        if (tagsByKey.containsKey(key)) {
            return tagsByKey.get(key);
        }
        return null;
    }

    /**
     * An empty url completes the callback with null without sending a request. On success the
     * callback gets file_path from the properties object, or null when the data or properties are
     * missing.
     */
    @Override
    public void readAppResource(String url, final Callback<String> callback) {
        if (StringUtils.isEmpty(url)) {
            Log.i(TAG, "readAppResource: <url> must not be empty!");
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        JsonRequest req = new JsonRequest("READ_APP_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("url", url);
        Log.d(TAG, "readAppResource: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    String filePath = null;
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        JsonResponseData properties = datas.dataWithKey("properties");
                        if (properties != null) {
                            filePath = properties.stringValueWithKey("file_path");
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(filePath);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Lists the org's bot users through RETRIEVE_LIST on group_bot_users, with the org id read at
     * call time as object id. Each returned entry becomes a BizGroupMember holding its id and the
     * org id read again at response time. A missing list yields an empty list, not an error.
     */
    @Override
    public void fetchAllBots(final Callback<List<BizGroupMember>> callback) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setObjectId(getOrgId());
        req.addDataItem("property", "group_bot_users");
        Log.d(TAG, "fetchAllBots(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    JsonResponseData responseData = response.getDatas();
                    List<BizGroupMember> bots = new ArrayList<>();
                    List<JsonResponseData> botDataList = responseData.datasWithKey("group_bot_users");
                    if (botDataList != null) {
                        for (JsonResponseData data : botDataList) {
                            String botUserId = data.stringValueWithKey("id");
                            BizGroupMember gm = new BizGroupMember();
                            gm.setId(botUserId);
                            gm.setObjectId(getOrgId());
                            bots.add(gm);
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(bots);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Creates a room with the given topic and is_flexible set to true. The callback, passed first,
     * gets meet_session_key from the response.
     */
    @Override
    public void createPersonalRoom(final Callback<String> callback, String meetName) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("CREATE_PERSONAL_ROOM");
        req.setRequestId(requestId);
        req.addDataItem("topic", meetName);
        req.addDataItem("is_flexible", Boolean.TRUE);
        Log.d(TAG, "createPersonalRoom(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    JsonResponseData responseData = response.getDatas();
                    String sessionKey = responseData.stringValueWithKey("meet_session_key");
                    if (callback != null) {
                        callback.onCompleted(sessionKey);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Built fresh on each call from the user's personal_room property, so no room object is
     * cached. Returns null when the property is empty.
     */
    @Override
    public UserBinder getPersonalRoom() {
        UserBinder personalRoom = null;
        String binderId = binderSdk.getPropertyStringValue(binderSdk.getUserId(), "", "personal_room");
        if (!StringUtils.isEmpty(binderId)) {
            personalRoom = new UserBinder();
            personalRoom.setId(binderId);
            personalRoom.setObjectId(binderSdk.getUserId());
        }
        return personalRoom;
    }

    /**
     * Derives a room address without its scheme from the room's meet URL. The kept text starts
     * four characters after www, skipping www and the next character, or, when there is no www,
     * just after ://. The domain is that text up to the last slash, and the endpoint is everything
     * from that start. A null meet URL, or one with neither marker, yields an empty string.
     */
    @Override
    public String getPersonalUrl() {
        UserBinder personalRoom = getPersonalRoom();
        String meetUrl = (personalRoom != null) ? personalRoom.getMeetUrl() : null;
        String domain = null;
        String endpoint = null;

        if (meetUrl != null) {
            if (meetUrl.indexOf("www") != -1) {
                // Example: with www at index 8 and the last slash at 20, the domain is the
                // characters from 12 up to 20 and the endpoint runs from 12 to the end.
                domain = meetUrl.substring(meetUrl.indexOf("www") + 4, meetUrl.lastIndexOf("/"));
                endpoint = meetUrl.substring(meetUrl.indexOf("www") + 4);
            } else if (meetUrl.indexOf("://") != -1) {
                domain = meetUrl.substring(meetUrl.indexOf("://") + 3, meetUrl.lastIndexOf("/"));
                endpoint = meetUrl.substring(meetUrl.indexOf("://") + 3);
            }
        }

        if (StringUtils.isEmpty(domain)) {
            return "";
        }

        String orgAlias = getOrgAlias();
        String userAlias = getOrgUserAlias();
        Log.d(TAG, "getPersonalUrl: domain={}, roomUrl={}, orgAlias={}, orgUserAlias={}",
                domain, endpoint, orgAlias, userAlias);

        // With both aliases present the endpoint is rebuilt from the domain. Example: domain h,
        // org alias o1 and member alias u1 give h/room/o1/u1. With either alias empty, the
        // endpoint keeps the meet URL's tail.
        if (!StringUtils.isEmpty(orgAlias) && !StringUtils.isEmpty(userAlias)) {
            endpoint = String.format("%s/room/%s/%s", domain, orgAlias, userAlias);
        }

        return endpoint;
    }

    /**
     * Like getPersonalUrl, but it keeps the scheme. With an empty or null meet URL, or with either
     * alias empty, the meet URL is returned unchanged.
     */
    @Override
    public String getOriginalPersonalUrl() {
        UserBinder personalRoom = getPersonalRoom();
        String meetUrl = (personalRoom != null) ? personalRoom.getMeetUrl() : null;
        String originPath = meetUrl;

        if (!TextUtils.isEmpty(meetUrl)) {
            String orgAlias = getOrgAlias();
            String userAlias = getOrgUserAlias();
            // Here the domain is the whole meet URL up to its last slash, so aliases o1 and u1
            // give that prefix followed by /room/o1/u1.
            String domain = meetUrl.substring(0, meetUrl.lastIndexOf("/"));
            if (!StringUtils.isEmpty(orgAlias) && !StringUtils.isEmpty(userAlias)) {
                originPath = String.format("%s/room/%s/%s", domain, orgAlias, userAlias);
            }
        }
        return originPath;
    }

    /**
     * Missing aliases fail locally with HTTP_NOT_FOUND, that is 404, and no request is sent. On
     * success the callback gets a PersonalRoomData holding board_id and meet_session_key.
     */
    @Override
    public void fetchPersonalRoom(String alias, String userAlias, final Callback<PersonalRoomData> callback) {
        if (StringUtils.isEmpty(alias) || StringUtils.isEmpty(userAlias)) {
            if (callback != null) {
                callback.onError(HttpURLConnection.HTTP_NOT_FOUND, "No org/user alias");
            }
            return;
        }
        JsonRequest req = new JsonRequest("GET_PERSONAL_ROOM_BY_ALIAS");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("org_alias", alias);
        req.addDataItem("org_member_alias", userAlias);
        Log.d(TAG, "fetchPersonalRoom: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    String boardId = data.stringValueWithKey("board_id");
                    String meetKey = data.stringValueWithKey("meet_session_key");
                    PersonalRoomData prData = new PersonalRoomData();
                    prData.binderId = boardId;
                    prData.meetKey = meetKey;
                    if (callback != null) {
                        callback.onCompleted(prData);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends the level as given, with no range check here. setMeetNotificationLevel below does the
     * same for session_notification_level.
     */
    @Override
    public void setBinderNotificationLevel(int level, final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("board_notification_level", level);
        Log.d(TAG, "setBinderNotificationLevel: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void setMeetNotificationLevel(int level, final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("session_notification_level", level);
        Log.d(TAG, "setMeetNotificationLevel: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Stores the flag under enable_notification_emails in a single UPDATE_ME.
     */
    @Override
    public void setEmailNotificationEnabled(boolean enabled, final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("enable_notification_emails", enabled);
        Log.d(TAG, "setEmailNotificationEnabled: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public DataUpgradeStatus getDataUpgradeStatus() {
        return dataUpgradeStatus;
    }

    /**
     * May return null before any load event has arrived.
     */
    @Override
    public UserLoadStatus getUserLoadStatus() {
        return userLoadStatus;
    }

    /**
     * Both passwords go in one request. No local check is made on either, including whether they
     * differ.
     */
    @Override
    public void changePassword(@NonNull String oldPassword, @NonNull String newPassword, final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("CHANGE_PASSWORD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("old_password", oldPassword);
        req.addDataItem("new_password", newPassword);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Only a SUCCESS answer completes the callback; a rejected password arrives through onError
     * like any other failure.
     */
    @Override
    public void verifyPassword(String password, final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("VERIFY_PASSWORD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("password", password);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }


    /**
     * Reads the device identifier from the cached tag under MXSoftPhoneRegisteredDeviceIdentifier.
     * Returns null until the tag subscription has cached that tag.
     */
    @Override
    public String getUCDeviceIdentifier() {
        MxTag deviseTag = null;
        if (tagsByKey.containsKey("MXSoftPhoneRegisteredDeviceIdentifier")) {
            deviseTag = tagsByKey.get("MXSoftPhoneRegisteredDeviceIdentifier");
        }
        if (deviseTag != null) {
            Log.d(TAG, "Current device tag is " + deviseTag.getValue());
            return deviseTag.getValue();
        }
        return null;
    }

    /**
     * Sends USER_DELETE_SINGATURE for the current user; clearUserSignature also calls this, with
     * no callback.
     */
    @Override
    public void deleteSignature(final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("USER_DELETE_SINGATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        Log.d(TAG, "deleteSignature(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });

    }

    /**
     * An empty file path returns after a warning without a request. The style int is sent
     * unchanged beside the path.
     */
    @Override
    public void updateUserSignature(@NonNull String filePath, int signatureStyle, final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(filePath)) {
            Log.w(TAG, "updateUserSignature: <filePath> cannot be empty!");
            return;
        }
        JsonRequest req = new JsonRequest("UPDATE_ME_UPDATE_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("signature", filePath);
        req.addDataItem("signature_style", signatureStyle);
        Log.d(TAG, "updateUserSignature(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends two independent requests: a delete with no callback, then UPDATE_ME_CLEAR_SIGNATURE.
     * Only the second one's result reaches the callback, and nothing orders the two responses.
     */
    @Override
    public void clearUserSignature(final Callback<Void> callback) {
        deleteSignature(null);
        JsonRequest req = new JsonRequest("UPDATE_ME_CLEAR_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        Log.d(TAG, "clearUserSignature(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * The image path and the text are each added only when non-empty, so either can be updated
     * alone.
     */
    @Override
    public void updateUserInitials(String initialsFilePath, String initialsText, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME_UPDATE_INITIALS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        if (!StringUtils.isEmpty(initialsFilePath)) {
            req.addDataItem("initials", initialsFilePath);
        }
        if (!StringUtils.isEmpty(initialsText)) {
            req.addDataItem("initials_text", initialsText);
        }
        Log.d(TAG, "updateUserInitials(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void clearUserInitials(final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME_CLEAR_INITIALS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        Log.d(TAG, "clearUserInitials(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Reads the currentUser field directly, so it returns after a warning if getCurrentUser has
     * not run yet. It requests the signature property with progress reporting. DownloadAdapter
     * handles each response first, and this override only logs once isRequestDone is true.
     */
    @Override
    public void downloadUserSignature(final EntityBase.OnDownloadListener listener) {
        if (currentUser == null) {
            Log.w(TAG, "downloadUserSignature: no user object!");
            return;
        }
        JsonRequest req = new JsonRequest("RETRIEVE_PROPERTY");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.setObjectId(currentUser.getObjectId());
        req.setItemId(currentUser.getId());
        req.addDataItem("properties", Arrays.asList("signature"));
        req.setReportProgress(true);
        binderSdk.sendRequest(req, new DownloadAdapter("signature", listener) {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                super.onResponse(response, tag);

                if (response.isRequestDone()) {
                    Log.d(TAG, "downloadUserSignature: completed");
                }
            }
        });
    }

    /**
     * Same as downloadUserSignature, for the initials property.
     */
    @Override
    public void downloadUserInitials(final EntityBase.OnDownloadListener listener) {
        if (currentUser == null) {
            Log.w(TAG, "downloadUserInitials: no user object!");
            return;
        }
        JsonRequest req = new JsonRequest("RETRIEVE_PROPERTY");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.setObjectId(currentUser.getObjectId());
        req.setItemId(currentUser.getId());
        req.addDataItem("properties", Arrays.asList("initials"));
        req.setReportProgress(true);
        binderSdk.sendRequest(req, new DownloadAdapter("initials", listener) {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                super.onResponse(response, tag);

                if (response.isRequestDone()) {
                    Log.d(TAG, "downloadUserInitials: completed");
                }
            }
        });
    }

    /**
     * Subject and message must be non-empty, or nothing is sent. Name and email are passed as
     * given, null included.
     */
    @Override
    public void sendFeedback(@NonNull String subject, @NonNull String message,
                             String firstName, String email,
                             final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(subject) || StringUtils.isEmpty(message)) {
            Log.w(TAG, "sendFeedback(), <subject> or <message> cannot be empty!");
            return;
        }
        JsonRequest req = new JsonRequest("USER_SEND_FEEDBACK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("subject", subject);
        req.addDataItem("message", message);
        req.addDataItem("name", firstName);
        req.addDataItem("email", email);
        Log.d(TAG, "sendFeedback(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Opens the user subscription and the tag subscription and sends a role request, once per
     * subscribed period. subscribed is set before the requests, so a second call made meanwhile
     * does nothing. With an empty user id it only logs and leaves subscribed false, so a later
     * call retries.
     */
    @Override
    public void subscribe() {
        String userId = binderSdk.getUserId();
        if (!TextUtils.isEmpty(userId) && !subscribed) {
            Log.d(TAG, "subscribe: ");
            subscribed = true;
            subscribeUser();
            subscribeTags();
            retrieveUserRole();
        } else if (TextUtils.isEmpty(userId)) {
            Log.w(TAG, "subscribe: user id is empty!");
        }
    }

    /**
     * Also called from the USER_PERSONAL_MEET_ROOM_UPDATED path after a resubscribe succeeds;
     * listeners are called under the monitor.
     */
    @Override
    public void notifyMeetRoomUpdated(BinderObject binderObj) {
        synchronized (MyProfileInteractorImpl.this) {
            for (OnMyProfileCallback l : myProfileCallbacks) {
                l.onMeetRoomUpdated(binderObj);
            }
        }
    }

    /**
     * Asks whether the meet key belongs to a personal room. On success the callback gets a
     * BinderObject whose object id is the board_id returned.
     */
    @Override
    public void checkIsMeetRoom(@NonNull String meetKey, final Callback<BinderObject> callback) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("CHECK_PERSONAL_ROOM");
        req.setRequestId(requestId);
        req.addDataItem("meet_key", meetKey);
        Log.d(TAG, "checkIsMeetRoom: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                Log.d(TAG, "checkIsMeetRoom: response={}", response);
                if (response.getCodeType() == ResponseCodeType.SUCCESS) {
                    JsonResponseData responseData = response.getDatas();
                    if (responseData != null) {
                        String boardId = responseData.stringValueWithKey("board_id");
                        BinderObject binderObject = new BinderObject();
                        binderObject.setObjectId(boardId);
                        if (callback != null) {
                            callback.onCompleted(binderObject);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Falls back to a role built from no server data and caches it. A later USER_ROLE_UPDATED
     * event re-fetches it from the server.
     */
    @Override
    public UserRole getUserRole() {
        // The cached role is reused as long as it is non-null, so a role fetched by
        // retrieveUserRole takes precedence over this fallback.
        if (userRole == null) {
            UserObject myself = getCurrentUser();
            boolean isInternalUser = myself != null && myself.isInternalUser();
            userRole = UserRole.from(null, isInternalUser);
        }
        return userRole;
    }

    /**
     * binderSdk is final and set in the constructor, so the null branch throws
     * IllegalStateException only if SdkFactory returned null at that time. On success the callback
     * gets qr_token, or null when the response has no data.
     */
    @Override
    public void createQRToken(final Callback<String> callback) {
        if (null != binderSdk) {
            Log.i(TAG, "createQRToken: ");
            JsonRequest req = new JsonRequest("CREATE_QR_TOKEN");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(binderSdk.getUserId());
            Log.d(TAG, "createQRToken: req={}", req);
            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String tag) {
                    Log.d(TAG, "createQRToken: response={}");
                    if (response.isRequestSuccess()) {
                        JsonResponseData responseData = response.getDatas();
                        String qrToken = null;
                        if (null != responseData) {
                            qrToken = responseData.stringValueWithKey("qr_token");
                        }
                        if (null != callback) {
                            callback.onCompleted(qrToken);
                        }
                    } else {
                        if (null != callback) {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * Same pattern as createQRToken, targeting the org id and reading invitation_token.
     */
    @Override
    public void createInviteToken(final Callback<String> callback) {
        if (null != binderSdk) {
            Log.i(TAG, "createInviteToken: ");
            JsonRequest req = new JsonRequest("CREATE_UPDATE_INVITATION_TOKEN");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(getOrgId());
            Log.d(TAG, "createInviteToken: req={}", req);
            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String tag) {
                    Log.d(TAG, "createInviteToken: response={}");
                    if (response.isRequestSuccess()) {
                        JsonResponseData responseData = response.getDatas();
                        String inviteToken = null;
                        if (null != responseData) {
                            inviteToken = responseData.stringValueWithKey("invitation_token");
                        }
                        if (null != callback) {
                            callback.onCompleted(inviteToken);
                        }
                    } else {
                        if (null != callback) {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * Set by fetchMockOrgId on success and reset to null on error; getOrgId consults it only while
     * the SDK has no user id.
     */
    private GroupObject mockGroup;

    /**
     * On success the mock group's tags are cached through cacheOrgTags before the callback runs,
     * so getOrgTags can serve them while signed out. Throws IllegalStateException when the SDK
     * reference is null.
     */
    @Override
    public void fetchMockOrgId(String usr, final Callback<GroupObject> callback) {
        if (null != binderSdk) {
            // retrieve the mock org & store it in the mock group object
            MEPCoreManager.getInstance().getGroupManager().retrieveMockGroup(new Callback<GroupObject>() {
                @Override
                public void onCompleted(GroupObject groupObject) {
                    mockGroup = groupObject;
                    cacheOrgTags(mockGroup.getTags());
                    if (null != callback) {
                        callback.onCompleted(mockGroup);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    mockGroup = null;
                    if (null != callback) {
                        callback.onError(errorCode, errorMessage);
                    }
                }
            });

        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * With a user signed in, the org_tags property is read and mirrored into preferences; with no
     * user id, the cached copy is read instead. Returns null for empty, missing or unparsable
     * tags. Example: a stored value of {} parses to an empty JSONObject rather than null.
     */
    @Override
    public JSONObject getOrgTags() {
        String tags = null;

        String userId = binderSdk.getUserId();
        if (!StringUtils.isEmpty(userId)) {
            tags = binderSdk.getPropertyStringValue(userId, "", "org_tags");
            // Cache the tags for use while no user is logged in
            cacheOrgTags(tags);
        } else if (null != preferences) {
            tags = preferences.getString("tags", null);
            Log.i(TAG, "getOrgTags: use cache");
        }

        Log.i(TAG, "getOrgTags(), json={}", tags);
        try {
            if (StringUtils.isEmpty(tags)) {
                return null;
            }
            return new JSONObject(tags);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void getOrgResource(String resId, final Callback<String> callback) {
        // Returns after a warning when there is no org id. resId must hold a decimal integer: "12"
        // sends sequence 12, while anything else makes Integer.valueOf throw NumberFormatException
        // before a request is sent.
        String orgId = getOrgId();
        if (TextUtils.isEmpty(orgId)) {
            Log.w(TAG, "getOrgResource: not an org user!");
            return;
        }

        JsonRequest req = new JsonRequest("DOWNLOAD_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(orgId);
        req.addDataItem("sequence", Integer.valueOf(resId));
        Log.d(TAG, "getOrgResource: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                Log.d(TAG, "getOrgResource: response={}", response);
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (response.getDatas() != null && response.getDatas().dataWithKey("properties") != null) {
                        if (callback != null) {
                            callback.onCompleted(response.getDatas().dataWithKey("properties").stringValueWithKey("resource"));
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends the timezone id as given, with no validation here.
     */
    @Override
    public void updateUserTimeZone(String timezoneId, final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("timezone", timezoneId);
        Log.d(TAG, "updateUserTimeZone(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Needs no object id. On success the callback gets the user_id field.
     */
    @Override
    public void getAnonymousUser(final Callback<String> callback) {
        JsonRequest req = new JsonRequest("GET_ANOYMOUS_USER");
        req.setRequestId(UUID.randomUUID().toString());
        Log.d(TAG, "getAnonymousUser: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                Log.d(TAG, "getAnonymousUser: response={}", response);
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    JsonResponseData responseData = response.getDatas();
                    if (responseData != null) {
                        String userID = responseData.stringValueWithKey("user_id");
                        if (callback != null) {
                            callback.onCompleted(userID);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Stamps the current wall-clock time in milliseconds as action_accessed_time. The response is
     * only logged, and no caller is told the result.
     */
    @Override
    public void updateActionAccessTime() {
        JsonRequest req = new JsonRequest("UPDATE_ACTION_ITEM");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("action_accessed_time", System.currentTimeMillis());
        req.setObjectId(binderSdk.getUserId());
        Log.d(TAG, "updateActionAccessTime: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                Log.d(TAG, "updateActionAccessTime: response={}", response);
            }
        });
    }

    /**
     * Stores the flag under enable_digest_email and logs the response before completing the
     * callback.
     */
    @Override
    public void updateEnableDigestEmail(boolean enable, final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("enable_digest_email", enable);
        Log.d(TAG, "updateEnableDigestEmail(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                Log.d(TAG, "updateEnableDigestEmail(), response={}", response);
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Keeps the setting in a user tag named default_notification_settings, stored as the int's
     * decimal string. When the cache holds the tag, an update is sent only if the stored text
     * differs. When the cache is empty or lacks the tag, a new tag is created. Example: settings 3
     * against a cached value 3 sends nothing, while a cached 5 is updated to 3.
     */
    @Override
    public void updateDefaultNotificationSettings(final int settings, final Callback<Void> callback) {
        Log.d(TAG, "updateDefaultNotificationSettings: ");
        Runnable createTagRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "updateDefaultNotificationSettings: create new tag");
                createUserTag("default_notification_settings", String.valueOf(settings), callback);
            }
        };

        if (tagsByKey != null && !tagsByKey.isEmpty()) {
            MxTag tag = null;
            if (tagsByKey.containsKey("default_notification_settings")) {
                tag = tagsByKey.get("default_notification_settings");
            }
            if (tag != null) {
                if (!TextUtils.equals(tag.getValue(), String.valueOf(settings))) {
                    Log.d(TAG, "updateDefaultNotificationSettings: update existing tag");
                    updateUserTag(tag, String.valueOf(settings), callback);
                } else {
                    Log.d(TAG, "updateDefaultNotificationSettings: tag value not changed");
                }
            } else {
                createTagRunnable.run();
            }
        } else {
            createTagRunnable.run();
        }
    }

    /**
     * Parses the cached tag's value as a decimal int, so a value of 7 returns 7. Returns 0 when
     * the cache is empty, the tag is missing or its value does not parse.
     */
    @Override
    public int getDefaultNotificationSettings() {
        if (tagsByKey != null && !tagsByKey.isEmpty()) {
            MxTag tag = null;
            if (tagsByKey.containsKey("default_notification_settings")) {
                tag = tagsByKey.get("default_notification_settings");
            }
            if (tag != null) {
                try {
                    return Integer.valueOf(tag.getValue());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else {
                return 0;
            }
        } else {
            return 0;
        }
        return 0;
    }

    @Override
    public int getSignatureStyle() {
        return getCurrentUser().getSignatureStyle();
    }

    /**
     * Returns the live map, not a copy as getTags does, so changes made through it alter the cache
     * directly.
     */
    @Override
    public HashMap<String, MxTag> getTagsMap() {
        return tagsByKey;
    }

    /**
     * Has no empty check, unlike the single-argument overload. The verification code is added only
     * when non-empty.
     */
    @Override
    public void updateUserEmail(String email, String verificationCode, final Callback<Void> callback) {

        JsonRequest req = new JsonRequest("UPDATE_ME_EMAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("email", email);
        if (!TextUtils.isEmpty(verificationCode)) {
            req.addDataItem("verification_code", verificationCode);
        }
        Log.d(TAG, "updateUserEmail(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Phone number and verification code are both sent as given, including null or empty values.
     */
    @Override
    public void updateUserPhone(String phoneNumber, String verificationCode, final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME_PHONE_NUMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("phone_number", phoneNumber);
        req.addDataItem("verification_code", verificationCode);
        Log.d(TAG, "updateUserPhone(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String tag) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }
}
