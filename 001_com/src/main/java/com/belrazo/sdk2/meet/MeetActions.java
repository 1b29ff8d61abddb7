package com.belrazo.sdk2.meet;

import com.belrazo.meetsdk.CameraCapture;
import com.belrazo.sdk.common.ApiCallback;

/**
 * Actions available during a live meet or call. Results arrive asynchronously through the given
 * callback, not as return values.
 */
public interface MeetActions {
    /**
     * Mutes/un-mutes the local audio.
     *
     * @param mute    true for mute,
     *                false for un-mute.
     * @param listener
     */
    void mute2(boolean mute, ApiCallback<Void> listener);

    /**
     * Hangs up the co-current meet/call.
     * @param listener
     */
    void hangup2(ApiCallback<String> listener);

    /**
     * Starts the screen sharing during a meet/call.
     *
     * @param listener
     */
    void startScreenSharing2(ApiCallback<MeetSession2> listener);

    /**
     * Starts the white board sharing during a meet/call.
     *
     * @param listener The result of this operation, onCompleted with MeetSession, otherwise onError.
     */
    void startWhiteboardSharing2(ApiCallback<MeetSession2> listener);

    /**
     * Starts my video during a meet/call.
     *
     * @param source
     * @param listener
     */
    void startMyVideo2(CameraCapture.VideoCaptureSource source, ApiCallback<MeetSession2> listener);

    /**
     * Start sharing a file to the meet.
     * @param path
     * @param listener
     */
    void startFileSharing2(String path, ApiCallback<MeetSession2> listener);

    /**
     * Whether the underlying meet is currently running.
     */
    boolean isMeetActive();

    /**
     * Sends a single DTMF tone, one keypad character per call.
     */
    void sendDtmf(char dtmf);
}
