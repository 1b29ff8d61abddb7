/*
 * Forwards the outcome of starting a new conversation to the callback held by the
 * RetrieveConversationsCallback that created it, logging errors first. If that callback is null,
 * both outcomes are dropped.
 */
package com.belrazo.sdk2.meet.impl;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.util.Log;

class StartConversationCallback implements Interactor.Callback<UserBinder> {
    final RetrieveConversationsCallback outer;

    StartConversationCallback(RetrieveConversationsCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onCompleted(UserBinder binder) {
        if (null != outer.callback) {
            outer.callback.onCompleted(binder);
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(CallSessionImpl.TAG, "onError: errorCode={}, message={}", errorCode, message);
        if (null != outer.callback) {
            outer.callback.onError(errorCode, message);
        }
    }
}
