/*
 * Handles the result of looking up an existing conversation for a set of invitees. A non-empty
 * result completes with its first binder. A null or empty result either starts a new conversation
 * with the same invitees, when the auto-start flag was set, or completes with null. Errors are
 * logged and forwarded.
 */
package com.belrazo.sdk2.meet.impl;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.util.Log;

import java.util.List;

final class RetrieveConversationsCallback implements Interactor.Callback<List<UserBinder>> {
    final UserBindersInteractor interactor;
    final InviteesVO invitees;
    final Interactor.Callback callback;
    /**
     * Holds the autoStart argument from the constructor.
     */
    final boolean checkExisting;

    RetrieveConversationsCallback(Interactor.Callback cb, boolean autoStart,
                                  UserBindersInteractor interactor,
                                  InviteesVO invitees) {
        callback = cb;
        checkExisting = autoStart;
        this.interactor = interactor;
        this.invitees = invitees;
    }

    @Override
    public void onCompleted(List<UserBinder> binders) {
        if (binders == null || binders.isEmpty()) {
            if (checkExisting) {
                // StartConversationCallback forwards the new binder or the error to this object's
                // callback.
                interactor.startConversation(invitees, false, new StartConversationCallback(this));
            } else {
                if (null != callback) {
                    callback.onCompleted(null);
                }
            }
        } else {
            // With several matches, only the first is returned.
            UserBinder entity = binders.get(0);
            if (null != callback) {
                callback.onCompleted(entity);
            }
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(CallSessionImpl.TAG, "onError: errorCode={}, message={}", errorCode, message);
        if (null != callback) {
            callback.onError(errorCode, message);
        }
    }
}
