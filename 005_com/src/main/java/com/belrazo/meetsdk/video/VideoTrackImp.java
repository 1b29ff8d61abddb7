/*
 * Tracks which render views show one participant's video, and asks the provider reached through
 * MxVideoProviderImp to start or stop streaming into each view. The attachedQualities map is the
 * shared state: attach adds a view and requests video, detach unrequests the view and removes it,
 * and cleanup unrequests every view still in the map. Each of these calls reads the participant,
 * so setParticipant has to come first, and each one does nothing when the provider is absent. The
 * provider is absent when no session has been joined. After cleanup succeeds, the participant and
 * the provider reference are both null.
 */
package com.belrazo.meetsdk.video;

import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.RenderViewGroup;
import com.belrazo.meetsdk.VideoTrack;
import com.belrazo.mxvideo.AVProvider;
import com.belrazo.util.Log;

import java.util.HashMap;

public class VideoTrackImp implements VideoTrack {
    private final static String LOG_TAG = VideoTrackImp.class.getSimpleName();

    private Participant participant;// participant who sends this video track
    private VideoTrackType videoTrackType; // type of this video track
    private VideoDimension videoDimension;// dimension of the video.
    private boolean videoBlocked = false;// whether the video is stuck
    /**
     * Maps each view fed by this track to the quality it was requested at. A view appears at most
     * once, because attach ignores a key that is already present.
     */
    private HashMap<RenderViewGroup, VideoQuality> attachedQualities;

    private MxVideoProviderImp avProviderImp;

    /**
     * Starts as a Local track with a 0 by 0 dimension until the setters supply real values.
     */
    public VideoTrackImp(MxVideoProviderImp avProviderImp) {
        this.avProviderImp = avProviderImp;
        videoTrackType = VideoTrackType.Local;
        videoDimension = new VideoDimension();
        attachedQualities = new HashMap<RenderViewGroup, VideoQuality>();
        videoDimension.width = 0;
        videoDimension.height = 0;
    }

    /**
     * Maps the SDK quality to the provider enum value of the same name, and falls back to Low for
     * any value no case matches.
     */
    private AVProvider.VideoQuality toProviderQuality(VideoTrack.VideoQuality q) {
        AVProvider.VideoQuality pq = AVProvider.VideoQuality.Low;
        switch (q) {
            case Low:
                pq = AVProvider.VideoQuality.Low;
                break;
            case Standard:
                pq = AVProvider.VideoQuality.Standard;
                break;
            case High:
                pq = AVProvider.VideoQuality.High;
                break;
            case HD:
                pq = AVProvider.VideoQuality.HD;
                break;
            default:
                break;
        }
        return pq;
    }

    @Override
    public VideoTrackType getType() {
        return videoTrackType;
    }

    public void setVideoTrackType(VideoTrackType videoTrackType) {
        this.videoTrackType = videoTrackType;
    }

    @Override
    public VideoDimension getVideoDimension() {
        return videoDimension;
    }

    public void setVideoDimension(VideoDimension videoDimension) {
        this.videoDimension = videoDimension;
    }

    @Override
    public boolean isVideoStuck() {
        return videoBlocked;
    }

    public void setVideoBlocked(boolean videoBlocked) {
        this.videoBlocked = videoBlocked;
    }

    @Override
    public void attach(RenderViewGroup view, VideoQuality q) {
        if (view == null) {
            Log.e(LOG_TAG, "attach, view is null");
            return;
        }

        Log.d(LOG_TAG, "attach, rosterID={}, view={}, q={}", participant.getParticipantId(), view.hashCode(), q);
        // A second attach of the same view keeps its first quality, so changing quality needs a
        // detach followed by a new attach.
        if (attachedQualities.containsKey(view)) {
            Log.w(LOG_TAG, "attach, view already attached");
            return;
        }

        // When there is no provider, nothing is recorded, so the map only holds views that were
        // actually requested.
        if (avProviderImp.getAvProvider() == null) {
            Log.e(LOG_TAG, "attach, has not joined session");
            return;
        }

        attachedQualities.put(view, q);
        avProviderImp.getAvProvider().requestVideo(participant.getParticipantId(),
                toProviderQuality(q),
                view, null);
    }

    @Override
    public void detach(final RenderViewGroup view) {
        if (view == null) {
            Log.e(LOG_TAG, "detach, view is null");
            return;
        }

        Log.d(LOG_TAG, "detach, rosterID={}, view={}", participant.getParticipantId(), view.hashCode());
        if (attachedQualities.isEmpty() || !attachedQualities.containsKey(view)) {
            Log.e(LOG_TAG, "detach, does not contain the view");
            return;
        }

        // When there is no provider, the view stays in the map, so a later detach can still
        // unrequest it.
        if (avProviderImp.getAvProvider() == null) {
            Log.e(LOG_TAG, "detach, has not joined session");
            return;
        }

        avProviderImp.getAvProvider().unRequestVideo(participant.getParticipantId(), view, null);
        attachedQualities.remove(view);
    }

    @Deprecated
    public void reattach() {

    }

    /**
     * Returns early without changing anything when there is no provider. Otherwise it unrequests
     * every recorded view before clearing the map, so no view recorded here stays requested.
     */
    public void cleanup() {
        if (avProviderImp.getAvProvider() == null) {
            Log.e(LOG_TAG, "cleanup, has not joined session");
            return;
        }

        for (RenderViewGroup group : attachedQualities.keySet()) {
            avProviderImp.getAvProvider().unRequestVideo(participant.getParticipantId(), group, null);
        }
        attachedQualities.clear();

        // Resets the sender, the stuck flag and the dimension. The track type keeps its last
        // value.
        participant = null;
        videoBlocked = false;
        videoDimension = new VideoDimension();
        avProviderImp = null;
    }

    @Override
    public Participant getSender() {
        return participant;
    }

    public void setParticipant(Participant participant) {
        this.participant = participant;
    }
}
