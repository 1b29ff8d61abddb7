package com.belrazo.sdk2.meet;

import com.belrazo.sdk.call.model.CallState;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;

/**
 * Call-level view over a meet: exposes the meet and the call state, plus the meet actions it
 * inherits.
 */
public interface CallSession extends MeetActions {
    /**
     * Fetch the meet object associated with the current call.
     * @return  the meet object.
     */
    Meet getMeet();

    /**
     * Register the listener for the call session events
     * @param listener
     */
    void setCallListener(CallSession.CallSessionListener listener);

    /**
     * Current state of the call; changes are reported through
     * CallSessionListener.onCallStateChanged.
     */
    CallState getCallState();

    User getUser();

    /**
     * Unlike ReconnectableCallSession.CallSessionListener, this listener gets no reconnect events.
     */
    interface CallSessionListener {
        /**
         * Called when the call session is started.
         *
         * @param callSession the underlying call session object.
         * @param session     the meet session object which is started.
         */
        void onMeetStarted(CallSession callSession, MeetSession2 session);

        /**
         * Called when there is an update in the call state
         * @param state
         */
        void onCallStateChanged(CallState state);

        /**
         * Called when the call session ends.
         *
         * @param callSession the underlying call session object.
         */
        void onCallSessionEnded(CallSession callSession);
    }
}
