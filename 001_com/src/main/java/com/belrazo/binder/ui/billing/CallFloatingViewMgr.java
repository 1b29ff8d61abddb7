/*
 * Keeps one floating call indicator alive outside any activity and fills it from a Bundle of call
 * details. showFloatView stores the Bundle and shows or refreshes the indicator with the peer name
 * and mute flag read from it. It then picks the activity's exit animation from the orientation
 * saved at the last destroyFloatView. destroyFloatView must record that orientation before
 * dropping the view, because getOrientation reads it from the view itself. The indicator is
 * created lazily and discarded on each destroy, so the next show builds a fresh one.
 */
package com.belrazo.binder.ui.billing;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.call.uc.CallFloatingView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

public class CallFloatingViewMgr {
    /**
     * Handed to each indicator this manager creates, at creation time.
     */
    private final CallFloatingView.OnFloatingViewListener listener;
    private static final String logTag = CallFloatingViewMgr.class.getSimpleName();
    /**
     * The current orientation of float view
     */
    private int floatingOrientation = 0;
    private Bundle arguments;
    private boolean showing;
    /**
     * Null until first shown and again after each destroy; ensureFloatView is the only place that
     * creates it.
     */
    protected CallFloatingView mCallIndicatorView;

    public CallFloatingViewMgr(CallFloatingView.OnFloatingViewListener listener) {
        this.listener = listener;
    }

    public static CallFloatingViewMgr createInstance(CallFloatingView.OnFloatingViewListener listener) {
        return new CallFloatingViewMgr(listener);
    }

    public void destroyFloatView()
    {
       showing = false;
       // Read before removeViews2 nulls the view; afterwards getOrientation would return 0 and the
       // next show would always use the case 0 animation.
       floatingOrientation = getOrientation();
       removeViews2();
    }

    public void showFloatView(Activity activity, Bundle arguments)
    {
        // Stored even when switchToFloating2 then rejects the call, so getArguments returns the
        // latest Bundle either way.
        this.arguments = arguments;

        Log.i(logTag, "showFloatView  mArguments==" + this.arguments);

        switchToFloating2(activity, arguments);

    }
    public Bundle getArguments() {

        Log.i(logTag, "getArguments  mArguments==" + arguments);
        return arguments;
    }

    /**
     * Hide the float view from window
     */
    private void removeViews2() {
        Log.d(logTag, "removeViews()");
        if (mCallIndicatorView != null) {
            // The view is hidden and the reference dropped, so ensureFloatView builds a new one on
            // the next show.
            mCallIndicatorView.setVisibility(View.GONE);
            mCallIndicatorView = null;
        }

    }

    private void ensureFloatView() {

        if (mCallIndicatorView == null) {
            mCallIndicatorView = createFloatView();
            // The listener is attached once, at creation; a reused view keeps it.
            mCallIndicatorView.setOnFloatingViewListener(this.listener);
        }
    }

    /**
     * Get the current orientation of float view
     *
     * @return the current orientation
     */
    private int getOrientation() {
        if (mCallIndicatorView != null) {
            return mCallIndicatorView.getOrientation();
        } else {
            // 0 with no view, which switchToFloating2 maps to the zoom_out_to_north_east exit.
            return 0;
        }
    }

    private String getPeerName() {
        if (arguments == null) {
            return null;
        }
        return arguments.getString("call_peer_name");
    }

    private boolean isMuted() {
        if (arguments == null) {
            // A missing Bundle and a missing key both count as not muted.
            return false;
        }
        return arguments.getBoolean("call_is_muted", false);
    }

    private void updateIndicator(String peerName, boolean isAudioMuted) {
        showing = true;
        ensureFloatView();
        mCallIndicatorView.updateView(peerName, isAudioMuted);
        // Visibility is set after updateView, so the indicator appears already showing the new
        // peer name and mute state.
        mCallIndicatorView.setVisibility(View.VISIBLE);
    }

    /*
     *  switch to floating
     */
    private void switchToFloating2(Activity activity, Bundle arguments) {

        // Both are required: the activity for the permission check and the transition, the Bundle
        // for the indicator content.
        if (activity == null || arguments == null) {
            Log.w(logTag, "switchToFloating(), invalid arguments!");
            return;
        }

        // When this returns false the indicator is neither created nor updated and no transition
        // is set.
        if (!AndroidUtils.isSystemAlertPermissionGranted(activity)) {
            Log.d(logTag, "switchToFloating(), the meet is ended.");
            return;
        }

        Log.d(logTag, "switchToFloating(), mFloatingOrientation={}", floatingOrientation);

        updateIndicator(getPeerName(), isMuted());

        // exit animation follows the last orientation of the float view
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
        }
    }

    private CallFloatingView createFloatView() {
        // Built on the application context rather than the passed activity, so the view does not
        // keep that activity alive.
        return new CallFloatingView(ApplicationDelegate.getContext());
    }
}
