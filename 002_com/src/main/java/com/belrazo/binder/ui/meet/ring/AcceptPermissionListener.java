/*
 * Handles the permission result when an incoming meet call is accepted, acting once every
 * requested permission is granted. For a UC meet, it refuses to join while the device is in a
 * regular phone call and shows an alert whose cancel closes the ring screen. Otherwise it joins
 * the audio call and finishes the activity. For other meets, it stores the auto-join VOIP and
 * auto-start video settings as meet flags, then asks the activity's presenter to check joining by
 * the binder's session key.
 */
package com.belrazo.binder.ui.meet.ring;

import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

class AcceptPermissionListener implements PermissionHelper.ResultListener  {
    final MeetRingActivity activity;

    AcceptPermissionListener(MeetRingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAllPermissionsGranted(int requestCode) {
        if (activity.binder.isUCMeet()) {
            boolean inPhone = AndroidUtils.isPhoneInUse(activity);
            if (inPhone) {
                Log.w(MeetRingActivity.TAG, "startOrJoinCall: in system phone call, cannot start/join call");
                MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Unable_to_access_microphone),
                        new AlertCancelListener(this));
                return;
            }
            activity.joinAudioCall();
            activity.finish();
        } else {
            final boolean joinVOIP = MXUIFeatureConfig.hasAutoJoinVOIP();
            final boolean startVideo = MXUIFeatureConfig.hasAutoStartVideo();
            LiveMeetManager.getInst().setMeetFlags(joinVOIP, startVideo);

            if (activity.presenter != null) {
                activity.presenter.checkJoin(activity.binder.getSessionKey());
            }
        }
    }
}
