/*
 * Declares callbacks for video events; each one receives the VideoProvider that raised it, and
 * most also carry the affected VideoTrack.
 */
package com.belrazo.meetsdk.video;

import com.belrazo.meetsdk.VideoProvider;

public interface VideoEventListener {

    void onVideoStatusChanged(VideoProvider provider, VideoStatus videoStatus);
    void onVideoTrackAdded(VideoProvider provider, VideoTrack track);
    void onVideoTrackRemoved(VideoProvider provider, VideoTrack track);
    /**
     * Reports whether the track is now blocked (true) or unblocked (false).
     */
    void onVideoBlockStatusChanged(VideoProvider provider, VideoTrack track, boolean blocked);
    void onVideoDimensionChanged(VideoProvider provider, VideoTrack track, VideoTrack.Dimension dim);
    void onSpotlightTrackChanged(VideoProvider provider, VideoTrack to);
    void onActiveSpeakerTrackChanged(VideoProvider provider, VideoTrack to);

}
