/*
 * Carries out the preview screen's three join requests through LiveMeetManager and reports back
 * through the attached view. The binder stored by initialize feeds the audio-call and regular meet
 * joins; the credential join uses only its own arguments. onViewCreate sets the view field and
 * cleanup clears it. Each use of the view checks for null, so results that arrive after cleanup
 * are dropped.
 */
package com.belrazo.binder.ui.meet.common;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.call.mxaudio.MXAudioCallManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.common.framework.R;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

public class VideoPreviewPresenterImpl implements VideoPreviewContract$Presenter {
    public static final String TAG = "VideoPreviewPresenterImpl";
    /**
     * Package-private so the join callback classes can reach it through their presenter reference.
     */
    VideoPreviewContract$View view = null;
    private UserBinder userBinder;

    private void showProgress() {
        if (view != null) {
            view.showProgress();
        }
    }

    private void hideProgress() {
        if (view != null) {
            view.hideProgress();
        }
    }

    public void joinAudioCall(final boolean withVideo) {
        // During a system phone call it shows the microphone alert and returns before any progress
        // or join starts.
        if (AndroidUtils.isPhoneInUse(ApplicationDelegate.getContext())) {
            Log.w(TAG, "joinMeet: in system phone call, cannot start/join call");
            if (view != null) {
                view.showAlert(ApplicationDelegate.getString(R.string.Unable_to_access_microphone));
            }
            return;
        }

        showProgress();
        // The same MeetImpl that is joined here is later passed to openAudioCall.
        final MeetImpl meetImpl = new MeetImpl(userBinder);
        LiveMeetManager.getInst().joinAudioCall(meetImpl, new ApiCallback<CallSession>() {
            public void onCompleted(CallSession callSession) {
                Log.i(TAG, "joinAudioCall: completed");
                if (withVideo) {
                    // Video starts only after the call session exists.
                    LiveMeetManager.getInst().startVideo(MXCamerasUtil.getFrontCameraId(), null);
                }
                MXAudioCallManager.getInstance().setCallSession(callSession);
                hideProgress();
                Bundle bundle = new Bundle();
                // The binder's owner is passed to the call screen as the peer under
                // call_peer_user.
                bundle.putParcelable("call_peer_user",
                        new UserImpl(userBinder.getOwner()));
                if (view != null) {
                    view.openAudioCall(meetImpl, bundle);
                }
            }

            public void onError(int errorCode, String errorMsg) {
                // Failures go to showJoinError, and codes it does not map get the generic message.
                Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                hideProgress();
                if (view != null) {
                    view.showJoinError(errorCode, errorMsg);
                }
            }
        });
    }

    public void initialize(UserBinder binder) {
        userBinder = binder;
    }

    public void cleanup() {
        view = null;
    }

    public void onViewCreate(VideoPreviewContract$View view) {
        this.view = view;
    }

    public void onViewDestroy() {

    }

    public void joinMeet(final boolean withVideo) {
        // With a meet already in progress this returns silently, showing neither progress nor an
        // error.
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }
        Log.d(TAG, "joinMeet meetId" + userBinder.getSessionKey());
        // An empty or null session key also returns silently. The key is the meet ID handed to
        // LiveMeetManager.
        if (TextUtils.isEmpty(userBinder.getSessionKey())) {
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInst().joinMeet(userBinder.getSessionKey(),
                new LiveMeetManager.OnMeetJoinCallback() {
                    public void onMeetJoined(String meetId) {
                        // Here withVideo is recorded as a meet flag rather than started through
                        // startVideo as on the other paths.
                        LiveMeetManager.getInst().setMeetFlags(true, withVideo);
                        if (view != null) {
                            view.navigateToMeet(meetId);
                            view.hideProgress();
                        }
                    }

                    public void onPersonalRoomJoined(LiveMeetManager.RoomStatus roomStatus) {

                    }

                    public void onMeetJoinFailed(int errorCode, String errorMsg) {
                        if (view != null) {
                            view.hideProgress();
                            view.showJoinError(errorCode, errorMsg);
                        }
                    }
                }, null);
    }

    /**
     * The outcome goes to PresenterMeetJoinCallback, which joins audio and optionally video before
     * navigating. LiveMeetManager takes the arguments as sessionCode, userName, email, password,
     * in that order.
     */
    public void joinMeet(String email, String userName, String password, String sessionCode, boolean withVideo) {
        LiveMeetManager.getInst()
                .joinSessionAsAnonymousForApp(sessionCode, userName, email, password, new VideoPreviewPresenterImpl$PresenterMeetJoinCallback(this, withVideo));
    }
}
