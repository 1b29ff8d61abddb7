/*
 * Holds one participant's video state and the render views that show it. Each attach and detach is
 * passed on to the provider's native instance as requestVideo or unRequestVideo for that
 * participant's id. MxVideoProviderImp creates these tracks, sets their type, participant, size
 * and stuck flag from its callbacks, and calls cleanup when a track goes away to unrequest any
 * views still attached.
 */
package com.belrazo.meetsdk.video;

import android.view.ViewGroup;

import com.belrazo.isdk.util.Log;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.RenderViewGroup;
import com.belrazo.meetsdk.VideoTrack;
import com.belrazo.mxvideo.IMXAVConfig;

import java.util.ArrayList;

public class VideoTrackImp implements VideoTrack {
    private static final String TAG = VideoTrackImp.class.getSimpleName();

    private Participant mParticipant;
    private E_AVVideoTrackType mVideoTrackType;
    private VideoDimension mVideoDimension;
    /**
     * Default 640x360 size, reported until the first size-change callback replaces
     * mVideoDimension.
     */
    private static final int VIDEO_WIDTH = 640;
    private static final int VIDEO_HEIGHT = 360;
    /**
     * Exposed as isVideoStuck. The provider sets it from block callbacks, and also while self
     * video waits to be broadcast.
     */
    private boolean mVideoBlocked = false;

    /**
     * Views currently requested from the provider for this participant; attach refuses duplicates.
     */
    private ArrayList<RenderViewGroup> mAttachedViews;

    private MxVideoProviderImp mVideoProvider;

    public VideoTrackImp(MxVideoProviderImp provider) {
        mVideoProvider = provider;
        mVideoTrackType = E_AVVideoTrackType.kAVLocalVideoTrack;
        mVideoDimension = new VideoDimension();
        mAttachedViews = new ArrayList<RenderViewGroup>();
        mVideoDimension.width = VIDEO_WIDTH;
        mVideoDimension.height = VIDEO_HEIGHT;
    }

    @Override
    public E_AVVideoTrackType getVideoTrackType() {
        return mVideoTrackType;
    }

    public void setVideoTrackType(E_AVVideoTrackType videoTrackType) {
        mVideoTrackType = videoTrackType;
    }

    @Override
    public VideoDimension getVideoDimension() {
        return mVideoDimension;
    }

    public void setVideoDimension(VideoDimension videoDimension) {
        mVideoDimension = videoDimension;
    }

    @Override
    public boolean isVideoStuck() {
        return mVideoBlocked;
    }

    public void setVideoBlocked(boolean blocked) {
        this.mVideoBlocked = blocked;
    }

    @Override
    public void attach(RenderViewGroup view, AVVideoQuality videoQuality) {
        if (null == view) {
            Log.e(TAG, "attach, view is null");
            return;
        }

        android.util.Log.d(TAG, "attach, rosterID=" + mParticipant.getParticipantId() + " view=" + view);
        // The duplicate check uses equals, so attaching the same view twice sends only one
        // request.
        if (mAttachedViews.contains(view)) {
            Log.w(TAG, "attach, view already attached");
            return;
        }

        // Without a joined provider the view is not recorded, so a later attach can try again.
        if (null == mVideoProvider.getAvProvider()) {
            Log.e(TAG, "attach, has not joined session");
            return;
        }
        mAttachedViews.add(view);

        mVideoProvider.getAvProvider().requestVideo(mParticipant.getParticipantId(), getInternalVideoQuality(videoQuality), view);
    }


    @Override
    public void detach(RenderViewGroup view) {
        if (null == view) {
            Log.e(TAG, "detach, view is null");
            return;
        }

        android.util.Log.d(TAG, "detach, rosterID=" + mParticipant.getParticipantId() + " view=" + view);

        if (mAttachedViews.isEmpty() || !mAttachedViews.contains(view)) {
            Log.e(TAG, "detach, does not contain the view");
            return;
        }

        if (null == mVideoProvider.getAvProvider()) {
            Log.e(TAG, "detach, has not joined session");
            return;
        }
        // The provider is unrequested before the view leaves the list. With no provider, the view
        // stays listed.
        mVideoProvider.getAvProvider().unRequestVideo(mParticipant.getParticipantId(), view);
        mAttachedViews.remove(view);
    }

    public void cleanup() {
        // With no provider, the list is left untouched and no unrequest calls are made.
        if (null == mVideoProvider.getAvProvider()) {
            Log.e(TAG, "cleanup, has not joined session");
            return;
        }

        for (ViewGroup view: mAttachedViews) {
            mVideoProvider.getAvProvider().unRequestVideo(mParticipant.getParticipantId(), view);
        }

        mAttachedViews.clear();
    }


    @Override
    public Participant getSender() {
        return mParticipant;
    }

    public void setParticipant(Participant participant) {
        this.mParticipant = participant;
    }

    private IMXAVConfig.MXAVMeetVideoQuality getInternalVideoQuality(AVVideoQuality videoQuality) {
        // Maps the public quality enum onto the provider's own. Low is the starting value for any
        // constant the switch does not list.
        IMXAVConfig.MXAVMeetVideoQuality internalVideoQuality = IMXAVConfig.MXAVMeetVideoQuality.Low;
        switch (videoQuality) {
            case kAVVideoLowQuality:
                internalVideoQuality = IMXAVConfig.MXAVMeetVideoQuality.Low;
                break;
            case kAVVideoStandardQuality:
                internalVideoQuality = IMXAVConfig.MXAVMeetVideoQuality.Standard;
                break;
            case KAVVideoHighQuality:
                internalVideoQuality = IMXAVConfig.MXAVMeetVideoQuality.High;
                break;
        }
        return internalVideoQuality;
    }

}
