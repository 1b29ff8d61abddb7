/*
 * Handles the result of an anonymous meet join started by VideoPreviewPresenterImpl. On success it
 * asks LiveMeetManager to join audio, and the nested audio callback then does the navigation. It
 * starts front-camera video only when withVideo was set. On failure it hides progress and passes
 * the code to showJoinError, unless the view is gone.
 */
package com.belrazo.binder.ui.meet.common;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mxvideo.util.MXCamerasUtil;

class VideoPreviewPresenterImpl$PresenterMeetJoinCallback implements LiveMeetManager.OnMeetJoinCallback {
    final boolean withVideo;
    final VideoPreviewPresenterImpl presenter;

    VideoPreviewPresenterImpl$PresenterMeetJoinCallback(VideoPreviewPresenterImpl videoPreviewPresenterImpl, boolean withVideo) {
        presenter = videoPreviewPresenterImpl;
        this.withVideo = withVideo;
    }

    public void onPersonalRoomJoined(LiveMeetManager.RoomStatus roomStatus) {

    }

    public void onMeetJoined(String meetId) {
        // Navigation waits for the audio join result instead of happening here.
        LiveMeetManager.getInst().joinAudio(false, true, new VideoPreviewPresenterImpl$PresenterMeetJoinCallback$AudioAutoJoinCallback(this, meetId));
        if (withVideo) {
            LiveMeetManager.getInst().startVideo(MXCamerasUtil.getFrontCameraId(), null);
        }
    }

    public void onMeetJoinFailed(int errorCode, String errorMsg) {
        if (presenter.view != null) {
            presenter.view.hideProgress();
            presenter.view.showJoinError(errorCode, errorMsg);
        }
    }
}
