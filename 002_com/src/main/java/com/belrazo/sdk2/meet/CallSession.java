package com.belrazo.sdk2.meet;

import com.belrazo.meetsdk.CameraCapture;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk.call.model.CallState;

import java.util.List;

/**
 * A session of an audio call, which can be switched to a Belrazo Meet.
 */
public interface CallSession {

    /**
     * A call has at most two parties, caller and peer. AudioCallSessionImpl treats fewer joined
     * participants as no answer or decline, and more as the call turning into a meet.
     */
    int MAX_PARTICIPANT_COUNT = 2;
    /**
     * Call type codes are plain ints, so each value must stay distinct.
     */
    int CALL_TYPE_AUDIO = 0;
    int CALL_TYPE_PBX = 1;
    int CALL_TYPE_NONE = 2;

    /**
     * Set event listener
     *
     * @param listener - the call session event listener
     */
    void setEventListener(EventListener listener);

    /**
     * Set the mute state.
     *
     * @param on Value of mute flag.
     * @param callback {@link ApiCallback} which will be called when the action is completed.
     */
    void mute(boolean on, ApiCallback<Void> callback);

    /**
     * Hangup current call or in meet audio channel
     *
     * @param callback {@link ApiCallback} which will be called when the action is completed.
     */
    void hangup(ApiCallback<String> callback);

    /**
     * Invite myself to join screen sharing, <br/>
     * And the screen sharing is driven by myself.
     *
     * @param callback {@link ApiCallback} which will be called when the action is completed.
     */
    void startScreenSharing(ApiCallback<MeetSession> callback);

    /**
     * Invite myself to join whiteboard sharing, <br/>
     * The whiteboard will be shared to peer, and peer can edit.
     *
     * @param callback {@link ApiCallback} which will be called when the action is completed.
     */
    void startWhiteboardSharing(ApiCallback<MeetSession> callback);

    /**
     * Start my video, <br/>
     * And the video is driven by myself.
     *
     * @param source   The video will be sent to peer.
     * @param callback {@link ApiCallback} which will be called when the action is completed.
     */
    void startMyVideo(CameraCapture.VideoCaptureSource source, ApiCallback<MeetSession> callback);

    /**
     * Add users to the call
     *
     * @param usersToBeAdded - the users to be added
     * @param apiCallback    - invoke it while the operation is complete
     */
    void addUsers(List<User> usersToBeAdded, ApiCallback<MeetSession> apiCallback);

    /**
     * Start a file sharing.
     *
     * @param fileId            - [In] - the id of a file
     * @param apiCallback       - [In] - result callback
     */
    void startFileSharing(String fileId, ApiCallback<MeetSession> apiCallback);

    /**
     * AudioCallSessionImpl throws UnsupportedOperationException here, so callers must not send
     * tones on that session type.
     */
    void sendDtmfCode(char code);

    /**
     * Switch the meet session to meet chat window
     */
    void switchToMeet();

    /**
     * In AudioCallSessionImpl the peer from the base session wins; the user given at construction
     * is only a fallback.
     */
    User getPeer();

    /**
     * Can be null: AudioCallSessionImpl clears the state on release, and its constructor sets a
     * state only for the non-host side.
     */
    CallState getCallState();

    Meet getMeet();

    MeetSession getMeetSession();

    boolean isInCall();

    /**
     * Callbacks for one session. Before onCallSessionEnded, a NO_ANSWER state is not reported a
     * second time.
     */
    interface EventListener {

        /**
         * Called when the call grows beyond two parties and continues as a meet.
         */
        void onMeetStarted(CallSession callSession, MeetSession meetSession);

        /**
         * Called when the state of a call session changed.
         *
         * @param callState the call state
         */
        void onCallStateChanged(CallState callState);

        /**
         * Be called when the call has ended.
         *
         * @param callSession the call session that ended
         */
        void onCallSessionEnded(CallSession callSession);

        /**
         * Be called when the call is re-connecting.
         *
         * @param callSession the call session that re-connecting
         */
        void onCallSessionReconnecting(CallSession callSession);

        /**
         * Be called when the call is re-connected successfully.
         *
         * @param callSession the call session that re-connected
         */
        void onCallSessionReconnected(CallSession callSession);

        /**
         * Be called when the call session failed to re-connect.
         *
         * @param callSession the call session that failed to re-connect
         */
        void onCallSessionReconnectFailed(CallSession callSession);

    }
}
