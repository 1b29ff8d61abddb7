/*
 * Handles the start of startCall's meet. A successful start only checks for cancellation, since
 * the audio auto-join callback carries the flow on. A failed start reports the error to the
 * caller.
 */
package com.belrazo.sdk2.chat.impl;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

class PrivateChatMeetStartCallback implements LiveMeetManager.OnMeetStartCallback {
    final PrivateChatCheckCallback checkCallback;

    PrivateChatMeetStartCallback(PrivateChatCheckCallback checkCallback) {
        this.checkCallback = checkCallback;
    }

    @Override
    public void onMeetStarted(String meetId) {
        Log.i(ChatClientImpl.TAG, "onMeetStarted: meetId={}", meetId);
        checkCallback.chatClient.tryCancelCall(checkCallback.callback, null);
    }

    @Override
    public void onMeetStartFailed(int errorCode, String errorMsg) {
        Log.e(ChatClientImpl.TAG, "onMeetStartFailed: errorCode={}, errMsg={}", errorCode, errorMsg);
        if (checkCallback.callback != null) {
            checkCallback.callback.onError(errorCode, errorMsg);
        }
    }
}
