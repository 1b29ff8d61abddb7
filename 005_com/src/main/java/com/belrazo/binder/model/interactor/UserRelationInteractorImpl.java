/*
 * Keeps an in-memory cache of the current user's relations, keyed by relation id, and exchanges
 * JsonRequests with the server through the MxBinderSdk given to init. subscribe sends a long
 * RETRIEVE_LIST request. Its first reply fills the cache via cacheRelations, and later pushes go
 * through handleRelationsUpdated, which edits the cache and reports added, updated and deleted
 * relations to the callback from init. The other methods each build one request with a random
 * request id and turn the reply into onCompleted or onError on the caller's callback. init must
 * come first, and cleanup unsubscribes and empties the cache.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class UserRelationInteractorImpl implements UserRelationInteractor {
    private static final String TAG = "UserRelationInteractorImpl";

    /**
     * Set only by init and null until then; subscribe and retrieve check it with an
     * IllegalStateException, while the other request methods dereference it directly.
     */
    private MxBinderSdk binderSdk;
    /**
     * a cache for all relations
     */
    private final Map<String, UserRelation> relations;

    /**
     * cached subscribe request id
     */
    private String subscribeRequestId = null;

    /**
     * the callback to notify the relation changes
     */
    private UserRelationInteractor.OnUserRelationCallback onCallback;

    /**
     * Constructor.
     */
    public UserRelationInteractorImpl() {
        // A plain HashMap: filled by cacheRelations and ADD pushes, shrunk by DELETE pushes,
        // emptied by cleanup.
        relations = new HashMap<>();
    }

    /**
     * Shared by createSocialChannel and reInviteSocialChannel. type and email are always sent, and
     * the other strings only when non-empty. isResend is a Boolean so that null omits
     * resend_invitation_code: createSocialChannel passes null, reInviteSocialChannel passes TRUE.
     * On success the callback gets board_id, or null when the reply carries no data.
     */
    private void sendCreateSocialConnection(@NonNull String email, String phoneNumber,
            int connectionType, String firstName, String lastName, String userID,
            Boolean isResend, final Interactor.Callback<String> callback) {
        JsonRequest boardRequest = new JsonRequest("CREATE_SOCIAL_CONNECTION");
        boardRequest.setRequestId(UUID.randomUUID().toString());
        boardRequest.setObjectId(binderSdk.getUserId());
        boardRequest.addDataItem("type", connectionType);
        boardRequest.addDataItem("email", email);
        if (!TextUtils.isEmpty(phoneNumber)) {
            boardRequest.addDataItem("phone_num", phoneNumber);
        }
        if (!TextUtils.isEmpty(firstName)) {
            boardRequest.addDataItem("first_name", firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            boardRequest.addDataItem("last_name", lastName);
        }
        if (!TextUtils.isEmpty(userID)) {
            boardRequest.addDataItem("user_id", userID);
        }
        if (isResend != null) {
            boardRequest.addDataItem("resend_invitation_code", isResend);
        }
        Log.d(TAG, "createSocialChannel, req={}", boardRequest);
        binderSdk.sendRequest(boardRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String data) {
                Log.d(TAG, "createSocialChannel(), response={}", response);
                if (response.isRequestSuccess()) {
                    JsonResponseData boardData = response.getDatas();
                    String boardId = null;
                    if (boardData != null) {
                        boardId = boardData.stringValueWithKey("board_id");
                    }
                    if (callback != null) {
                        callback.onCompleted(boardId);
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
     * handle the updated relations
     *
     * @param response the response of relations
     */
    private void handleRelationsUpdated(JsonResponse response) {
        // A failed push is dropped without logging and without any callback.
        if (!response.isRequestSuccess()) {
            return;
        }
        JsonResponseData data = response.getDatas();
        if (data == null) {
            Log.w(TAG, "handleRelationsUpdated: no response content!");
            return;
        }
        List<JsonResponseData> datas = data.datasWithKey("relations");
        if (datas == null) {
            Log.w(TAG, "handleRelationsUpdated: no relations data!");
            return;
        }
        // The lists are created lazily, so a kind with no entries stays null and its callback is
        // skipped below.
        List<UserRelation> addedUserRelations = null;
        List<UserRelation> updatedUserRelations = null;
        List<UserRelation> deletedUserRelations = null;
        // Each item carries an operation and an id. The literal-first equals checks mean a null or
        // unknown operation falls through every branch and the item is ignored.
        for (JsonResponseData item : datas) {
            String operation = item.stringValueWithKey("operation");
            String relationId = item.stringValueWithKey("id");
            // ADD reuses a cached relation for the id when one exists, so a repeated ADD for id r1
            // reports the same object again rather than adding a second entry.
            if ("ADD".equals(operation)) {
                UserRelation relation = relations.get(relationId);
                if (relation == null) {
                    relation = new UserRelation(binderSdk.getUserId(), relationId);
                    relations.put(relationId, relation);
                }
                if (addedUserRelations == null) {
                    addedUserRelations = new ArrayList<>();
                }
                addedUserRelations.add(relation);
            } else if ("UPDATE".equals(operation)) {
                // UPDATE reports only relations already cached; an unknown id is ignored, and the
                // cached object itself is not changed here.
                UserRelation relation = relations.get(relationId);
                if (relation != null) {
                    if (updatedUserRelations == null) {
                        updatedUserRelations = new ArrayList<>();
                    }
                    updatedUserRelations.add(relation);
                }
            } else if ("DELETE".equals(operation)) {
                // remove both evicts and returns the entry, so a DELETE for an id not in the cache
                // yields null and is not reported.
                UserRelation relation = relations.remove(relationId);
                if (relation != null) {
                    if (deletedUserRelations == null) {
                        deletedUserRelations = new ArrayList<>();
                    }
                    deletedUserRelations.add(relation);
                }
            }
        }
        // Callbacks fire only after the whole batch is applied to the cache, in the order created,
        // updated, deleted. For example, a push with ADD r1 and DELETE r2 (r2 cached) calls
        // onRelationsCreated([r1]) and then onRelationsDeleted([r2]). Without a callback from
        // init, the cache is still updated.
        if (onCallback != null) {
            if (addedUserRelations != null && !addedUserRelations.isEmpty()) {
                onCallback.onRelationsCreated(addedUserRelations);
            }
            if (updatedUserRelations != null && !updatedUserRelations.isEmpty()) {
                onCallback.onRelationsUpdated(updatedUserRelations);
            }
            if (deletedUserRelations != null && !deletedUserRelations.isEmpty()) {
                onCallback.onRelationsDeleted(deletedUserRelations);
            }
        }
    }

    /**
     * handle the response of (un)subscribing relation
     *
     * @param response the response of relations
     * @param callback the callback to be notified when success or fail
     */
    private void handleRelationsResponse(
            JsonResponse response, Interactor.Callback<Collection<UserRelation>> callback) {
        // Success is judged by getCodeType here, not isRequestSuccess as elsewhere. On success the
        // callback receives the whole cache view from cacheRelations, not only the relations named
        // in this reply.
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            Log.d(TAG, "handleRelationsResponse: {}", response);
            Collection<UserRelation> userRelations = cacheRelations(response.getDatas());
            if (callback != null) {
                callback.onCompleted(userRelations);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * create the user relations based on the response content, and cache them in memory
     */
    private Collection<UserRelation> cacheRelations(JsonResponseData data) {
        // Only adds: cached ids missing from the reply stay cached, and an existing entry for an
        // id is kept rather than replaced.
        if (data != null) {
            List<JsonResponseData> datas = data.datasWithKey("relations");
            if (datas != null) {
                for (JsonResponseData item : datas) {
                    String id = item.stringValueWithKey("id");
                    UserRelation relation = relations.get(id);
                    if (relation == null) {
                        relation = new UserRelation(binderSdk.getUserId(), id);
                        relations.put(id, relation);
                    }
                }
            }
        }
        // values() is a live view backed by the HashMap, so later pushes and cleanup change what a
        // collection already handed to a callback shows.
        return relations.values();
    }

    @Override
    public void init(MxBinderSdk binderSdk, UserRelationInteractor.OnUserRelationCallback callback) {
        // Only stores both references; calling init again replaces them without unsubscribing an
        // existing subscription.
        this.binderSdk = binderSdk;
        this.onCallback = callback;
    }

    @Override
    public void subscribe(final Interactor.Callback<Collection<UserRelation>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }
        // Unregisters any earlier listener first, so only the newest subscribe request id stays
        // registered, and a second subscribe replaces the first.
        unsubscribe();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        subscribeRequestId = UUID.randomUUID().toString();
        // The listener is registered under the same id set on the request below, and before
        // sendLongRequest. onExecute handles the initial list, and onResponse handles later
        // changes.
        binderSdk.registerSubscribeListener(subscribeRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // relation changed
                handleRelationsUpdated(response);
            }

            @Override
            public void onExecute(JsonResponse response, String requestId) {
                // subscribe response
                handleRelationsResponse(response, callback);
            }
        });
        request.setRequestId(subscribeRequestId);
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("property", "relations");
        request.setSubscribe(true);
        binderSdk.sendLongRequest(request);
    }

    @Override
    public void retrieve(final Interactor.Callback<Collection<UserRelation>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }
        // Same RETRIEVE_LIST request as subscribe, but without the subscribe flag or a registered
        // subscribe listener, so it fills the cache once and never reaches handleRelationsUpdated.
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("property", "relations");
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String data) {
                handleRelationsResponse(response, callback);
            }
        });
    }

    @Override
    public void createRelation(@Nullable String firstName, @Nullable String lastName,
            @Nullable String email, @Nullable String uniqueId, @Nullable String phoneNumber,
            @Nullable String welcomeMessage, @Nullable final Interactor.Callback<UserRelation> callback) {
        // Delegates with an empty displayId, which the overload below leaves out of the request
        // because TextUtils.isEmpty treats it as empty.
        createRelation(firstName, lastName, "", email, uniqueId, phoneNumber, welcomeMessage,
                callback);
    }

    @Override
    public void createRelation(@Nullable String firstName, @Nullable String lastName,
            @Nullable String displayId, @Nullable String email, @Nullable String uniqueId,
            @Nullable String phoneNumber, @Nullable String welcomeMessage,
            @Nullable final Interactor.Callback<UserRelation> callback) {
        // Either contact is enough; when both are null or empty it throws before any request is
        // built.
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException(
                    "Email and phone number cannot be empty at the same time!");
        }
        Log.i(TAG, "createRelation(), email={}, phoneNumber={}", email, phoneNumber);

        JsonRequest request = new JsonRequest("CREATE_RELATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        if (!TextUtils.isEmpty(firstName)) {
            request.addDataItem("first_name", firstName);
        }
        // last_name is added even when null or empty, unlike the other optional fields.
        request.addDataItem("last_name", lastName);
        if (!TextUtils.isEmpty(displayId)) {
            request.addDataItem("display_id", displayId);
        }
        if (!TextUtils.isEmpty(email)) {
            request.addDataItem("email", email);
        }
        if (!TextUtils.isEmpty(uniqueId)) {
            request.addDataItem("unique_id", uniqueId);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            request.addDataItem("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(welcomeMessage)) {
            request.addDataItem("welcome_message", welcomeMessage);
        }
        // no_relation_board and the supress_invite_feed option are always sent as TRUE, whatever
        // the arguments.
        request.addDataItem("no_relation_board", Boolean.TRUE);
        request.addOptionItem("supress_invite_feed", Boolean.TRUE);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String data) {
                Log.i(TAG, "createRelation(), response={}", response);
                if (response.isRequestSuccess()) {
                    JsonResponseData responseData = response.getDatas();
                    UserRelation relation = null;
                    if (responseData != null) {
                        String relationId = responseData
                                .stringValueWithKey("relation_id");
                        // The new relation goes to the caller but not into the cache; it is cached
                        // only if a later ADD push or list reply carries its id. A reply without
                        // data gives onCompleted(null).
                        relation = new UserRelation(binderSdk.getUserId(), relationId);
                    }
                    if (callback != null) {
                        callback.onCompleted(relation);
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
    public void createBelrazoChannel(@NonNull UserRelation relation,
            boolean isResendInvitation, Interactor.Callback<String> callback) {
        // Delegates with a null welcome message, so welcome_message is left out.
        createBelrazoChannel(relation, null, isResendInvitation, callback);
    }

    @Override
    public void createBelrazoChannel(@NonNull UserRelation relation, @Nullable String welcomeMessage,
            boolean isResendInvitation, @Nullable final Interactor.Callback<String> callback) {
        // The reply goes to CreateChannelResponseListener, which hands board_id to the callback
        // and, unless this is a resend, queries the binder to apply default notification settings.
        JsonRequest boardRequest = new JsonRequest("CONFIRM_RELATION");
        boardRequest.setRequestId(UUID.randomUUID().toString());
        boardRequest.setObjectId(binderSdk.getUserId());
        boardRequest.addDataItem("relation_id", relation.getId());
        boardRequest.addOptionItem("supress_invite_feed", Boolean.TRUE);
        if (!TextUtils.isEmpty(welcomeMessage)) {
            boardRequest.addDataItem("welcome_message", welcomeMessage);
        }
        // A resend here only asks for resend_email; resendInvitationForBelrazoChannel can choose
        // SMS as well.
        if (isResendInvitation) {
            boardRequest.addDataItem("resend_email", Boolean.TRUE);
        }
        Log.d(TAG, "createBelrazoChannel, req={}", boardRequest);
        // A new binders interactor per call, held by the listener and later reached by
        // BinderQueryCallback.
        UserBindersInteractor userBindersInteractor = new UserBindersInteractorImpl();
        binderSdk.sendRequest(boardRequest,
                new CreateChannelResponseListener(this, isResendInvitation, userBindersInteractor, callback));
    }

    @Override
    public void resendInvitationForBelrazoChannel(
            @NonNull UserRelation relation,
            boolean resendEmail,
            boolean resendSMS,
            final Interactor.Callback<String> callback
    ) {
        // The @NonNull annotation is not enforced at runtime, so a null relation reaches this
        // check and throws IllegalArgumentException. Unlike createBelrazoChannel, the reply only
        // forwards board_id and starts no binder query.
        if (relation != null) {
            JsonRequest boardRequest = new JsonRequest("CONFIRM_RELATION");
            boardRequest.setRequestId(UUID.randomUUID().toString());
            boardRequest.setObjectId(binderSdk.getUserId());
            boardRequest.addDataItem("relation_id", relation.getId());
            boardRequest.addOptionItem("supress_invite_feed", Boolean.TRUE);
            if (resendEmail) {
                boardRequest.addDataItem("resend_email", Boolean.TRUE);
            }
            if (resendSMS) {
                boardRequest.addDataItem("resend_sms", Boolean.TRUE);
            }
            Log.d(TAG, "resendInvitationForBelrazoChannel, req={}", boardRequest);
            binderSdk.sendRequest(boardRequest, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String data) {
                    Log.d(TAG, "resendInvitationForBelrazoChannel: response={}", response);
                    if (response.isRequestSuccess()) {
                        JsonResponseData boardData = response.getDatas();
                        String boardId = null;
                        if (boardData != null) {
                            boardId = boardData.stringValueWithKey("board_id");
                        }
                        if (callback != null) {
                            callback.onCompleted(boardId);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            throw new IllegalArgumentException("relation cannot be empty!");
        }
    }

    @Override
    public void createSocialChannel(@NonNull String email, String firstName,
            String lastName, String phoneNumber, String userID, int connectionType,
            Interactor.Callback<String> callback) {
        // Passes a null isResend, so resend_invitation_code is omitted from the request.
        sendCreateSocialConnection(email, phoneNumber, connectionType,
                firstName, lastName, userID, null, callback);
    }

    @Override
    public void reInviteSocialChannel(@NonNull String userID, String email,
            String phoneNumber, int connectionType, final Interactor.Callback<Void> callback) {
        // Adapts the caller's Void callback to the String one sendCreateSocialConnection expects.
        // The board id is dropped and onCompleted(null) is sent, and a null callback stays null so
        // no notification happens.
        Interactor.Callback<String> newCallback;
        if (callback != null) {
            newCallback = new Interactor.Callback<String>() {
                @Override
                public void onCompleted(String token) {
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    callback.onError(errorCode, errorMsg);
                }
            };
        } else {
            newCallback = null;
        }
        // Names are passed as null so they are omitted; resend_invitation_code is sent as TRUE.
        sendCreateSocialConnection(email, phoneNumber, connectionType,
                null, null, userID, Boolean.TRUE, newCallback);
    }

    @Override
    public void createRelation(@NonNull String qrToken,
            final Interactor.Callback<Map.Entry<UserRelation, String>> callback) {
        JsonRequest relationRequest = new JsonRequest("CREATE_RELATION_VIA_QR_TOKEN");
        relationRequest.setRequestId(UUID.randomUUID().toString());
        relationRequest.setObjectId(binderSdk.getUserId());
        relationRequest.addDataItem("no_relation_board", Boolean.TRUE);
        relationRequest.addDataItem("qr_token", qrToken);
        Log.d(TAG, "createRelation, req={}", relationRequest);
        binderSdk.sendRequest(relationRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String data) {
                // With no callback the reply is ignored entirely, including the failure logging
                // below.
                if (callback == null) {
                    return;
                }
                // Three outcomes end in onError: a failed reply (server code and description), no
                // data at all (-1), or an empty relation_id (-1).
                if (!response.isRequestSuccess()) {
                    Log.d(TAG, "createRelation failed, error response[{}] received", response);
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                    return;
                }
                JsonResponseData responseData = response.getDatas();
                if (responseData == null) {
                    Log.d(TAG, "createRelation failed, no data field in response[{}]", response);
                    callback.onError(-1, "no relation nor board found");
                    return;
                }
                String relationId = responseData.stringValueWithKey("relation_id");
                String binderId = responseData.stringValueWithKey("board_id");
                if (TextUtils.isEmpty(relationId)) {
                    Log.d(TAG, "createRelation failed, no relation in response[{}]", response);
                    callback.onError(-1, "no relation found");
                    return;
                }
                UserRelation relation = new UserRelation(binderSdk.getUserId(), relationId);
                // Only relation_id was checked, so the board id in the entry may be null or empty.
                // As with the other createRelation, the relation is not cached here.
                Map.Entry<UserRelation, String> e = new AbstractMap.SimpleEntry<>(relation, binderId);
                callback.onCompleted(e);
            }
        });
    }

    @Override
    public void requestEmailVerification(@NonNull String userId, final Interactor.Callback<Void> callback) {
        // The given user id travels as client_user_id while the request is addressed to the
        // current user's id; success yields onCompleted(null).
        JsonRequest request = new JsonRequest("RESEND_VERIFY_EMAIL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("client_user_id", userId);
        Log.d(TAG, "requestEmailVerification(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String data) {
                if (response.isRequestSuccess()) {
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
    public void cleanup() {
        // unsubscribe runs before the clear. Because cacheRelations returns a live view,
        // collections already handed to callbacks become empty too.
        unsubscribe();
        relations.clear();
    }

    @Override
    public void unsubscribe() {
        Log.d(TAG, "unsubscribe: ");
        // With nothing subscribed this does nothing, and clearing the id makes repeat calls
        // no-ops. Only the local listener is unregistered; no request is sent.
        if (!TextUtils.isEmpty(subscribeRequestId)) {
            binderSdk.unregisterSubscribeListener(subscribeRequestId);
            subscribeRequestId = null;
        }
    }

    @Override
    public void inviteInternalUser(@Nullable String firstName, @Nullable String lastName,
            @Nullable String email, @Nullable String phoneNumber, String displayId,
            final Interactor.Callback<Void> callback) {
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException(
                    "Email and phone number cannot be empty at the same time!");
        }
        Log.i(TAG, "inviteInternal(), email={}, phoneNumber={}", email, phoneNumber);

        JsonRequest request = new JsonRequest("INVITE_INTERNAL_USER");
        request.setRequestId(UUID.randomUUID().toString());
        // Addressed to the id from MyProfileInteractorImpl.getInstance().getOrgId() instead of the
        // current user's id used by the other requests.
        request.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());

        if (!TextUtils.isEmpty(firstName)) {
            request.addDataItem("first_name", firstName);
        }
        // As in createRelation, last_name is sent even when null or empty.
        request.addDataItem("last_name", lastName);
        if (!TextUtils.isEmpty(email)) {
            request.addDataItem("email", email);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            request.addDataItem("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(displayId)) {
            request.addDataItem("display_id", displayId);
        }
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String data) {
                Log.i(TAG, "inviteInternal(), response={}", response);

                if (response.isRequestSuccess()) {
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
    public void reactivateSocialConnection(String boardId, int type, final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("REACTIVATE_SOCIAL_CONNECTION");
        request.setObjectId(binderSdk.getUserId());
        request.setRequestId(UUID.randomUUID().toString());
        // board_id and type are always sent, with no check on boardId.
        request.addDataItem("board_id", boardId);
        request.addDataItem("type", type);
        Log.i(TAG, "reactivateSocialConnection: req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.i(TAG, "reactivateSocialConnection: response={}", response);
                // Like handleRelationsResponse, success is judged by getCodeType, and onCompleted
                // receives null.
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
}
