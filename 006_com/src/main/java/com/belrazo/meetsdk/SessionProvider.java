/*
 * Describes a joined session: its id, the caller's own roster entry, status flags, getters for
 * each feature provider, and leave and end operations that report back through a callback. Two
 * listener interfaces deliver session lifecycle events and participant roster changes.
 * SessionConfig holds the topic, session id and auto-record flag that MeetClient.joinSession
 * takes.
 */
package com.belrazo.meetsdk;

import android.support.annotation.NonNull;

public interface SessionProvider {

    String getSessionId();

    Participant getMyRoster();

    // properties
    boolean isSessionRecording();
    boolean isScreenSharing();
    boolean isFilePresenting();

    //视频提供方信息
    VideoProvider getVideoProvider();

    //屏幕分享提供方信息
    ScreenShareProvider getScreenShareProvider();

    //文件分享提供方信息
    FilePresentingProvider getFilePresentingProvider();

    //记录能力提供方信息
    RecordingProvider getRecordingProvider();

    //即时消息提供方信息
    ChatProvider getChatProvider();

    //VOIP提供方信息
    VoipProvider getVoipProvider();

    //电话提供方信息
    TelephonyProvider getTelephonyProvider();

    //离开会话
    void leaveSession(@NonNull ApiCallback<Void> callback);

    //结束会话
    void endSession(@NonNull ApiCallback<Void> callback);

    interface OnSessionEventsListener {
        void onSessionEnded(SessionProvider session);
        void onSessionExpired(SessionProvider session);
        void onSessionDisconnected(SessionProvider session);
        void onSessionReconnected(SessionProvider session);
        /**
         * Unlike the other callbacks here, this one passes the new recording state rather than the
         * session.
         */
        void onSessionRecordStatusChanged(RecordingProvider.RecordingStatus status);
        void onSessionTimeElapsed(SessionProvider session, long elapsed);
        void onFileShareStarted(SessionProvider session);
        void onScreenShareStarted(SessionProvider session);
    }

    interface OnRosterEventsListener {
        void onRosterEnter(Participant participant);
        void onRosterLeft(Participant participant);
        void onRosterUpdate(Participant participant);
    }

    class SessionConfig {
        public String topic;
        public String sessionId;
        public boolean autoRecordEnabled;

        /**
         * Null fields print as "null": topic "Demo", no sessionId and auto-record off give
         * "topic=Demo sessionId=null autoRecordEnabled=false".
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("topic=").append(topic);
            sb.append(" sessionId=").append(sessionId);
            sb.append(" autoRecordEnabled=").append(autoRecordEnabled);
            return sb.toString();
        }
    }
}
