/*
 * Keeps process-wide state for the anonymous waiting room that outlives the fragment. It manages a
 * single Handler-based timer that ends the meet attempt after TIMEOUT and notifies one registered
 * listener. It also manages a small overlay bar added directly to the WindowManager while the room
 * is minimized. Tapping the bar removes it and reopens AnonymousWaitingRoomFragment with the
 * Bundle saved by showWaitingBar.
 */
package com.belrazo.binder.ui.meet.meetroom;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.SessionError;

public class MeetWaitingBarManager {
    /**
     * Created lazily with double-checked locking in getInstance.
     */
    private static MeetWaitingBarManager instance = null;
    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
     */
    public static final int TIMEOUT = 10 * 60 * 1000;

    private MeetWaitingBarManager() {
    }

    public static MeetWaitingBarManager getInstance() {
        if (instance == null) {
            synchronized (MeetWaitingBarManager.class) {
                if (instance == null) {
                    instance = new MeetWaitingBarManager();
                }
            }
        }
        return instance;
    }

    private View waitingBarView;
    private WindowManager windowManager;
    private ImageView waitingBarStatusImage;
    private Handler timeOutHandler;
    private WaitingJoinTimeOutListener timeOutListener;
    /**
     * The Bundle last passed to showWaitingBar, reused to rebuild the fragment when the bar is
     * tapped.
     */
    private Bundle arguments;

    public void showWaitingBar(Bundle args) {
        arguments = args;
        WindowManager.LayoutParams layoutParams = null;
        // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlays; older versions use
        // TYPE_SYSTEM_ALERT. Either way the bar is a non-focusable 60dp square.
        if (Build.VERSION.SDK_INT >= 26) {
            layoutParams = new WindowManager.LayoutParams(UIDevice.dip2px(ApplicationDelegate.getContext(), 60), UIDevice.dip2px(ApplicationDelegate.getContext(), 60), WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        } else {
            layoutParams = new WindowManager.LayoutParams(UIDevice.dip2px(ApplicationDelegate.getContext(), 60), UIDevice.dip2px(ApplicationDelegate.getContext(), 60), WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        }
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        LayoutInflater layoutInflater = LayoutInflater.from(ApplicationDelegate.getContext());
        // A new view is inflated on every call, so waitingBarView always refers to the most
        // recently added bar.
        waitingBarView = layoutInflater.inflate(R.layout.layout_waiting_room_minimize, null);
        waitingBarStatusImage = (ImageView) waitingBarView.findViewById(R.id.waiting_room_minimize_status);
        waitingBarStatusImage.setImageResource(R.drawable.waiting);
        waitingBarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeWaitingBar();
                UIDevice.showAdaptiveUI(ApplicationDelegate.getContext(), Navigator.getActivity(Navigator.STACK_ACTIVITY), AnonymousWaitingRoomFragment.class.getName(), arguments);
            }
        });
        // The WindowManager is fetched once from the application context and then reused for add
        // and remove.
        if (windowManager == null) {
            windowManager = (WindowManager) ApplicationDelegate.getContext().getSystemService(Context.WINDOW_SERVICE);
        }
        windowManager.addView(waitingBarView, layoutParams);
    }

    /**
     * Exceptions from removeView are swallowed, and the reference is cleared so a second call does
     * nothing.
     */
    public void removeWaitingBar() {
        try {
            if (windowManager != null && waitingBarView != null) {
                windowManager.removeView(waitingBarView);
                waitingBarView = null;
            }
        } catch (Exception exception) {
        }
    }

    public void setWaitingMessage(int resId) {
        if (waitingBarStatusImage != null) {
            // The message string is kept only as the image's tag while the icon switches to the
            // host-not-available drawable.
            waitingBarStatusImage.setTag(ApplicationDelegate.getString(resId));
            waitingBarStatusImage.setImageResource(R.drawable.host_not_available);
        }
    }

    /**
     * Schedules only when no handler exists, so repeated calls keep the first deadline. The
     * handler stays set after firing until removeWaitingTimer clears it.
     */
    public void handlerTimeOut() {
        if (timeOutHandler == null) {
            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one, such as the UI thread.
            timeOutHandler = new Handler();
            timeOutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The leave-or-end result is ignored, and the listener is notified right after
                    // the call is issued.
                    LiveMeetManager.getInst().leaveOrEndMeet(new ApiCallback<Void>() {
                        @Override
                        public void onCompleted(Void var) {
                        }

                        @Override
                        public void onFailed(SessionError error) {

                        }
                    });
                    if (timeOutListener != null) {
                        timeOutListener.waitingJoinTimeOut();
                    }
                }
            }, TIMEOUT);
        }
    }

    /**
     * Cancels any pending timeout and clears the handler so the next handlerTimeOut call schedules
     * a fresh ten-minute timer.
     */
    public void removeWaitingTimer() {
        if (timeOutHandler != null) {
            timeOutHandler.removeCallbacksAndMessages(null);
            timeOutHandler = null;
        }
    }

    public void setWaitingJoinTimeOutListener(WaitingJoinTimeOutListener timeOutListener) {
        this.timeOutListener = timeOutListener;
    }

    public interface WaitingJoinTimeOutListener {
        void waitingJoinTimeOut();
    }
}
