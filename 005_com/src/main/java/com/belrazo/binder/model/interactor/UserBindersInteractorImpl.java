/*
 * Manages the current user's binders through the binder SDK: it builds JsonRequests, each with a
 * random UUID request id, and turns the JsonResponses into UserBinder, OrgPublicBinder or
 * MeetingInfo objects passed to the callers' callbacks. Two long-lived subscriptions keep local
 * caches. The binders map is filled by a RETRIEVE_TIMELINE_V1 subscription: the initial list
 * arrives through onExecute and later ADD/UPDATE/DELETE changes arrive through onResponse. The
 * orgPublicBinders map is filled the same way by a RETRIEVE_LIST subscription. Each subscription
 * id also guards against subscribing twice until the matching unsubscribe method or cleanup resets
 * it. Creating and accepting a binder both continue into applyDefaultNotificationSettings.
 */
package com.belrazo.binder.model.interactor;

import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkErrors;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.MeetingInfo;
import com.belrazo.binder.model.entity.OrgPublicBinder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.util.CoreSdkUtils;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.JsonHelper;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UserBindersInteractorImpl implements UserBindersInteractor {
    private static final String TAG = "UserBindersInteractorImpl";

    /**
     * Cache keyed by userboard id (the "id" of each board entry). handleBinderListResponse fills
     * it, handleBindersUpdate changes it, unsubscribe empties it, and the create paths read it to
     * reuse an existing instance. Callbacks receive binders.values(), which is a live view of the
     * HashMap, so later changes show through it.
     */
    private Map<String, UserBinder> binders = new HashMap<>();
    /**
     * Receives the created, updated and deleted batches from handleBindersUpdate. It is dropped
     * only by an unsubscribe that ends an active subscription.
     */
    private OnUserBinderCallback userBinderCallback;
    /**
     * Non-empty only while subscribed. It serves as the request id of the long request and as the
     * key of the registered subscribe listener.
     */
    private String binderSubscriptionId;
    /**
     * Fetched once in the constructor. subscribe, retrieveBinders, subscribeOrgPublicBinders and
     * retrieveContentLibraryBinders check it for null and throw IllegalStateException.
     */
    private MxBinderSdk sdk;

    /**
     * Cache of the subscribed organization's public binders, keyed by id. It is rebuilt by
     * handleOrgPublicBinderListResponse and changed by handleOrgPublicBindersUpdate.
     */
    private Map<String, OrgPublicBinder> orgPublicBinders = new HashMap<>();
    private OnOrgPublicBinderCallback orgPublicBinderCallback;
    /**
     * Non-empty while the org public subscription is active. It plays the same double role as
     * binderSubscriptionId.
     */
    private String orgPublicSubscriptionId;

    public UserBindersInteractorImpl() {
        sdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void setOnUserBinderCallback(OnUserBinderCallback cb) {
        this.userBinderCallback = cb;
    }

    /**
     * Org public binders are updated through UPDATE_ORG_PUBLIC_BOARD, addressed to the current
     * user as object with the binder's id as item, rather than through FAVORITE_BOARD or
     * UNFAVORITE_BOARD.
     */
    private JsonRequest buildOrgPublicFavoriteRequest(UserBinder userBinders, boolean isFavorite) {
        JsonRequest req = new JsonRequest("UPDATE_ORG_PUBLIC_BOARD");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.setObjectId(sdk.getUserId());
        req.setItemId(userBinders.getId());
        req.addDataItem("is_favorite", isFavorite);
        return req;
    }

    /**
     * Marks an org public binder as read by sending accessed_time as 0L, in the same
     * UPDATE_ORG_PUBLIC_BOARD form as the favorite request.
     */
    private JsonRequest buildOrgPublicReadRequest(UserBinder userBinders) {
        JsonRequest req = new JsonRequest("UPDATE_ORG_PUBLIC_BOARD");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.setObjectId(sdk.getUserId());
        req.setItemId(userBinders.getId());
        req.addDataItem("accessed_time", 0L);
        return req;
    }

    @Override
    public void markBinderAsFavorite(final UserBinder userBinder, final boolean isFavorite, final Interactor.Callback<Void> callback) {
        Log.d(TAG, "markBinderAsFavorite, binder={}, isFavorite={}", userBinder, isFavorite);
        JsonRequest req = null;
        if (userBinder.isOrgPublicBinder()) {
            req = this.buildOrgPublicFavoriteRequest(userBinder, isFavorite);
        } else {
            String requestId = UUID.randomUUID().toString();
            String type = "UNFAVORITE_BOARD";
            if (isFavorite) {
                type = "FAVORITE_BOARD";
            }
            req = new JsonRequest(type);
            req.setRequestId(requestId);
            req.setObjectId(userBinder.getObjectId());
            req.setItemId(userBinder.getId());
        }
        Log.d(TAG, "markBinderAsFavorite(), request={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String action) {
                Log.i(TAG, "markBinderAsFavorite(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else {
                    if (callback != null)
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void markBinderAsRead(UserBinder binder, final Interactor.Callback<Void> callback) {
        JsonRequest req = null;
        if (binder.isOrgPublicBinder()) {
            req = this.buildOrgPublicReadRequest(binder);
        } else {
            String requestId = UUID.randomUUID().toString();
            req = new JsonRequest("USER_CLEAR_USERBOARD_UNREAD_BADGE");
            req.setRequestId(requestId);
            req.setObjectId(binder.getObjectId());
            req.addDataItem("userboard_id", binder.getId());
        }

        Log.d(TAG, "markBinderAsRead(), request={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String action) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else {
                    if (callback != null)
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void mute(final UserBinder userBinder, final boolean mute, final Interactor.Callback<Void> callback) {
        Log.d(TAG, "mute(), userBinder={}, mute={}", userBinder, mute);
        int level = 0;
        if (mute) {
            level = 20;
        }
        setNotificationLevel(userBinder, level, callback);
    }

    @Override
    public void acceptBinder(final UserBinder binder, final Interactor.Callback<Void> callback) {
        Log.d(TAG, "acceptBinder()");
        sendBinderRequest(binder, "ACCEPT_BOARD", new AcceptBinderListener(this, binder, callback));
    }

    @Override
    public void declineBinder(final UserBinder binder, final Interactor.Callback<Void> callback) {
        Log.d(TAG, "declineBinder()");
        sendBinderRequest(binder, "DECLINE_BOARD", new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String action) {
                Log.d(TAG, "declineBinder(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else {
                    if (callback != null)
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * send <accept_board> or <decline_board> request
     *
     * @param type  "ACCEPT_BOARD" or "DECLINE_BOARD"
     * @param binder
     * @param callback
     */
    private <T> void sendBinderRequest(UserBinder binder, String type, MxBinderSdk.OnResponseListener callback) {
        // An empty type throws before any request is built. The binder's objectId is the request
        // object, and its binder id (getBinderId, the real_board_id from the timeline) goes in the
        // "id" data item, not the userboard id.
        if (StringUtils.isEmpty(type)) {
            throw new IllegalArgumentException("<type> must not be empty");
        }

        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest(type);
        req.setRequestId(requestId);
        req.setObjectId(binder.getObjectId());
        req.addDataItem("id", binder.getBinderId());
        Log.d(TAG, "sendRequest(), request={}", req);
        sdk.sendRequest(req, callback);
    }

    @Override
    public void deleteBinder(final UserBinder binder, final Interactor.Callback<Void> callback) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("DELETE_BOARD");
        req.setRequestId(requestId);
        req.addDataItem("object_id", binder.getBinderId());
        Log.d(TAG, "deleteBinder(), request={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String action) {
                Log.d(TAG, "deleteBinder(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else {
                    if (callback != null)
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void subscribe(final boolean exceptMeet, final Interactor.Callback<Collection<UserBinder>> callback) {
        this.subscribe(exceptMeet,false,callback);
    }

    @Override
    public void subscribe(final boolean exceptMeet, final boolean showOrgPublicBinder, final Interactor.Callback<Collection<UserBinder>> callback) {
        if (sdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        // Only the first call after construction or unsubscribe does anything. A repeated call
        // ignores its exceptMeet and showOrgPublicBinder flags, sends nothing, and hands the
        // current cache to its callback right away.
        if (StringUtils.isEmpty(binderSubscriptionId)) {
            binderSubscriptionId = UUID.randomUUID().toString();
            // The listener is registered under the same id that is set as the request id below,
            // before the long request is sent.
            sdk.registerSubscribeListener(binderSubscriptionId, new MxBinderSdk.OnSubscribeListener() {
                @Override
                public void onResponse(JsonResponse response, String action) {
                    handleBindersUpdate(response);
                }

                @Override
                public void onExecute(JsonResponse response, String action) {
                    handleBinderListResponse(response, callback);
                }
            });

            // RETRIEVE_TIMELINE_V1 with subscribe param
            JsonRequest req = new JsonRequest("RETRIEVE_TIMELINE_V1");
            // The subscription id is reused as the request id, unlike one-shot requests, which
            // each get a fresh UUID.
            req.setRequestId(binderSubscriptionId);
            req.setObjectId(sdk.getUserId());
            req.setSubscribe(true);
            if (exceptMeet) {
                req.addFilter("except_meet");
            }
            if (showOrgPublicBinder) {
                req.addOptionItem("show_org_public_board", Boolean.TRUE);
            }
            // is_meet and last_feed_timestamp are always requested because
            // handleBinderListResponse reads them. is_org_public_board is added only when org
            // public binders are shown, together with the show_org_public_board option.
            ArrayList<String> property = new ArrayList<>();
            property.add("is_meet");
            property.add("last_feed_timestamp");
            if (showOrgPublicBinder) {
                property.add("is_org_public_board");
            }
            req.addDataItem("properties", property);

            Log.d(TAG, "subscribe(), request={}", req);
            // sendLongRequest takes no listener. Results reach handleBinderListResponse and
            // handleBindersUpdate only through the subscribe listener registered above.
            sdk.sendLongRequest(req);
        } else {
            Log.w(TAG, "subscribe(), it is already subscribed, please call unsubscribe() first!");
            if (callback != null) {
                callback.onCompleted(binders.values());
            }
        }
    }

    @Override
    public void unsubscribe() {
        binders.clear();
        if (!StringUtils.isEmpty(binderSubscriptionId)) {
            sdk.unregisterSubscribeListener(binderSubscriptionId);
            binderSubscriptionId = null;
            userBinderCallback = null;
        }
    }

    /**
     * to handle the binder list update notification
     *
     * @param response
     */
    private void handleBindersUpdate(JsonResponse response) {
        // Applies one pushed batch to the cache and then reports it. A non-success response, or
        // one without "boards", changes nothing and notifies no one.
        Log.i(TAG, "handleBindersUpdate, " + response);
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();

            List<JsonResponseData> boards = data.datasWithKey("boards");
            List<UserBinder> createdList = null;
            List<UserBinder> updatedList = null;
            List<UserBinder> deletedList = null;

            if (boards != null) {
                for (JsonResponseData board : boards) {
                    String id = board.stringValueWithKey("id");
                    String operation = board.stringValueWithKey("operation");

                    // ADD reuses a cached instance when the id is already known; otherwise it
                    // creates one with the current user as object and caches it. Either way the
                    // binder is reported as created, so a repeated ADD reports the same instance
                    // again.
                    if ("ADD".equals(operation)) {
                        UserBinder binder = binders.get(id);
                        if (binder == null) {
                            binder = new UserBinder();
                            binder.setId(id);
                            binder.setObjectId(sdk.getUserId());
                            binders.put(id, binder);
                        }

                        if (createdList == null) {
                            createdList = new ArrayList<>();
                        }
                        createdList.add(binder);
                    } else if ("UPDATE".equals(operation)) {
                        // UPDATE ignores ids that are not cached; they are neither added nor
                        // reported. A known binder has clearCache called on it before being
                        // reported.
                        UserBinder binder = binders.get(id);
                        if (binder != null) {
                            if (updatedList == null) {
                                updatedList = new ArrayList<>();
                            }
                            updatedList.add(binder);
                            binder.clearCache();
                        }
                    } else if ("DELETE".equals(operation)) {
                        // DELETE removes the id from the cache. For an id that was never cached, a
                        // new UserBinder holding only id and object id is reported, so the
                        // listener still hears about every deletion in the batch.
                        if (deletedList == null) {
                            deletedList = new ArrayList<>();
                        }
                        UserBinder binder = binders.remove(id);
                        if (binder == null) {
                            binder = new UserBinder();
                            binder.setId(id);
                            binder.setObjectId(sdk.getUserId());
                        }
                        deletedList.add(binder);
                    }
                }

                // Listeners are called once per batch, after all entries are applied, in the fixed
                // order created, updated, deleted, and only for non-empty lists. Example: the
                // batch [ADD a, DELETE a] caches a, then removes it, so a is passed to
                // onUserBindersCreated and then to onUserBindersDeleted.
                if (null != userBinderCallback) {
                    if (null != createdList && !createdList.isEmpty()) {
                        userBinderCallback.onUserBindersCreated(createdList);
                    }
                    if (null != updatedList && !updatedList.isEmpty()) {
                        userBinderCallback.onUserBindersUpdated(updatedList);
                    }
                    if (null != deletedList && !deletedList.isEmpty()) {
                        userBinderCallback.onUserBindersDeleted(deletedList);
                    }
                }
            }
        }
    }

    /**
     * to handle the binder list
     *
     * @param response
     * @param callback
     */
    private void handleBinderListResponse(JsonResponse response, final Interactor.Callback<Collection<UserBinder>> callback) {
        // Shared by subscribe's onExecute and retrieveBinders. Each entry is put into the cache as
        // a new object, replacing any cached instance with the same id. Entries missing from the
        // response stay cached, and the callback gets the whole cache, not just this response.
        // Example: cache {a} and response [b] give a callback over a and b.
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            List<JsonResponseData> boards = data.datasWithKey("boards");

            if (boards != null) {
                String id;
                String boardId;
                String realBoardId;
                for (JsonResponseData board : boards) {
                    id = board.stringValueWithKey("id");
                    boardId = board.stringValueWithKey("board_id");
                    realBoardId = board.stringValueWithKey("real_board_id");

                    UserBinder binder = new UserBinder();
                    binder.setId(id);
                    binder.setObjectId(sdk.getUserId());
                    // real_board_id becomes the binder id that accept, decline, delete, duplicate
                    // and invite send. board_id becomes the inner binder id.
                    binder.setBinderId(realBoardId);
                    binder.setInnerBinderId(boardId);
                    // The optional properties are copied only when present, so UserBinder keeps
                    // its own defaults for missing keys.
                    if (board.hasKey("is_meet")) {
                        binder.setIsMeet(board.boolValueWithKey("is_meet"));
                    }
                    if (board.hasKey("last_feed_timestamp")) {
                        binder.setLastFeedTimestamp(
                            board.longValueWithKey("last_feed_timestamp"));
                    }
                    binders.put(id, binder);
                }
            }
            if (callback != null) {
                callback.onCompleted(binders.values());
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    @Override
    public void retrieveBinders(final boolean exceptMeet, final Interactor.Callback<Collection<UserBinder>> callback) {
        if (sdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        JsonRequest req = new JsonRequest("RETRIEVE_TIMELINE_V1");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        if (exceptMeet) {
            req.addFilter("except_meet");
        }

        Log.d(TAG, "retrieveBinders(), request={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String action) {
                handleBinderListResponse(response, callback);
            }
        });
    }

    @Override
    public void retrieveSimilarBinders(final InviteesVO invitees, final Interactor.Callback<List<UserBinder>> callback) {
        if (null == invitees) {
            throw new IllegalArgumentException("<invitees> must not be null");
        }

        JsonRequest req = new JsonRequest("GET_SIMILAR_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());

        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            req.addDataItem("email", emails);
        }

        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("user_ids", userIds);
        }

        List<String> teamIds = invitees.getTeamIds();
        if (teamIds != null && !teamIds.isEmpty()) {
            req.addDataItem("team_ids", teamIds);
        }

        Log.d(TAG, "retrieveSimilarBinders(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String action) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<UserBinder> binderList = new ArrayList<UserBinder>();
                    JsonResponseData data = response.getDatas();
                    List<JsonResponseData> boards = data.datasWithKey("boards");

                    if (boards != null) {
                        String id;
                        for (JsonResponseData board : boards) {
                            id = board.stringValueWithKey("id");
                            UserBinder binder = new UserBinder();
                            binder.setId(id);
                            binder.setObjectId(sdk.getUserId());
                            binderList.add(binder);
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(binderList);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(),
                            response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void queryBinder(@NonNull String binderId, final Interactor.Callback<UserBinder> callback) {
        CoreSdkUtils.queryWithBinderId(binderId, callback);
    }

    @Override
    public void queryMeet(@NonNull String meetId, Interactor.Callback<UserBinder> callback) {
        queryMeet(meetId, "", callback);
    }

    @Override
    public void queryMeet(@NonNull String meetId, String binderId, final Interactor.Callback<UserBinder> callback) {
        // An empty meetId only logs a warning and returns; the callback is never called.
        if (StringUtils.isEmpty(meetId)) {
            Log.w(TAG, "queryMeet(), <meetId> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        req.addDataItem("meet_key", meetId);
        // board_id narrows the lookup only when a non-empty binder id was given.
        if (!StringUtils.isEmpty(binderId)) {
            req.addDataItem("board_id", binderId);//not null
        }


        Log.d(TAG, "queryMeet(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String action) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    UserBinder meet = null;
                    JsonResponseData data = response.getDatas();
                    // A success without data completes with null rather than an error.
                    if (data != null) {
                        String id = data.stringValueWithKey("id");
                        meet = new UserBinder();
                        meet.setId(id);
                        meet.setObjectId(sdk.getUserId());
                    }

                    if (callback != null) {
                        callback.onCompleted(meet);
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
    public void queryMeetAnonymous(@NonNull String meetId, final String binderId, final Interactor.Callback<UserBinder> callback) {
        if (StringUtils.isEmpty(meetId)) {
            Log.w(TAG, "queryMeet(), <meetId> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        req.addDataItem("meet_key", meetId);

        Log.d(TAG, "queryMeet(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String action) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    UserBinder meet = null;
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        String id = data.stringValueWithKey("id");
                        meet = new UserBinder();
                        meet.setId(id);
                        meet.setObjectId(binderId);
                    }

                    if (callback != null) {
                        callback.onCompleted(meet);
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
    public void queryMeetingInfo(String sessionKey, String domain, final Interactor.Callback<MeetingInfo> callback) {
        if (TextUtils.isEmpty(sessionKey)) {
            Log.w(TAG, "queryMeetInfo(), <sessionKey> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("READ_MEET_INFO");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("session_key", sessionKey);
        req.addOptionItem("domain", domain);

        Log.d(TAG, "queryMeetInfo(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String action) {
                Log.d(TAG, "queryMeetInfo, response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        MeetingInfo meeting = new MeetingInfo();
                        int meet_status = data.intValueWithKey("meet_status");
                        String name = data.stringValueWithKey("name");
                        meeting.setMeetStatus(meet_status);
                        meeting.setMeetName(name);

                        if (callback != null) {
                            callback.onCompleted(meeting);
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

    @Override
    public void createBinder(final String name, final Interactor.Callback<UserBinder> callback) {
        createBinder(name, false, false, callback);
    }

    @Override
    public void createTempBinder(final Interactor.Callback<UserBinder> callback) {
        createBinder("", false, true, callback);
    }

    @Override
    public void createBinder(final String name, final boolean restricted, final boolean temp, final Interactor.Callback<UserBinder> callback) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("CREATE_BOARD");
        req.setRequestId(requestId);
        req.addDataItem("name", name == null ? "" : name);
        if (restricted) {
            req.addDataItem("is_restricted", Boolean.TRUE);
        } else {
            req.addDataItem("is_use_member_avatar_as_cover", Boolean.TRUE);
        }
        if (temp) {
            req.addDataItem("is_temp", Boolean.TRUE);
        }
        Log.d(TAG, "createBinder(), request={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String action) {
                handleCreateBinderResponse(response, callback);
            }
        });
    }

    /**
     * to handle the "create_board" response
     *
     * @param response
     * @param cb
     */
    private void handleCreateBinderResponse(JsonResponse response, final Interactor.Callback<UserBinder> cb) {
        // Shared by createBinder and startConversation. On success it takes the new id, reuses the
        // cached instance if the subscription has already added one, and otherwise builds a new
        // binder that is not put into the cache. It then applies the default notification level.
        Log.d(TAG, "handleCreateBinderResponse, " + response);
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            String id = data.stringValueWithKey("id");

            UserBinder binder = binders.get(id);
            if (binder == null) {
                binder = new UserBinder();
                binder.setId(id);
                binder.setObjectId(sdk.getUserId());
            }

            // A final copy is needed because binder is reassigned above and cannot be captured by
            // the anonymous callback.
            final UserBinder result = binder;
            // Both outcomes of the notification step end in onCompleted(result). A failed
            // notification update is only logged, and only a failed creation reaches cb.onError.
            applyDefaultNotificationSettings(binder, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void v) {
                    Log.d(TAG, "applyDefaultNotificationSettings: success");
                    if (null != cb) {
                        cb.onCompleted(result);
                    }
                }

                @Override
                public void onError(int errorCode, String errorDescription) {
                    Log.e(TAG, "applyDefaultNotificationSettings: " +
                        "errorCode={}, message={}", errorCode, errorDescription);
                    if (null != cb) {
                        cb.onCompleted(result);
                    }
                }
            });
        } else {
            if (cb != null) {
                cb.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    @Override
    @Deprecated
    public void startConversation(InviteesVO invitees, Interactor.Callback<UserBinder> callback) {
        startConversation(invitees, false, callback);
    }

    @Override
    public void startConversation(final InviteesVO invitees, final boolean inviteDirectly, final Interactor.Callback<UserBinder> callback) {
        if (null == invitees) {
            throw new IllegalArgumentException("invitees must not be null");
        }

        JsonRequest req = new JsonRequest("CREATE_CONVERSATION");
        req.setRequestId(UUID.randomUUID().toString());

        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            req.addDataItem("emails", emails);
        }

        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("user_ids", userIds);
        }

        List<String> uniqueIds = invitees.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            req.addDataItem("unique_ids", uniqueIds);
        }

        // Each organization becomes one entry of the form {org_id, unique_ids}, in the map's key
        // order. Example: {"o1": ["u1","u2"]} becomes [{org_id: "o1", unique_ids: ["u1","u2"]}].
        Map<String, List<String>> orgIds = invitees.getOrgIds();
        if (null != orgIds && !orgIds.isEmpty()) {
            List<Map<String, Object>> crossOrgUniqueIds = new ArrayList<>();
            Map<String, Object> crossOrgUniqueId;
            for (String orgId : orgIds.keySet()) {
                crossOrgUniqueId = new HashMap<>();
                crossOrgUniqueId.put("org_id", orgId);
                crossOrgUniqueId.put("unique_ids", orgIds.get(orgId));
                crossOrgUniqueIds.add(crossOrgUniqueId);
            }
            if (Build.VERSION.SDK_INT < 19) {
                // below API 19 the list is sent as a JSON string
                req.addDataItem("cross_org_unique_ids", JsonHelper.stringify(crossOrgUniqueIds));
            } else {
                req.addDataItem("cross_org_unique_ids", crossOrgUniqueIds);
            }
        }

        // Both options are always sent, whatever invitees are given.
        req.addOptionItem("invite_directly", inviteDirectly);
        req.addOptionItem("supress_invite_feed", Boolean.TRUE);

        Log.d(TAG, "startConversation(), request={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String action) {
                handleCreateBinderResponse(response, callback);
            }
        });
    }

    @Override
    public void retrieveConversations(final InviteesVO invitees, final Interactor.Callback<List<UserBinder>> callback) {
        if (null == invitees) {
            Log.w(TAG, "retrieveConversations(), <inviteesVO> cannot be null!!");
            return;
        }

        JsonRequest req = new JsonRequest("GET_CONVERSATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());

        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            req.addDataItem("emails", emails);
        }

        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("user_ids", userIds);
        }

        List<String> uniqueIds = invitees.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            req.addDataItem("unique_ids", uniqueIds);
        }

        Map<String, List<String>> orgIds = invitees.getOrgIds();
        if (null != orgIds && !orgIds.isEmpty()) {
            List<Map<String, Object>> crossOrgUniqueIds = new ArrayList<>();
            Map<String, Object> crossOrgUniqueId;
            for (String orgId : orgIds.keySet()) {
                crossOrgUniqueId = new HashMap<>();
                crossOrgUniqueId.put("org_id", orgId);
                crossOrgUniqueId.put("unique_ids", orgIds.get(orgId));
                crossOrgUniqueIds.add(crossOrgUniqueId);
            }
            if (Build.VERSION.SDK_INT < 19) {
                // below API 19 the list is sent as a JSON string
                req.addDataItem("cross_org_unique_ids", JsonHelper.stringify(crossOrgUniqueIds));
            } else {
                req.addDataItem("cross_org_unique_ids", crossOrgUniqueIds);
            }
        }

        Log.d(TAG, "retrieveConversations(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    final List<UserBinder> binderList = new ArrayList<>();
                    JsonResponseData data = response.getDatas();
                    if (null != data) {
                        List<JsonResponseData> boards = data.datasWithKey("boards");
                        if (null != boards) {
                            String id;
                            for (JsonResponseData board : boards) {
                                id = board.stringValueWithKey("id");
                                UserBinder binder = new UserBinder();
                                binder.setId(id);
                                binder.setObjectId(sdk.getUserId());
                                binderList.add(binder);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(binderList);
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
    public void cleanup() {
        unsubscribe();
        unsubscribeOrgPublicBinders();
    }

    @Override
    public void duplicateBinder(UserBinder userBinder, String newName, final Interactor.Callback<UserBinder> callback) {
        if (null == userBinder) {
            Log.w(TAG, "duplicateBinder(), <userBinder> cannot be null!");
            return;
        }

        if (StringUtils.isEmpty(newName)) {
            Log.w(TAG, "duplicateBinder(), <newName> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("DUPLICATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        req.addDataItem("name", newName);
        req.addDataItem("id", userBinder.getBinderId());

        Log.d(TAG, "duplicateBinder(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    UserBinder userBinder = null;
                    JsonResponseData data = response.getDatas();
                    if (null != data) {
                        String id = data.stringValueWithKey("id");
                        userBinder = new UserBinder();
                        userBinder.setId(id);
                        userBinder.setObjectId(sdk.getUserId());
                    }

                    if (null != callback) {
                        callback.onCompleted(userBinder);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Addressed to the binder's binder id. The request is marked silent when the SDK reports
     * notifications off for that binder. access_type, email_off and invite_directly are always
     * sent; team ids, cross-org ids and the message only when non-empty. A null binder or invitees
     * logs and returns without a callback.
     */
    @Override
    public void inviteMembers(UserBinder binder, InviteesVO invitees, final int accessType, String
        message,
                              final boolean emailOff, final boolean inviteDirectly, final Interactor.Callback<Void> callback) {

        if (null == binder || null == invitees) {
            Log.w(TAG, "inviteMembers(), <binder> or <invitees> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_INVITE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getBinderId());
        if (sdk.isSendNotificationOff(binder.getBinderId())) {
            req.setSilent(true);
        }

        req.addDataItem("access_type", accessType);

        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            req.addDataItem("emails", emails);
        }

        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("user_ids", userIds);
        }

        List<String> uniqueIds = invitees.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            req.addDataItem("unique_ids", uniqueIds);
        }

        List<String> teamIds = invitees.getTeamIds();
        if (teamIds != null && !teamIds.isEmpty()) {
            req.addDataItem("team_ids", teamIds);
        }

        Map<String, List<String>> orgIds = invitees.getOrgIds();
        if (null != orgIds && !orgIds.isEmpty()) {
            List<Map<String, Object>> crossOrgUniqueIds = new ArrayList<>();
            Map<String, Object> crossOrgUniqueId;
            for (String orgId : orgIds.keySet()) {
                crossOrgUniqueId = new HashMap<>();
                crossOrgUniqueId.put("org_id", orgId);
                crossOrgUniqueId.put("unique_ids", orgIds.get(orgId));
                crossOrgUniqueIds.add(crossOrgUniqueId);
            }
            if (Build.VERSION.SDK_INT < 19) {
                // below API 19 the list is sent as a JSON string
                req.addDataItem("cross_org_unique_ids", JsonHelper.stringify(crossOrgUniqueIds));
            } else {
                req.addDataItem("cross_org_unique_ids", crossOrgUniqueIds);
            }
        }

        if (!StringUtils.isEmpty(message)) {
            req.addDataItem("message", message);
        }

        req.addOptionItem("email_off", emailOff);
        req.addOptionItem("invite_directly", inviteDirectly);

        Log.d(TAG, "inviteMembers(), request={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                Log.d(TAG, "inviteMembers(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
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
    public void checkIfExistExternalMembers(InviteesVO inviteesVO, final OnRestrictCallback callback) {
        if (null == inviteesVO) {
            Log.w(TAG, "checkIfExistExternalMembers(), <inviteesVO> cannot be null");
            return;
        }

        final List<String> emails = inviteesVO.getEmails();
        final List<String> userIds = inviteesVO.getUserIds();
        final List<String> uniqueIds = inviteesVO.getUniqueIds();

        JsonRequest req = new JsonRequest("CONVERSATION_CHECK_USER_ISRESTRICT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());

        final boolean emailsNotNull = (null != emails && emails.size() > 0);
        if (emailsNotNull) {
            req.addDataItem("emails", emails);
        }

        final boolean userIdsNotNull = (null != userIds && userIds.size() > 0);
        if (userIdsNotNull) {
            req.addDataItem("user_ids", userIds);
        }

        final boolean uniqueIdsNotNull = (null != uniqueIds && uniqueIds.size() > 0);
        if (uniqueIdsNotNull) {
            req.addDataItem("unique_ids", uniqueIds);
        }

        Log.d(TAG, "checkIfExistExternalMembers(), request={}", req);
        if (!emailsNotNull && !userIdsNotNull && !uniqueIdsNotNull) {
            if (callback != null) {
                callback.onCompleted(false, null);
            }
            return;
        }

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.isRequestSuccess()) {
                    if (null != callback) {
                        callback.onCompleted(true, null);
                    }
                } else {
                    // The server's lists are copied into a new InviteesVO, leaving out null or
                    // empty ones. A response without data yields an empty InviteesVO.
                    InviteesVO invitees = new InviteesVO();
                    JsonResponseData data = response.getDatas();
                    if (null != data) {
                        final List<String> emails = data.stringArrayValueWithKey("emails");
                        final List<String> userIds = data.stringArrayValueWithKey("user_ids");
                        final List<String> uniqueIds = data.stringArrayValueWithKey("unique_ids");
                        if (null != emails && emails.size() > 0) {
                            invitees.setEmails(emails);
                        }
                        if (null != userIds && userIds.size() > 0) {
                            invitees.setUserIds(userIds);
                        }
                        if (null != uniqueIds && uniqueIds.size() > 0) {
                            invitees.setUniqueIds(uniqueIds);
                        }
                    }
                    if (null != callback) {
                        callback.onCompleted(false, invitees);
                    }
                }
            }
        });
    }

    @Override
    public void fetchUserBinder(@NonNull String objectId, final Interactor.Callback<UserBinder> callback) {
        if (!StringUtils.isEmpty(objectId)) {
            JsonRequest req = new JsonRequest("GET_BOARD");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(sdk.getUserId());
            req.addDataItem("id", objectId);
            Log.d(TAG, "fetchUserBinder: req={}", req);
            sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

                @Override
                public void onResponse(JsonResponse response, String s) {
                    if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        UserBinder userBinder = null;
                        JsonResponseData data = response.getDatas();
                        List<JsonResponseData> boards = data.datasWithKey("boards");
                        if (null != boards && !boards.isEmpty()) {
                            String id = boards.get(0).stringValueWithKey("id");
                            userBinder = new UserBinder();
                            userBinder.setId(id);
                            userBinder.setObjectId(sdk.getUserId());
                        }

                        if (null != callback) {
                            callback.onCompleted(userBinder);
                        }
                    } else {
                        if (null != callback) {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                }
            });
        }
    }

    @Override
    public void setNotificationLevel(UserBinder binder, final int level,
                                     final Interactor.Callback<Void> callback) {

        if (null == binder) {
            if (null != callback) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "no user board.");
            }
            return;
        }
        JsonRequest req = new JsonRequest("UPDATE_NOTIFICATION_LEVEL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        req.setItemId(binder.getId());
        req.addDataItem("push_notification_level", level);
        Log.d(TAG, "setNotificationLevel: req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String s) {

                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void setOnOrgPublicBinderCallback(final OnOrgPublicBinderCallback callback) {
        this.orgPublicBinderCallback = callback;
    }

    @Override
    public void subscribeOrgPublicBinders(@NonNull final String orgId, final Interactor.Callback<Collection<OrgPublicBinder>> callback) {
        if (sdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        if (StringUtils.isEmpty(orgPublicSubscriptionId)) {
            orgPublicSubscriptionId = java.util.UUID.randomUUID().toString();

            // Registered under the id that becomes the request id, before the long request is
            // sent. onExecute delivers the list and onResponse the later changes.
            sdk.registerSubscribeListener(orgPublicSubscriptionId, new MxBinderSdk.OnSubscribeListener() {
                @Override
                public void onResponse(JsonResponse response, String s) {
                    handleOrgPublicBindersUpdate(orgId, response);
                }

                @Override
                public void onExecute(JsonResponse response, String s) {
                    handleOrgPublicBinderListResponse(orgId, response, callback);
                }
            });
            // org_public_boards
            JsonRequest req = new JsonRequest("RETRIEVE_LIST");
            // The list asked for is the org's org_public_boards property, with subscription
            // enabled.
            req.setRequestId(orgPublicSubscriptionId);
            req.setObjectId(orgId);
            req.addDataItem("property", "org_public_boards");
            req.setSubscribe(true);

            Log.d(TAG, "subscribeOrgPublicBinders(), request={}", req);
            sdk.sendLongRequest(req);
        } else {
            Log.w(TAG, "subscribeOrgPublicBinders(), it is already subscribed, please call unsubscribe() first!");
        }
    }

    @Override
    public void unsubscribeOrgPublicBinders() {
        orgPublicBinders.clear();
        if (!StringUtils.isEmpty(orgPublicSubscriptionId)) {
            sdk.unregisterSubscribeListener(orgPublicSubscriptionId);
            orgPublicSubscriptionId = null;
            orgPublicBinderCallback = null;
        }
    }

    @Override
    public void followOrgPublicBinder(@NonNull String orgId, @NonNull OrgPublicBinder orgPublicBinder, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("FOLLOW_ORG_PUBLIC_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(orgId);
        req.setItemId(orgPublicBinder.getId());
        Log.d(TAG, "followOrgPublicBinder(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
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
    public void unfollowOrgPublicBinder(@NonNull OrgPublicBinder binder, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UNFOLLOW_ORG_PUBLIC_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.setItemId(binder.getId());
        Log.d(TAG, "followOrgPublicBinder(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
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
    public void applyDefaultNotificationSettings(UserBinder binder, Interactor.Callback<Void> cb) {
        int level = MyProfileInteractorImpl.getInstance().getDefaultNotificationSettings();
        Log.d(TAG, "applyDefaultNotificationSettings: default notification settings -> {}", level);
        setNotificationLevel(binder, level, cb);
    }

    /**
     * to handle the org public binder list
     *
     * @param response
     * @param callback
     */
    private void handleOrgPublicBinderListResponse(String orgId, JsonResponse response, final Interactor.Callback<Collection<OrgPublicBinder>> callback) {
        Log.d(TAG, "handleRetrieveOrgPublicBinderListResponse, response={}", response);
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data == null) {
                Log.w(TAG, "handleRetrieveOrgPublicBinderListResponse unexcpet result, data absent");
            } else {
                List<JsonResponseData> boards = data.datasWithKey("org_public_boards");
                if (boards == null) {
                    Log.w(TAG, "handleRetrieveOrgPublicBinderListResponse unexcpet result, boards absent");
                } else {
                    orgPublicBinders.clear();
                    for (JsonResponseData board : boards) {
                        String id = board.stringValueWithKey("id");
                        String innerBoardId = board.stringValueWithKey("board_id");
                        OrgPublicBinder binder = new OrgPublicBinder(orgId, id);
                        binder.setInnerBinderId(innerBoardId);
                        orgPublicBinders.put(id, binder);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(orgPublicBinders.values());
            }
        } else {
            Log.w(TAG, "handleRetrieveOrgPublicBinderListResponse error, response={}", response);
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * to handle the org public binder list update notification
     *
     * @param response
     */
    private void handleOrgPublicBindersUpdate(String orgId, JsonResponse response) {
        // A non-success response, or one without data or boards, returns without notifying.
        if (response.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
            Log.i(TAG, "handleOrgPublicBindersUpdate error, response={}", response);
            return;
        }
        JsonResponseData data = response.getDatas();
        if (data == null) {
            Log.w(TAG, "handleOrgPublicBindersUpdate unexcpet result, data absent");
            return;
        }
        List<JsonResponseData> boards = data.datasWithKey("org_public_boards");
        if (boards == null) {
            Log.w(TAG, "handleOrgPublicBindersUpdate unexcpet result, boards absent");
            return;
        }
        // ADD and UPDATE both only insert ids that are not cached and never replace an existing
        // instance. DELETE removes only cached ids, and other operations are ignored.
        for (JsonResponseData board : boards) {
            String id = board.stringValueWithKey("id");
            OrgPublicBinder binder;
            boolean existed = true;
            if ((binder = orgPublicBinders.get(id)) == null) {
                existed = false;
                binder = new OrgPublicBinder(orgId, id);
            }
            String operation = board.stringValueWithKey("operation");

            if ("ADD".equals(operation)) {
                if (!existed) {
                    orgPublicBinders.put(id, binder);
                }
            } else if ("UPDATE".equals(operation)) {
                if (!existed) {
                    orgPublicBinders.put(id, binder);
                }
            } else if ("DELETE".equals(operation)) {
                if (existed) {
                    orgPublicBinders.remove(id);
                }
            }
        }
        // The listener gets the whole cache after the batch, even when no entry changed it.
        if (orgPublicBinderCallback != null) {
            orgPublicBinderCallback.onUpdated(orgPublicBinders.values());
        }
    }

    @Override
    public void createACDSRBinder(final String name, final String description, final long routingChannel, final boolean isACD, final boolean isSR, final Interactor.Callback<UserBinder> callback) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("ACD_SR_CREATE_REQUEST");
        req.setRequestId(requestId);
        req.addDataItem("name", name == null ? "" : name);
        req.addDataItem("description", description == null ? "" : description);
        req.addDataItem("routing_channel", routingChannel);
        req.addDataItem("is_acd", isACD);
        req.addDataItem("is_sr", isSR);

        Log.d(TAG, "createACDSRBinder(), request={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String action) {
                Log.d(TAG, "createACDSRBinder(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    String id = data.stringValueWithKey("id");

                    UserBinder binder = binders.get(id);
                    if (binder == null) {
                        binder = new UserBinder();
                        binder.setId(id);
                        binder.setObjectId(sdk.getUserId());
                    }

                    if (callback != null) {
                        callback.onCompleted(binder);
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
    public void setEnabledTime(final UserBinder userBinder, final long time, final Interactor.Callback<Void> cb) {
        final JsonRequest req = new JsonRequest("UPDATE_ACTION_ITEM");
        final String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.setObjectId(sdk.getUserId());
        req.addDataItem("item_id", userBinder.getId());
        req.addDataItem("enabled_time", time);
        Log.d(TAG, "setEnabledTime(), request={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String action) {
                Log.d(TAG, "setEnabledTime(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (cb != null) {
                        cb.onCompleted(null);
                    }
                } else {
                    if (cb != null) {
                        cb.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void createTempBoard(final Interactor.Callback<UserBinder> cb) {
        String requestId = UUID.randomUUID().toString();
        final JsonRequest req = new JsonRequest("CREATE_TEMP_BOARD");
        req.setRequestId(requestId);
        Log.d(TAG, "createTempBoard(), request={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String action) {
                Log.d(TAG, "createTempBoard, " + response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    String id = data.stringValueWithKey("id");

                    UserBinder binder = binders.get(id);
                    if (binder == null) {
                        binder = new UserBinder();
                        binder.setId(id);
                        binder.setObjectId(sdk.getUserId());
                    }

                    if (cb != null) {
                        cb.onCompleted(binder);
                    }
                } else {
                    if (cb != null) {
                        cb.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void deleteTempBoard(final Interactor.Callback<Void> cb) {
        String requestId = UUID.randomUUID().toString();
        final JsonRequest req = new JsonRequest("DELETE_TEMP_BOARD");
        req.setRequestId(requestId);
        Log.d(TAG, "deleteTempBoard(), request={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String action) {
                Log.d(TAG, "deleteTempBoard, " + response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (cb != null) {
                        cb.onCompleted(null);
                    }
                } else {
                    if (cb != null) {
                        cb.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void retrieveContentLibraryBinders(final Interactor.Callback<List<BinderObject>> callback) {
        if (sdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        JsonRequest req = new JsonRequest("READ_CONTENT_LIBRARY_BOARDS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());

        Log.d(TAG, "retrieveContentLibraryBinders(), request={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String action) {
                handleContentLibraryResponse(response, callback);
            }
        });
    }

    /**
     * to handle the content library binder list
     *
     * @param response
     * @param callback
     */
    private void handleContentLibraryResponse(JsonResponse response, final Interactor.Callback<List<BinderObject>> callback) {
        // Each entry's inner_board_id becomes the object id of a new BinderObject. A success
        // without "result" completes with an empty list.
        List<BinderObject> results = new ArrayList<>();
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            List<JsonResponseData> library = data.datasWithKey("result");

            if (library != null) {
                for (JsonResponseData binderObj : library) {
                    binderObj.stringValueWithKey("board_id");
                    String objectId = binderObj.stringValueWithKey("inner_board_id");
                    BinderObject binderObject = new BinderObject();
                    binderObject.setObjectId(objectId);
                    results.add(binderObject);
                }
            }
            if (callback != null) {
                callback.onCompleted(results);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }
}
