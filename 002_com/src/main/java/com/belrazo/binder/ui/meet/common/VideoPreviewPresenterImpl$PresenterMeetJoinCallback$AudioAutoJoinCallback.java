/*
 * Completes an anonymous join once the automatic audio join settles. Success and failure both
 * navigate the presenter's view into the meet and hide progress, so an audio failure does not stop
 * entry. It reaches the view through the parent callback's presenter and does nothing once that
 * view has been cleared.
 */
package com.belrazo.binder.ui.meet.common;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.SessionError;

class VideoPreviewPresenterImpl$PresenterMeetJoinCallback$AudioAutoJoinCallback implements LiveMeetManager.OnAudioAutoJoinCallback {
    final VideoPreviewPresenterImpl$PresenterMeetJoinCallback callback;
    final String meetId;

    VideoPreviewPresenterImpl$PresenterMeetJoinCallback$AudioAutoJoinCallback(VideoPreviewPresenterImpl$PresenterMeetJoinCallback parent, String meetId) {
        callback = parent;
        this.meetId = meetId;
    }

    public void onAudioAutoJoined() {
        if (callback.presenter.view != null) {
            callback.presenter.view.navigateToMeet(meetId);
            callback.presenter.view.hideProgress();
        }
    }

    public void onAudioAutoJoinFailed(SessionError sessionError) {
        if (callback.presenter.view != null) {
            callback.presenter.view.navigateToMeet(meetId);
            callback.presenter.view.hideProgress();
        }
    }
}
