/*
 * Defines the read-only view of one meeting participant, parcelable so it can be passed between
 * Android components, plus two enums whose int lookups turn roster codes into these constants.
 */
package com.belrazo.sdk.meet.model;

import android.os.Parcelable;

public interface MeetParticipant extends Parcelable {

    String getParticipantId();

    String getUniqueId();

    String getOrgId();

    MeetParticipantState getState();

    boolean isInVoIP();

    boolean isVoipMuted();

    boolean isInVideo();

    boolean isCameraOn();

    boolean isInTelephony();

    boolean isPureTelephony();

    boolean isTelephonyMuted();

    MeetParticipantUpdateType getUpdateType();

    enum MeetParticipantState {
        /**
         * Order matters: valueOf(int) matches on ordinal, so inserting or reordering constants
         * changes which state each code maps to; for example, 2 currently gives JOINED.
         */
        INVITED,
        NO_RESPONSE,
        JOINED,
        LEFT;

        // Falls back to INVITED when no state has the given ordinal
        public static MeetParticipantState valueOf(int ordinal) {
            for (MeetParticipantState state : values()) {
                if (state.ordinal() == ordinal) {
                    return state;
                }
            }
            return INVITED;
        }
    }

    enum MeetParticipantUpdateType {
        NONE(0),
        VoIP(1),
        TELEPHONY(2),
        VIDEO(3);

        /**
         * The lookup compares this declared value, not the ordinal, so constants may be reordered
         * as long as the values stay unique.
         */
        private int value;

        MeetParticipantUpdateType(int value) {
            this.value = value;
        }

        // Falls back to NONE when no type has the given value
        public static MeetParticipantUpdateType valueOf(int value) {
            for (MeetParticipantUpdateType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return NONE;
        }
    }
}
