package com.belrazo.meetsdk.video;

import com.belrazo.meetsdk.Participant;
import com.belrazo.mxvideo.render.MXGLView;

/**
 * This is the information for video capturer.
 */
public interface VideoTrack {
    /**
     * This module provides information for the video capturer.
     */
    class VideoDimension {

        /**
         * Public mutable fields with no checks. Both stay 0 until assigned.
         */
        public int width;///< width of video capturer.
        public int height;///< height of video capturer.
    }

    /**
     * This enum type provides the type of the data for the video track.
     */
    enum E_AVVideoTrackType {
        /**
         * getValue returns the number given here, 0 or 1, not the ordinal.
         */
        kAVLocalVideoTrack(0),  ///< local video track
        kAVRemoveVideoTrack(1); ///< remote video track

        private int mValue;

        E_AVVideoTrackType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * This enum type provides the quality of the data for the video track.
     */
    enum E_AVVideoQuality {
        /**
         * The numbers rise with quality, from 0 for the lowest to 2 for the highest. attach takes
         * one of these as the video level.
         */
        kAVVideoLowQuality(0),
        kAVVideoStandardQuality(1),
        KAVVideoHighQuality(2);

        private int mValue;

        E_AVVideoQuality(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Attach a view to this videotrack.
     *
     * @param view       The view that we used to render video track.
     * @param videoLevel High/Standard/Low Quality of video.
     */
    void attach(MXGLView view, E_AVVideoQuality videoLevel);

    /**
     * Detach a view from this videotrack.
     *
     * @param view The view that we used to render video track.
     */
    void detach(MXGLView view);

    /**
     * @return The type of this video track.
     */
    E_AVVideoTrackType getVideoTrackType();

    /**
     * @return The dimension of this video track.
     */
    VideoDimension getVideoDimension();

    /**
     * @return whether video data is mute.
     */
    boolean isVideoBlocked();

    /**
     * @return The Participant owner of this video track.
     */
    Participant getParticipant();

}
