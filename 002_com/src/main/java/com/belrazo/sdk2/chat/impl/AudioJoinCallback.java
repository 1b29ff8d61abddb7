/*
 * Handles audio auto-join for the joinCall path where the call already has a meet. Once audio
 * joins, it checks for cancellation and then marks the call CONNECTED, and
 * CallStatusUpdateCallback handles a failed update. If audio fails, it marks the call FAILED and
 * ends the meet.
 */
package com.belrazo.sdk2.chat.impl;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk2.meet.impl.CallSessionImpl;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk.call.model.CallState;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

class AudioJoinCallback implements LiveMeetManager.OnAudioAutoJoinCallback {
    final ApiCallback callback;
    final Call call;

    final ChatClientImpl chatClient;

    AudioJoinCallback(ChatClientImpl chatClient, ApiCallback callback, Call call) {
        this.chatClient = chatClient;
        this.callback = callback;
        this.call = call;
    }

    @Override
    public void onAudioAutoJoined() {
        Log.i(ChatClientImpl.TAG, "onAudioAutoJoined");
        // A cancelled join has its meet ended here, and the callback hears nothing more from this
        // step.
        if (chatClient.tryCancelCall(callback, null)) {
            return;
        }
        // A call with no meet id skips the CONNECTED update. joinCall only builds this callback
        // when the meet id is non-empty.
        if (!StringUtils.isEmpty(call.getMeetId())) {
            CallSessionImpl.updateCallStatus(call, CallState.CONNECTED, new CallStatusUpdateCallback(this));
        }
    }

    @Override
    public void onAudioAutoJoinFailed(SessionError sessionError) {
        Log.e(ChatClientImpl.TAG, "onAudioAutoJoinFailed: errorCode={}, errorMessage={}", sessionError.getErrorCode(), sessionError.getErrorMessage());
        // This status update carries no callback, and the caller's callback is not told of the
        // audio failure.
        CallSessionImpl.updateCallStatus(call, CallState.FAILED, null);
        LiveMeetManager.getInst().leaveOrEndMeet(null);
    }
}
