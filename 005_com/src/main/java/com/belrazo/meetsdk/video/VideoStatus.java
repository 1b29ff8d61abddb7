package com.belrazo.meetsdk.video;

/**
 * This is the enum for video status.
 */
public enum VideoStatus {
    /**
     * The numbers follow the lifecycle order. getValue returns them independent of the ordinal.
     */
    VideoStatusUnspecified(0),///< No Video
    VideoStatusJoining(1),///< Video is about to join
    VideoStatusJoined(2),///< Video has been joined
    VideoStatusLeaving(3),///< Video is about to leave
    VideoStatusLeft(4);///< Video has been left

    private int mValue;

    VideoStatus(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
