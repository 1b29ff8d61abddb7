package com.belrazo.meetsdk.video;

import com.belrazo.meetsdk.VideoProvider;

/**
 * Callback interface for video sharing feature.
 */
public interface VideoEventListener {
    /**
     * It will be called when the video status changed. Such as joining -> Joined -> Leaving -> Left
     *
     * @param provider   the VideoProvider object
     * @param videoStatus the VideoStatus object
     */
    void onVideoStatusChanged(VideoProvider provider, VideoStatus videoStatus);

    /**
     * It will be called when a video track added into the meet.
     *
     * @param provider   the VideoProvider object
     * @param videoTrack the VideoTrack object
     */
    void onVideoTrackAdded(VideoProvider provider, VideoTrack videoTrack);

    /**
     * It will be called when a video track removed from the meet.
     *
     * @param provider   the VideoProvider object
     * @param videoTrack the VideoTrack object
     */
    void onVideoTrackRemoved(VideoProvider provider, VideoTrack videoTrack);

    /**
     * It will be called when a video track's block status changed.
     *
     * @param provider   the VideoProvider object
     * @param videoTrack the VideoTrack object
     * @param isBlock    the block status
     */
    void onVideoBlockStatusChanged(VideoProvider provider, VideoTrack videoTrack, boolean isBlock);

    /**
     * It will be called when a video dimension changed.
     *
     * @param provider   the VideoProvider object
     * @param videoTrack the VideoTrack object
     * @param dimension  the VideoTrack.VideoDimension object
     */
    void onVideoDimensionChanged(VideoProvider provider, VideoTrack videoTrack, VideoTrack.VideoDimension dimension);

    /**
     * It will be called when a spotlight track changed.
     *
     * @param provider   the VideoProvider object
     * @param videoTrack the VideoTrack object
     */
    void onSpotlightTrackChanged(VideoProvider provider, VideoTrack videoTrack);

    /**
     * It will be called when a active speaker track changed.
     *
     * @param provider   the VideoProvider object
     * @param videoTrack the VideoTrack object
     */
    void onActiveSpeakerTrackChanged(VideoProvider provider, VideoTrack videoTrack);
}
