package com.belrazo.sdk2.meet;

import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.meet.model.Call;

/**
 * A call session that also exposes its underlying Call.
 */
public interface UCCallSession extends CallSession {

    /**
     * Mirrors CallSession.EventListener but passes UCCallSession and has no onCallStateChanged. It
     * is not a subtype of that listener, so one cannot be registered as the other.
     */
    interface EventListener {

        void onMeetStarted(UCCallSession uCCallSession, MeetSession meetSession);

        /**
         * Be called when the call has ended.
         *
         * @param callSession the call session that ended
         */
        void onCallSessionEnded(UCCallSession callSession);

        /**
         * Be called when the call is re-connecting.
         *
         * @param callSession the call session that re-connecting
         */
        void onCallSessionReconnecting(UCCallSession callSession);

        /**
         * Be called when the call is re-connected successfully.
         *
         * @param callSession the call session that re-connected
         */
        void onCallSessionReconnected(UCCallSession callSession);

        /**
         * Be called when the call session failed to re-connect.
         *
         * @param callSession the call session that failed to re-connect
         */
        void onCallSessionReconnectFailed(UCCallSession callSession);
    }

    /**
     * Set event listener
     *
     * @param listener - the call session event listener
     */
    void setEventListener(EventListener listener);

    Call getCall();

}
