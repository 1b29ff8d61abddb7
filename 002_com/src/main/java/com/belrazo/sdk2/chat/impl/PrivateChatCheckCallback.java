/*
 * Continues startCall after checkPrivateChatExisting. Unless the caller cancelled, it starts the
 * meet with the saved config and wires up PrivateChatMeetStartCallback and
 * PrivateChatAudioAutoJoinCallback, which read this object's client, callback and user. A failed
 * check goes straight to the caller.
 */
package com.belrazo.sdk2.chat.impl;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.internal.MxSessionProvider;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.belrazo.util.Log;

class PrivateChatCheckCallback implements Interactor.Callback<UserBinder> {
    final ChatClientImpl chatClient;
    final ApiCallback callback;
    final MxSessionProvider.MxSessionConfig config;
    final User user;

    PrivateChatCheckCallback(ChatClientImpl chatClient, ApiCallback callback, MxSessionProvider.MxSessionConfig config, User user) {
        this.chatClient = chatClient;
        this.callback = callback;
        this.config = config;
        this.user = user;
    }

    @Override
    public void onCompleted(UserBinder userBinder) {
        // No meet has been started yet in this flow, so the mark is only cleared rather than going
        // through tryCancelCall. A cancelled check reports nothing to the caller.
        if (chatClient.isCanceled(callback)) {
            Log.w(ChatClientImpl.TAG, "checkPrivateChatExisting: canceled");
            chatClient.removeCanceledCallback(callback);
            return;
        } else {
            Log.i(ChatClientImpl.TAG, "checkPrivateChatExisting: completed");
            LiveMeetManager.getInst().startMeet(config, null, false,
                    new PrivateChatMeetStartCallback(this),
                    new PrivateChatAudioAutoJoinCallback(this));
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        if (callback != null) {
            callback.onError(errorCode, errorMsg);
        }
    }
}
