/*
 * Lists video join and leave states, each with an integer code from 0 to 4 that getValue returns.
 */
package com.belrazo.meetsdk.video;

public enum VideoStatus {
    VideoStatusUnspecified(0),
    VideoStatusJoining(1),
    VideoStatusJoined(2),
    VideoStatusLeaving(3),
    VideoStatusLeft(4);

    private int mValue;

    VideoStatus(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
