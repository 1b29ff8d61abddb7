package com.belrazo.sdk2.meet;

import com.belrazo.sdk2.meet.model.Call;

/**
 * Call session that also reports reconnect progress, which CallSession's listener does not.
 */
public interface ReconnectableCallSession extends MeetActions {

    /**
     * Fetch the call details.
     * @return  the call object.
     */
    Call getCall();

    /**
     * Register the listener for the call session events
     * @param listener
     */
    void setListener(CallSessionListener listener);

    /**
     * The reconnect callbacks mirror MeetSession2.MeetSessionListener but carry this call session
     * rather than the meet session.
     */
    interface CallSessionListener {
        /**
         * Called when the call session is started.
         *
         * @param callSession the underlying call session object.
         * @param session     the meet session object which is started.
         */
        void onMeetStarted(ReconnectableCallSession callSession, MeetSession2 session);

        /**
         * Called when the call session ends.
         *
         * @param callSession the underlying call session object.
         */
        void onCallSessionEnded(ReconnectableCallSession callSession);

        /**
         * Called when the call is reconnecting
         * @param callSession
         */
        void onCallSessionReconnecting(ReconnectableCallSession callSession);

        /**
         * Called when the call is reconnected
         * @param callSession
         */
        void onCallSessionReconnected(ReconnectableCallSession callSession);

        /**
         * Called when the call reconnect fails
         * @param callSession
         */
        void onCallSessionReconnectFailed(ReconnectableCallSession callSession);
    }
}
