/*
 * Singleton that owns the floating meet indicator shown as a system overlay and switches between
 * it and the full-screen meet screen. switchToFloating records the orientation of the full-screen
 * page, shows the float view and plays an exit animation chosen by the orientation saved on the
 * last return. switchToFullScreen saves the float view's orientation, routes back to whichever
 * screen applies and tears the float view down. floatMode records whether the overlay is meant to
 * be showing. A reconnecting alert is hidden around the switch back and shown again after a delay
 * if reconnecting persists.
 */
package com.belrazo.binder.ui.meet.floating;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.call.mxaudio.MXAudioCallManager;
import com.belrazo.binder.ui.call.uc.PBXCallManager;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.util.Log;

public class MeetFloatingViewMgr {

    private static final String LOG_TAG = "MeetFloatingViewMgr";
    /**
     * The singleton holds an inflated view, hence the suppressed lint warning.
     */
    @SuppressLint("StaticFieldLeak")
    private static MeetFloatingViewMgr instance;
    /**
     * Inflated on demand and set to null by removeViews, so each show after a removal inflates a
     * fresh view.
     */
    private MeetFloatViewImpl floatView;
    private boolean floatMode;
    /**
     * The requestedOrientation given to switchToFloating, handed back to Navigator when returning
     * to full screen.
     */
    private int meetOrientation;
    /**
     * Orientation read from the float view at the last switchToFullScreen; it starts at 0 and
     * selects the exit animation in switchToFloating.
     */
    private int floatingOrientation = 0;

    /**
     * The same listener instance is used to show and to dismiss the alert, which lets
     * dismissAlertByListener find it; cancelling stops the reconnect.
     */
    private final MXAlertDialog.OnAlertDialogListener reconnectingAlertListener = new MXAlertDialog.OnAlertDialogListener() {

        @Override
        public void onCancelled() {
            LiveMeetManager.getInst().cancelReconnect();
        }

    };


    private MeetFloatingViewMgr() {

    }

    public static MeetFloatingViewMgr getInstance() {
        if (instance == null) {
            synchronized (MeetFloatingViewMgr.class) {
                if (instance == null)
                    instance = new MeetFloatingViewMgr();
            }
        }
        return instance;
    }

    private void ensureFloatView() {

        if (floatView == null) {
            // Inflated with the application context and no parent.
            floatView = (MeetFloatViewImpl) LayoutInflater.from(ApplicationDelegate.getContext()).inflate(R.layout.layout_meet_indicator, null);
        }
    }

    private int getFloatOrientation() {
        if (floatView == null) {
            // Returns 0 when no float view exists, the same as the initial floatingOrientation.
            return 0;
        }
        return floatView.getOrientation();
    }

    private void showFloatViewIfPermitted() {
        // floatMode is set only after both the overlay-permission and meet-UI checks pass;
        // updateView refreshes content before the view becomes visible.
        if (!AndroidUtils.isSystemAlertPermissionGranted(ApplicationDelegate.getContext())) {
            Log.w(LOG_TAG, "switchToFloating(), no permission to perform SYSTEM_ALERT_WINDOW");
            return;
        }

        if (LiveMeetManager.getInst().isMeetUIActive()) {
            Log.w(LOG_TAG, "show: ignore, meet ui is active.");
            return;
        }

        Log.i(LOG_TAG, "show");
        floatMode = true;
        ensureFloatView();
        floatView.updateView();
        floatView.setVisibility(View.VISIBLE);
    }

    public boolean isFloatMode() {
        return floatMode;
    }

