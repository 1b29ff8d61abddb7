/*
 * Handles the server reply to the CONFIRM_RELATION request sent by createBelrazoChannel. On
 * success it reads board_id from the reply data and passes it to the caller's callback, which may
 * receive null when the reply has no data. For a first channel creation with a non-empty id, it
 * also first starts a binder query whose BinderQueryCallback may then apply default notification
 * settings. On failure the server's error code and description are forwarded instead.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

/**
 * the listener to listen the server response for creating Belrazo channel
 */
class CreateChannelResponseListener implements MxBinderSdk.OnResponseListener {

    final boolean isResendInvitation;
    /**
     * Shared with BinderQueryCallback, which reaches it through this listener rather than holding
     * its own reference.
     */
    final UserBindersInteractor userBindersInteractor;
    /**
     * Raw-typed: onCompleted receives the board id String, and a null callback means the outcome
     * is only logged.
     */
    final Interactor.Callback callback;
    final UserRelationInteractorImpl relationInteractor;

    CreateChannelResponseListener(UserRelationInteractorImpl relationInteractor, boolean isResendInvitation, UserBindersInteractor userBindersInteractor, Interactor.Callback callback) {
        this.relationInteractor = relationInteractor;
        this.isResendInvitation = isResendInvitation;
        this.userBindersInteractor = userBindersInteractor;
        this.callback = callback;
    }

    @Override
    public void onResponse(JsonResponse response, String requestId) {
        Log.i("UserRelationInteractorImpl", "createBelrazoChannel(), response={}", response);
        if (response.isRequestSuccess()) {
            JsonResponseData boardData = response.getDatas();
            String boardId = null;
            if (boardData != null) {
                boardId = boardData.stringValueWithKey(
                        "board_id");
            }
            Log.d("UserRelationInteractorImpl", "createBelrazoChannel: boardId={}, isResendInvitation={}", boardId, isResendInvitation);
            // The query is started before the caller's callback runs. A resend, or a reply without
            // a board id, skips it, so no default notification settings are applied in those
            // cases.
            if (!TextUtils.isEmpty(boardId) && !isResendInvitation) {
                userBindersInteractor.queryBinder(boardId, new BinderQueryCallback(this));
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
}
