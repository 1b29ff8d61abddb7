/*
 * Declares video session control. A listener follows connection state, tracks being added,
 * removed, stuck or resized, and spotlight and active-speaker changes. Callers quit video, set or
 * read the spotlight track, list tracks and reach the camera.
 */
package com.belrazo.meetsdk;

import java.util.List;

public interface VideoProvider {

    // Available video size.
    int MX_VIDEOSIZE_90P = 0;
    /**
     * Size codes are consecutive ints counting up from 0, one for each listed resolution.
     */
    int MX_VIDEOSIZE_180P = 1;
    int MX_VIDEOSIZE_360P = 2;
    int MX_VIDEOSIZE_720P = 3;

    interface OnVideoEventListener {
        void onVideoConnecting(VideoProvider videoManager);
        void onVideoConnected(VideoProvider videoManager);
        void onVideoDisconnected(VideoProvider videoManager, SessionError error);

        void onVideoTrackAdded(VideoProvider videoManager, VideoTrack videoTrack);
        void onVideoTrackRemoved(VideoProvider videoManager, VideoTrack videoTrack);

        void onVideoTrackStuckStatusChanged(VideoProvider videoManager, VideoTrack videoTrack, boolean stuck);
        void onVideoTrackDimensionChanged(VideoProvider videoManager, VideoTrack videoTrack, VideoTrack.VideoDimension dimension);

        void onSpotlightVideoTrackChanged(VideoProvider videoManager, VideoTrack videoTrack);

        void onActiveSpeakerVideoTrackChanged(VideoProvider videoManager, VideoTrack videoTrack);
    }

    void quitVideo(ApiCallback<Void> callback);

    /**
     * Get or set the spotlight video track.
     */
    void setSpotlightVideoTrack(VideoTrack videoTrack, ApiCallback<Void> callback);
    /**
     * Returns the track last chosen through setSpotlightVideoTrack.
     */
    VideoTrack getSpotlightVideoTrack();

    List<VideoTrack> getVideoTracks();

    // Get camera capture control class instance
    CameraCapture getCameraCapture();
}
