/*
 * Builds JSON requests to create, delete and sync local boards and sends them through the binder
 * SDK, reporting the outcome to an Interactor callback. Create requests go straight to
 * sendBoardRequest, which pulls the new board id out of the response. Sync first queries the
 * binder through a UserBindersInteractorImpl. Its QueryBinderCallback may add an existing chat's
 * board id and apply default notification settings before its runnable finally sends the request.
 * findUserBinder is shared with that callback to find an existing conversation with a peer.
 */
package com.belrazo.binder.model.util;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.core.ConversationManager;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.UUID;

public class LocalBoardUtils {

    private LocalBoardUtils() {
    }


    /**
     * Looks up an existing conversation with the given user. When the current user and the peer
     * differ in being internal, and the contact manager has a relation for the peer, the relation
     * conversation is tried first. If that step is skipped or finds nothing, the private
     * conversation lookup is used, so null means neither exists.
     */
    static UserBinder findUserBinder(@NonNull UserObject userObject) {
        final UserObject currentUser = MyProfileInteractorImpl.getInstance().getCurrentUser();
        ConversationManager conversationManager = MEPCoreManager.getInstance().getConversationManager();
        UserBinder userBinder = null;
        if (currentUser.isInternalUser() != userObject.isInternalUser()) {
            if (MEPCoreManager.getInstance().getMEPContactManager().findRelation(userObject.getUserId()) != null) {
                userBinder = conversationManager.findMyRelationConversation(userObject.getUserId());
            }
        }
        if (userBinder == null) {
            userBinder = conversationManager.findPrivateConversation(userObject.getUserId());
        }
        return userBinder;
    }


    /**
     * Create LocalBoard with peer user
     *
     * @param peerUser the peer user
     */
    public static void createLocalBoard(@NonNull UserObject peerUser, Interactor.Callback<String> callback) {
        // A UserRelation peer marks a relation board and any other peer type marks a direct
        // conversation, so exactly one of the two flags is true here.
        boolean isRelation = peerUser instanceof UserRelation;
        boolean isDirect = !isRelation;
        createLocalBoard(peerUser, isRelation, isDirect, callback);
    }

    /**
     * When both flags are passed as true, is_relation wins over is_conversation; when both are
     * false, neither flag is sent. A null peer is logged and the method returns without invoking
     * the callback.
     */
    public static void createLocalBoard(@NonNull UserObject peerUser, boolean isRelation, boolean isDirect, Interactor.Callback<String> callback) {
        if (peerUser == null) {
            Log.w("LocalBoardUtils", "createLocalBoard: no peer user!");
            return;
        }

        Log.d("LocalBoardUtils", "createLocalBoard: isRelationConversation={}, isDirectConversation={}", isRelation, isDirect);

        JsonRequest request = new JsonRequest("CREATE_LOCAL_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("peer_user_id", peerUser.getUserId());

        //set conversation flag
        if (isRelation) {
            request.addDataItem("is_relation", Boolean.TRUE);
        }
        else if (isDirect) {
            request.addDataItem("is_conversation", Boolean.TRUE);
        }

        // set isExternal from the peer user, never invite directly
        request.addDataItem("is_external", peerUser.isExternalUser());
        request.addDataItem("invite_directly", Boolean.FALSE);
        //disable all emails for new board
        request.addDataItem("email_off", Boolean.TRUE);
        // Unlike the data items above, this flag is sent as a request option, and its key is
        // spelled exactly as the request expects.
        request.addOptionItem("supress_invite_feed", Boolean.TRUE);

        Log.d("LocalBoardUtils", "createLocalBoard(), request={}", request);
        sendBoardRequest(request, callback);
    }

    /**
     * Uses the same request type as createLocalBoard, but flags it is_acd and gives it a name and
     * a routing channel instead of a peer user. The board id comes back to the callback through
     * sendBoardRequest.
     */
    public static void createACDBoard(Interactor.Callback<String> callback, String pageName, long routingChannelID) {
        JsonRequest request = new JsonRequest("CREATE_LOCAL_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("is_acd", Boolean.TRUE);
        request.addDataItem("name", pageName);
        request.addDataItem("routing_channel", routingChannelID);
        Log.d("LocalBoardUtils", "createACDBoard(), request={}", request);
        sendBoardRequest(request, callback);
    }

    /**
     * The callback is optional; it gets null on success, or the response's error code and
     * description otherwise. A null or empty id throws IllegalArgumentException before any request
     * is built.
     */
    public static void deleteLocalBoard(@NonNull final String binderId, Interactor.Callback<Void> callback) {

        if (!TextUtils.isEmpty(binderId)) {
            JsonRequest request = new JsonRequest("DELETE_LOCAL_BOARD");
            request.setRequestId(UUID.randomUUID().toString());
            request.addDataItem("board_id", binderId);
            Log.d("LocalBoardUtils", "deleteLocalBoard(), request={}", request);
            SdkFactory.getBinderSdk().sendRequest(request, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String originalRequestId) {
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
        } else {
            throw new IllegalArgumentException("No board id!");
        }
    }

    /**
     * sync local board with given binder id
     */
    public static void syncLocalBoard(@NonNull String binderId, Interactor.Callback<String> callback) {
        if (!TextUtils.isEmpty(binderId)) {
            JsonRequest request = new JsonRequest("SYNC_LOCAL_BOARD");
            request.setRequestId(UUID.randomUUID().toString());
            // The binder id travels as the request's object id. QueryBinderCallback may later add
            // a board_id data item to this same request object, so the request has to be built
            // before the query starts.
            request.setObjectId(binderId);

            // The query runs first, and only the runnable at the end of its callback sends the
            // sync request. That runnable also runs when the query fails, so a failed query still
            // leads to a sync attempt.
            final UserBindersInteractorImpl interactor = new UserBindersInteractorImpl();
            Interactor.Callback<UserBinder> callback2 = new QueryBinderCallback(request, interactor, () -> {
                //send sync board request
                Log.d("LocalBoardUtils", "syncLocalBoard(), request={}", request);
                sendBoardRequest(request, callback);
            });
            interactor.queryBinder(binderId, callback2);
        } else {
            throw new IllegalArgumentException("No board id!");
        }
    }

    /**
     * Shared sender for create and sync requests. On success the board id is read from the
     * board_id key of the response data, and stays null when the response has no data. On failure
     * the error code and description are passed through. A null callback is allowed; the result is
     * then dropped.
     */
    private static void sendBoardRequest(JsonRequest request, Interactor.Callback<String> callback) {
        SdkFactory.getBinderSdk().sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String originalRequestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    String binderId = null;
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        binderId = datas.stringValueWithKey("board_id");
                    }
                    if (callback != null) {
                        callback.onCompleted(binderId);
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
