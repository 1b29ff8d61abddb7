/*
 * Handles audio auto-join for the meet that startCall starts. Once audio is in, it checks for
 * cancellation and passes the live meet id and the peer user to queryMeetForCall. On failure it
 * reports the error and ends the meet.
 */
package com.belrazo.sdk2.chat.impl;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.util.Log;

class PrivateChatAudioAutoJoinCallback implements LiveMeetManager.OnAudioAutoJoinCallback {
    final PrivateChatCheckCallback checkCallback;

    PrivateChatAudioAutoJoinCallback(PrivateChatCheckCallback checkCallback) {
        this.checkCallback = checkCallback;
    }

    @Override
    public void onAudioAutoJoined() {
        Log.i(ChatClientImpl.TAG, "onAudioAutoJoined");
        if (checkCallback.chatClient.tryCancelCall(
                checkCallback.callback, null)) {
            return;
        }
        // The meet id is read from LiveMeetManager at this moment because this callback receives
        // none. The cast to UserImpl holds because startCall only reaches this path for a
        // UserImpl.
        checkCallback.chatClient.queryMeetForCall(LiveMeetManager.getInst().getMeetId(),
                ((UserImpl) checkCallback.user).getUserObject(), checkCallback.callback);
    }

    @Override
    public void onAudioAutoJoinFailed(SessionError sessionError) {
        Log.e(ChatClientImpl.TAG, "onAudioAutoJoinFailed: errorCode={}, errorMessage={}", sessionError.getErrorCode(), sessionError.getErrorMessage());
        if (checkCallback.callback != null) {
            checkCallback.callback.onError(sessionError.getErrorCode(), sessionError.getErrorMessage());
        }
        LiveMeetManager.getInst().leaveOrEndMeet(null);
    }
}
