package com.belrazo.sdk.meet.model;

import android.os.Parcelable;

/**
 * This interface is used to describe the Belrazo Meet participant.
 */
public interface MeetParticipant extends Parcelable {
    enum MeetParticipantState {
        INVITED,
        NO_RESPONSE,
        JOINED,
        LEFT;

        /**
         * Get MeetParticipantState object by raw type
         *
         * @param type the raw type of MeetParticipantState
         * @return MeetParticipantState object
         */

        public static MeetParticipantState valueOf(int type) {
            // Matches on ordinal, so reordering or inserting constants changes what each raw int
            // means.
            for (MeetParticipantState s : values()) {
                if (s.ordinal() == type)
                    return s;
            }
            // Any unmatched int falls back to INVITED. For example, 2 gives JOINED, but -1 or 4
            // give INVITED.
            return INVITED;
        }
    }

    /**
     * Get meet participant ID.
     *
     * @return the meet participant ID.
     */
    String getParticipantId();
    String getUniqueId();
    String getOrgId();

    /**
     * Get meet participant state
     *
     * @return participant state
     */
    MeetParticipantState getState();
}
