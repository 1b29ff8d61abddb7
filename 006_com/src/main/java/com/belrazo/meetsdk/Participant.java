/*
 * Declares a meeting participant: its ids and tag, whether it is the local user or call-in only,
 * and its voice, call-in and video states.
 */
package com.belrazo.meetsdk;

public interface Participant {
    String getParticipantId();
    String getIdentifyId();
    boolean isMyself();
    String getOrgId();
    int    getTag();
    boolean isPureCallinUser();

    public enum VoipStatus {
        None, Mute, Unmute
    }

    public enum CallInStatus {
        None, Mute, Unmute
    }

    public enum VideoStatus {
        NotIn, InCameraOn, InCameraOff
    }

    VoipStatus getVoipStatus();
    CallInStatus getCallInStatus();
    VideoStatus getVideoStatus();
}