    /**
     * 切换浮动会议工具条。
     *
     * @param requestedOrientation 原来页面全屏时的模式
     * @param activity             当前显示会议的Activity对象
     */
    public void switchToFloating(int requestedOrientation, Activity activity) {

        if (activity == null) {
            Log.w(LOG_TAG, "switchToFloating(), <activity> cannot be null!");
            return;
        }

        // Returns with no state change and no animation if the meet is over, the meet UI is in
        // front, or overlay permission is missing.
        if (!LiveMeetManager.isMeetInProgress() || LiveMeetManager.getInst().isMeetUIActive() ||
                !AndroidUtils.isSystemAlertPermissionGranted(activity)) {
            Log.i(LOG_TAG, "switchToFloating: meet in-progress={}", LiveMeetManager.isMeetInProgress());
            Log.i(LOG_TAG, "switchToFloating: meet ui active={}", LiveMeetManager.getInst().isMeetUIActive());
            Log.w(LOG_TAG, "switchToFloating(), the meet is ended.");
            return;
        }

        Log.i(LOG_TAG, "switchToFloating(), mFloatingOrientation={}", floatingOrientation);
        meetOrientation = requestedOrientation;
        showFloatViewIfPermitted();

        // Orientations 0 to 7 each map to one animation; any other value leaves the default
        // transition. For example, if the float view last reported 3, the next switch plays
        // zoom_out_to_south_west.
        switch (floatingOrientation) {
            case 0:
                activity.overridePendingTransition(0, R.anim.zoom_out_to_north_east);
                break;
            case 1:
                activity.overridePendingTransition(0, R.anim.zoom_out_to_north_west);
                break;
            case 2:
                activity.overridePendingTransition(0, R.anim.zoom_out_to_west);
                break;
            case 3:
                activity.overridePendingTransition(0, R.anim.zoom_out_to_south_west);
                break;
            case 4:
                activity.overridePendingTransition(0, R.anim.zoom_out_to_south_east);
                break;
            case 5:
                activity.overridePendingTransition(0, R.anim.zoom_out_to_east);
                break;
            case 6:
                activity.overridePendingTransition(0, R.anim.zoom_in_from_south);
                break;
            case 7:
                activity.overridePendingTransition(0, R.anim.zoom_in_from_north);
                break;
            default:
                break;
        }
    }

    public void switchToFullScreen() {

        Log.d(LOG_TAG, "switchToFullScreen()");
        if (LiveMeetManager.getInst().isReconnecting()) {
            hideReconnectingView();
        }
        floatMode = false;
        // Must be read before removeViews sets floatView to null, or getFloatOrientation would
        // return 0.
        floatingOrientation = getFloatOrientation();


        ApplicationDelegate.getInstance().getBizServerFactory().getProvider().getUserAgent();
        // Destination priority: the MeetSessionController's switch-to-normal listener, then an
        // active audio call, then a PBX call, then the meet screen. If a controller exists without
        // a listener, only a warning is logged and no navigation happens.
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl)
                ActionListenerManager.getInstance().getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
        if (controller != null) {
            if (controller.getSwitchToNormalViewActionListener() != null)
                controller.getSwitchToNormalViewActionListener().onAction(floatView, null);
            else
                Log.w(LOG_TAG, "MeetSessionController.setSwitchToNormalViewActionListener() must be not null!");
        } else if (MXAudioCallManager.getInstance().getCallSession() != null) {
            Navigator.backToAudioCall(ApplicationDelegate.getContext(), meetOrientation, floatingOrientation);
        } else if (PBXCallManager.getInstance().getCallSession() != null) {
            Navigator.backToPBXCall(ApplicationDelegate.getContext(), meetOrientation, floatingOrientation);
        } else {
            Navigator.backToMeet(ApplicationDelegate.getContext(), meetOrientation, floatingOrientation);
        }

        // Runs after navigation so the listener receives the live floatView.
        removeViews();

        if (LiveMeetManager.getInst().isReconnecting()) {
            // After 2300 ms the alert is shown again only if still reconnecting; the no-argument
            // Handler needs a Looper on the calling thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (LiveMeetManager.getInst().isReconnecting()) {
                        showReconnectingView();
                    }
                }
            }, 2300);
        }
    }

    public void hideFloatView() {
        removeViews();
    }

    public void destroyFloatView() {
        // Identical to hideFloatView.
        hideFloatView();
    }

    public void showFloatView() {
        showFloatViewIfPermitted();
    }

    public void removeViews() {
        Log.d(LOG_TAG, "removeViews()");

        // Clears floatMode even when no float view exists.
        floatMode = false;
        if (floatView != null) {
            floatView.setVisibility(View.GONE);
            floatView.removeBriefView();
            floatView.removeAvatarView();

            floatView = null;
        }
    }

    public void showReconnectingView() {
        Log.d(LOG_TAG, "showReconnectingView");
        MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                ApplicationDelegate.getString(R.string.Reconnecting),
                R.string.Cancel, reconnectingAlertListener);
    }

    public void hideReconnectingView() {
        Log.d(LOG_TAG, "hideReconnectingView");
        MXAlertDialog.dismissAlertByListener(reconnectingAlertListener);
    }

}
