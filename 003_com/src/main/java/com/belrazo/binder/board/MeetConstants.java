package com.belrazo.binder.board;

public class MeetConstants {
    public enum InitState {
        NotInit,
        Initializing,
        InProgress
    }

    /**
     * Each constant's value is set explicitly in its constructor, so reordering the constants does
     * not change value, though it does change ordinal().
     */
    public enum ConfStatus {
        //audio conference
        kAudioConfStatusNone(0),        //no audio conference status
        kAudioConfStatusOnlined(1),     //online with audio conference
        kAudioConfStatusOfflined(2),    //offline from audio conference
        kAudioConfStatusMuted(3),       //audio conference is muted
        //telephony conference
        kTelephonyConfStatusOnlined(4); //online with telephony conference

        public int value;

        ConfStatus(int v) {
            value = v;
        }
    }
}
