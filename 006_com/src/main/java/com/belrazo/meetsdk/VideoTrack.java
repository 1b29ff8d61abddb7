package com.belrazo.meetsdk;

public interface VideoTrack {
    public enum VideoTrackType {
        Local, Remote
    }

    /**
     * Qualities are declared from lowest to highest, so ordinal order follows quality order.
     */
    public enum VideoQuality {
        Low, Standard, High, HD
    }

    /**
     * Public mutable fields with no checks; with the default constructor, width and height start
     * at 0.
     */
    public static class VideoDimension {
        public int width;
        public int height;
    }

    VideoTrackType getType();
    VideoDimension getVideoDimension();
    boolean isVideoStuck();

    /**
     * Returns the sender of this track.
     */
    Participant getSender();

    /**
     * To attach the video track to a RenderViewGroup object.
     *
     * @param renderViewGroup The RenderViewGroup to show video.
     * @param videoQuality    The video quality will be used.
     */
    public void attach(RenderViewGroup renderViewGroup, VideoQuality videoQuality);

    /**
     * To detach the video track from a RenderViewGroup object.
     *
     * @param renderViewGroup The RenderViewGroup to show video.
     */
    public void detach(RenderViewGroup renderViewGroup);
}
