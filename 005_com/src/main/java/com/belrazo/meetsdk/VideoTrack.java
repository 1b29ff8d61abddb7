/*
 * Represents one local or remote video feed, shown by attaching it to a RenderViewGroup at a
 * requested quality and removed by detaching, with its sender, size and stuck state readable.
 */
package com.belrazo.meetsdk;

public interface VideoTrack {
    VideoTrack.VideoTrackType getType();

    VideoTrack.VideoDimension getVideoDimension();

    boolean isVideoStuck();

    void attach(final RenderViewGroup renderView, VideoTrack.VideoQuality videoQuality);

    void detach(RenderViewGroup renderView);

    Participant getSender();

    public static enum VideoTrackType {
        Local,
        Remote;

        private VideoTrackType() {
        }
    }

    public static enum VideoQuality {
        Low,
        Standard,
        High,
        HD;

        private VideoQuality() {
        }
    }

    /**
     * Width and height start at 0 and are public and mutable.
     */
    public static class VideoDimension {
        public int width;
        public int height;

        public VideoDimension() {
        }
    }
}
