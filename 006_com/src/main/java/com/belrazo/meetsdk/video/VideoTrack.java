/*
 * Declares a video track that reports its type, dimension, blocked state and participant, and that
 * can be attached to an MXGLView at a chosen quality and detached again.
 */
package com.belrazo.meetsdk.video;

import com.belrazo.meetsdk.Participant;
import com.belrazo.mxvideo.render.MXGLView;

public interface VideoTrack {

    enum TrackType {
        kAVLocalVideoTrack(0),
        kAVRemoveVideoTrack(1);
        private int value;

        TrackType(int value) {
            this.value = value;
        }
    }

    enum VideoQuality {
        kAVVideoLowQuality(0),
        kAVVideoStandardQuality(1),
        KAVVideoHighQuality(2);

        private int value;

        VideoQuality(int value) {
            this.value = value;
        }

    }

    /**
     * Mutable width and height pair with public fields and no constructor, so both values start at
     * zero.
     */
    class Dimension {
        public int width;
        public int height;
    }

    TrackType getVideoTrackType();
    Dimension getVideoDimension();
    boolean isVideoBlocked();
    Participant getParticipant();
    void attach(MXGLView view, VideoQuality quality);
    void detach(MXGLView view);

}
