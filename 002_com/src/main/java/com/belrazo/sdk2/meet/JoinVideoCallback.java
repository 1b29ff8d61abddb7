/*
 * Handles the result of LiveMeetManager.joinVideo for AbsCallSession.startMyVideo. Once the join
 * succeeds, it turns on the camera for the stored source and passes the outcome on through
 * TurnOnVideoCallback. On failure it forwards the error code and message to the caller's callback.
 */
package com.belrazo.sdk2.meet;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.CameraCapture;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.util.Log;

class JoinVideoCallback implements ApiCallback<Void> {
    final AbsCallSession session;
    final CameraCapture.VideoCaptureSource source;
    /**
     * Must be non-null, because both this class and TurnOnVideoCallback call it without a check.
     */
    final com.belrazo.sdk.common.ApiCallback callback;

    JoinVideoCallback(final AbsCallSession session,
                      final CameraCapture.VideoCaptureSource source,
                      final com.belrazo.sdk.common.ApiCallback callback) {
        this.session = session;
        this.source = source;
        this.callback = callback;
    }

    @Override
    public void onCompleted(Void result) {
        LiveMeetManager.getInst().turnOnMyVideo(source, new TurnOnVideoCallback(this));
    }

    @Override
    public void onFailed(SessionError error) {
        Log.e(AbsCallSession.TAG, "joinVideo(), onFailed errorCode={}, errorMessage={}", error.getErrorCode(), error.getErrorMessage());
        callback.onError(error.getErrorCode(), error.getErrorMessage());
    }
}
