package com.belrazo.sdk2.meet;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetParticipant;

import java.util.List;

/**
 * One live meet as seen by AbstractMeetSession, which registers itself through setListener and
 * passes null to detach on release.
 */
public interface MeetSession2 {
    /**
     * Fetch the meet details.
     * @return  the meet object.
     */
    Meet getMeet2();

    /**
     * Gets the participants who are part of this meet.
     * @return  Returns the list of participants.
     */
    List<MeetParticipant> getParticipants2();

    /**
     * Registers the listener for the call events
     * @param listener
     */
    void setListener(MeetSession2.MeetSessionListener listener);

    /**
     * Hang up the current meet session
     */
    void hangup(ApiCallback<String> callback);

    /**
     * AbstractMeetSession treats onReconnecting as opening a reconnect window that onReconnected,
     * onReconnectFailed or onMeetEnded close; only onReconnected runs work deferred in that
     * window.
     */
    interface MeetSessionListener {
        /**
         * Called when the call reconnecting
         * @param session
         */
        void onReconnecting(MeetSession2 session);

        /**
         * Called when the call reconnected
         * @param session
         */
        void onReconnected(MeetSession2 session);

        /**
         * Called when failed to reconnect the call
         * @param session
         */
        void onReconnectFailed(MeetSession2 session);

        /**
         * Called when the call session ends.
         *
         * @param session the underlying call session object.
         */
        void onMeetEnded(MeetSession2 session);

        /** Called when the meet session is started. */
        void onMeetStarted2(MeetSession2 session);

        /** Called when there is change in the participant state */
        void onParticipantsChanged(MeetSession2 session);

        /** Called when the meet details are updated. */
        void onMeetUpdated(MeetSession2 session);
    }
}
