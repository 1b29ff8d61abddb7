/*
 * Declares the video component: the camera for the local feed, the track list, a spotlight track
 * that can be read or changed, and leaving. Connection, track, stuck-state, size, spotlight and
 * active-speaker changes are pushed to OnVideoEventListener.
 */
package com.belrazo.meetsdk;

import java.util.List;

public interface VideoProvider {
    /**
     * Resolution presets numbered 0 to 3 in ascending size; no method in this interface takes one.
     */
    int MX_VIDEOSIZE_90P = 0;
    int MX_VIDEOSIZE_180P = 1;
    int MX_VIDEOSIZE_360P = 2;
    int MX_VIDEOSIZE_720P = 3;

    CameraCapture getCameraCapture();

    VideoTrack getSpotlightVideoTrack();

    void setSpotlightVideoTrack(VideoTrack videoTrack, ApiCallback<Void> callback);

    void quitVideo(ApiCallback<Void> callback);

    List<VideoTrack> getVideoTracks();

    public interface OnVideoEventListener {
        void onVideoConnecting(VideoProvider videoProvider);

        void onVideoConnected(VideoProvider videoProvider);

        void onVideoDisconnected(VideoProvider videoProvider, SessionError error);

        void onVideoTrackAdded(VideoProvider videoProvider, VideoTrack videoTrack);

        void onVideoTrackRemoved(VideoProvider videoProvider, VideoTrack videoTrack);

        void onVideoTrackStuckStatusChanged(VideoProvider videoProvider, VideoTrack videoTrack, boolean stuck);

        void onVideoTrackDimensionChanged(VideoProvider videoProvider, VideoTrack videoTrack, VideoTrack.VideoDimension dimension);

        void onSpotlightVideoTrackChanged(VideoProvider videoProvider, VideoTrack videoTrack);

        void onActiveSpeakerVideoTrackChanged(VideoProvider videoProvider, VideoTrack videoTrack, String speaker);
    }
}
