/*
 * Process-wide recording panel shown in its own system-alert window at the bottom centre of the
 * screen. getInstance creates the single instance lazily. initWindowParams prepares the window
 * layout, and initViews removes the panel from the window and resets it when it is marked
 * attached.
 */
package com.belrazo.binder.pageview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.widget.RecordPanel;

public class FloatingRecordPanel extends RecordPanel {

    /**
     * Volatile with a second null check inside the lock, so two threads calling getInstance
     * together get one instance. Later calls ignore the context they pass.
     */
    private static volatile FloatingRecordPanel instance = null;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private boolean attached;

    private FloatingRecordPanel(Context context) {
        super(context);
        super.setDraggable(false);
        initWindowParams();
    }

    public static FloatingRecordPanel getInstance(Context context) {
        if (instance == null) {
            synchronized (FloatingRecordPanel.class) {
                if (instance == null) {
                    instance = new FloatingRecordPanel(context);
                }
            }
        }

        return instance;
    }

    public void initViews() {
        // remove the view from window
        if (attached) {
            windowManager.removeView(this);
            super.reset();

            attached = false;
        }
    }

    public void initWindowParams() {
        // The window manager comes from the application context rather than the caller's, so it
        // does not depend on any one activity.
        windowManager = (WindowManager) ApplicationDelegate.getContext().getSystemService(Context.WINDOW_SERVICE);

        layoutParams = new WindowManager.LayoutParams();

        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        layoutParams.format = PixelFormat.RGBA_8888;

        // The panel never takes key focus, touches outside it pass to windows behind, and outside
        // touches are still reported to it as ACTION_OUTSIDE.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // show at bottom center
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    }
}
