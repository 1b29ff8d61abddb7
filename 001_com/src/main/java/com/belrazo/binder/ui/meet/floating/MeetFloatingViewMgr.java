/*
 * Manages one app-wide floating indicator for a meeting that is running while its full meeting
 * screen is not showing. switchToFloating checks the activity, the meeting state and the overlay
 * permission, shows the indicator through showFloatIfAllowed, and then plays an exit animation
 * chosen by the stored orientation. switchToFullScreen records the indicator's orientation and
 * hands control back, either to a listener registered with the session controller or to the
 * meeting screen through Navigator, before removeViews tears the indicator down. floatMode and
 * floatView are the shared state: they are set together when the view is shown and cleared
 * together when it is removed.
 */
package com.belrazo.binder.ui.meet.floating;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.call.mxaudio.AudioCallManager;
import com.belrazo.binder.ui.call.uc.UCCallManager;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.util.Log;

public class MeetFloatingViewMgr {

    private static final String logTag = MeetFloatingViewMgr.class.getSimpleName();

    private static MeetFloatingViewMgr instance;

    private MeetFloatingViewMgr() {
    }


    /**
     * Creates the instance lazily on the first call; the second null check inside the lock stops
     * two threads that both saw null from each creating an instance.
     */
    public static MeetFloatingViewMgr getInstance() {
        if (instance == null) {
            synchronized (MeetFloatingViewMgr.class) {
                if (instance == null) {
                    instance = new MeetFloatingViewMgr();
                }
            }
        }
        return instance;
    }

    /**
     * Selects the exit animation in switchToFloating. It starts at 0 and changes only in
     * switchToFullScreen, which copies it from the float view, so a later switch to floating
     * animates toward where the indicator last sat.
     */
    private int floatingOrientation = 0;

    private boolean floatMode;

    private MeetFloatViewImpl floatView;

    private int panelId;

    public boolean isFloatMode() {
        return floatMode;
    }

    public void switchToFloating(int panelID, Activity activity) {
        if (activity == null) {
            Log.w(logTag, "switchToFloating(), <activity> cannot be null!");
            return;
        }
        // Proceeds only when a meeting is running and its full-screen UI is not showing; a
        // finished meeting or an active meeting screen returns here.
        if(!LiveMeetManager.isMeetInProgress() ||
          ( LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInst().isMeetUIActive() )) {
            Log.w(logTag, "switchToFloating(), the meet is ended.");
            return;
        }
        if(!AndroidUtils.isSystemAlertPermissionGranted(activity)) {
            Log.w(logTag, "switchToFloating(), the meet is ended.");
            return;
        }
        Log.i(logTag, "switchToFloating(), mFloatingOrientation={}", floatingOrientation);
        // Kept so that switchToFullScreen can reopen the meeting on the same panel.
        this.panelId = panelID;
        showFloatIfAllowed();
        // Each value from 0 to 7 picks one exit animation, for example 2 uses zoom_out_to_west;
        // any other value adds no override. The animation is applied even when showFloatIfAllowed
        // declined to show the view.
        switch (floatingOrientation){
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
        }
    }

    public void switchToFullScreen() {
        Log.d(logTag, "switchToFullScreen()");
        floatMode = false;
        // Must run before removeViews, which nulls floatView and would make getFloatingOrientation
        // fall back to 0.
        floatingOrientation = getFloatingOrientation();
        String userAgent = ApplicationDelegate.getInstance().getBizServerFactory().getProvider().getUserAgent();
        // With the SDK user agent, the host app supplies the full-screen switch through a listener
        // registered under the meeting id. A missing controller or listener throws before
        // removeViews runs.
        if("Belrazo SDK".equals(userAgent)) {
            MeetSessionControllerImpl sessionController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
            if(sessionController != null && sessionController.getSwitchToNormalViewActionListener() != null) {
                ((MeetSessionControllerImpl)sessionController).getSwitchToNormalViewActionListener().onAction(this.floatView, null);
            } else {
                throw new RuntimeException("MeetSessionController.setSwitchToNormalViewActionListener() must be not null!");
            }
        } else {
            Navigator.navigateToMeet(ApplicationDelegate.getContext(),panelId, floatingOrientation);
        }

        removeViews();
    }

    public void hideFloatView(){
        removeViews();
    }

    public void destroyFloatView(){
        hideFloatView();
    }
    public void showFloatView(){
        showFloatIfAllowed();
    }
    /**
     * Can be called repeatedly: floatMode is always reset, and the view cleanup runs only while a
     * view exists.
     */
    public void removeViews() {
        Log.d(logTag, "removeViews()");
        {
            floatMode = false;

            if(floatView != null) {
                floatView.setVisibility(View.GONE);
                floatView.removeBriefView();
                floatView.removeAvatarView();
                floatView = null;
            }
        }
    }

    /**
     * Inflates the indicator layout with no parent, and only when no view exists yet, so repeated
     * shows reuse the same view.
     */
    private void createFloatView() {
        if (floatView == null) {
            LayoutInflater inflater = LayoutInflater.from(ApplicationDelegate.getContext());
            floatView = (MeetFloatViewImpl) inflater.inflate(R.layout.layout_meet_indicator, null);
        }
    }

    private int getFloatingOrientation() {
        if(floatView == null) {
            return 0;
        } else {
            return floatView.getOrientation();
        }
    }


    /**
     * Each guard returns before floatMode is set, so floatMode keeps its old value when the
     * permission is missing or when a call or the meeting UI is in front.
     */
    private void showFloatIfAllowed() {
        if(!AndroidUtils.isSystemAlertPermissionGranted( ApplicationDelegate.getContext() )) {
            Log.w(logTag, "switchToFloating(), no permission to perform SYSTEM_ALERT_WINDOW");
            return;
        }
        if(UCCallManager.getInstance().isCallActive()) {
            Log.w(logTag, "show: ignore, uc call ui is active.");
            return;
        }
        if(AudioCallManager.getInstance().isCallActive()) {
            Log.w(logTag, "show: ignore, audio call ui is active.");
            return;
        }
        if(LiveMeetManager.getInst().isMeetUIActive()){
            Log.w(logTag, "show: ignore, meet ui is active.");
            return;
        }
        Log.i(logTag, "show");

        floatMode = true;
        {
            // updateView refreshes the content before the view becomes visible.
            createFloatView();
            floatView.updateView();
            floatView.setVisibility(View.VISIBLE);
        }
    }
}
