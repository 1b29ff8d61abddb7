package com.belrazo.meetsdk;

import android.support.annotation.NonNull;

/**
 * One joined meeting session. MxClientImpl hands it out after joinSession and drops it once the
 * session ends or the join fails.
 */
public interface SessionProvider {

    /**
     * Plain mutable input for joinSession. Unset fields stay null or false.
     */
    class SessionConfig {
        public String topic;

        public String sessionId;

        /**
         * As a Java boolean, this is false unless the caller sets it.
         */
        public boolean autoRecordEnabled;

        @Override
        public String toString() {
            // Lists every field so the whole config can be logged in one line, as joinSession
            // does. Null fields print as "null".
            return "topic=" + topic +
                    " sessionId=" + sessionId +
                    " autoRecordEnabled=" + autoRecordEnabled;
        }
    }


    /**
     * Get the MeetSession ID.
     */
    String getSessionId();

    /**
     * Get my roster in current session.
     */
    Participant getMyRoster();

    /**
     * Check if sharing a live file.
     */
    boolean isFilePresenting();

    /**
     * Check if sharing screen.
     */
    boolean isScreenSharing();

    /**
     * Check if session is recording.
     */
    boolean isSessionRecording();

    /**
     * Get TelephonyProvider for current session.
     */
    TelephonyProvider getTelephonyProvider();


    /**
     * Get ChatProvider for current session.
     */
    ChatProvider getChatProvider();

    /**
     * Get VoipProvider for current session.
     */
    VoipProvider getVoipProvider();

    /**
     * Get VideoProvider for current session.
     */
    VideoProvider getVideoProvider();

    /**
     * Get ScreenShareProvider for current session.
     */
    ScreenShareProvider getScreenShareProvider();

    /**
     * Get FilePresentingProvider for current session.
     */
    FilePresentingProvider getFilePresentingProvider();

    /**
     * Get RecordingProvider for current session.
     */
    RecordingProvider getRecordingProvider();


    /**
     * Leave the current session.
     *
     * @param callback notify if session left.
     */
    void leaveSession(@NonNull ApiCallback<Void> callback);

    /**
     * End the current session.
     *
     * @param callback notify if session ended.
     */
    void endSession(@NonNull ApiCallback<Void> callback);

    /**
     * Callback to receive the session events.
     */
    interface OnSessionEventListener {
        /**
         * This callback method fires when the specific session is up-to-date.
         */
        void onSessionUpToDate(SessionProvider session);

        /**
         * Reports the session's remaining time through remainTime on each tick.
         */
        void onSessionTimeElapsed(SessionProvider session, long remainTime);

        /**
         * Fires when the session's time has run out.
         */
        void onSessionExpired(SessionProvider session);

        void onSessionDisconnected(SessionProvider session);

        void onSessionReconnected(SessionProvider session);

        /**
         * This callback method fires when current session's record status changed.
         */
        void onSessionRecordStatusChanged(RecordingProvider.RecordingStatus recordingStatus);

        /**
         * This callback method fires when current session has screen share.
         */
        void onScreenShareStarted(SessionProvider session);

        /**
         * This callback method fires when session begin to show a file.
         */
        void onFileShareStarted(SessionProvider session);

        /**
         * This callback method fires when the current session was ended
         */
        void onSessionEnded(SessionProvider session);

    }

    /**
     * Callback to receive the rosters events.
     */
    interface OnRosterEventsListener {
        /**
         * This callback method fires when the specific roster enter the session.
         */
        void onRosterEnter(Participant roster);

        /**
         * This callback method fires when the specific roster's state updated.
         */
        void onRosterUpdate(Participant roster);

        /**
         * This callback method fires when the specific roster left the session.
         */
        void onRosterLeft(Participant roster);
    }
}
