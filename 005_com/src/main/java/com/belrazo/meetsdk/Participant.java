/*
 * Describes one session member through read-only getters: identity and org ids, host and self
 * flags, an integer tag (MxSession.setParticipantTag takes one), and separate VoIP, dial-in and
 * video states.
 */
package com.belrazo.meetsdk;

public interface Participant {
    String getParticipantId();
    String getIdentifyId();
    boolean isMyself();
    boolean isHost();
    String getOrgId();
    int getTag();
    boolean isPureCallinUser();

    Participant.VoipStatus getVoipStatus();

    Participant.CallInStatus getCallInStatus();

    Participant.VideoStatus getVideoStatus();

    public static enum VideoStatus {
        NotIn,
        InCameraOn,
        InCameraOff;

        private VideoStatus() {
        }
    }

    /**
     * CallInStatus and VoipStatus share constant names but are distinct types, so their values
     * cannot be compared across them.
     */
    public static enum CallInStatus {
        None,
        Mute,
        Unmute;

        private CallInStatus() {
        }
    }

    public static enum VoipStatus {
        None,
        Mute,
        Unmute;

        private VoipStatus() {
        }
    }
}
