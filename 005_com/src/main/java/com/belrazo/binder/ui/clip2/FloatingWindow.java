/*
 * Shows a small camera preview in an overlay window above other apps, which the user can drag or
 * ask to maximize. The constructor sizes the window from the screen, inflates the preview layout
 * and wires the touch and click handlers. show attaches the window and starts the camera, and hide
 * stops the camera and detaches the window; mIsAttached keeps each from acting twice. onTouch
 * records the grab point on down and repositions the window on each move or up. Clicks on the
 * maximize button go to the listener set by the owning service.
 */
package com.belrazo.binder.ui.clip2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.google.android.cameraview.CameraView;
import com.belrazo.core.R;
import com.belrazo.util.Log;

public class FloatingWindow implements View.OnTouchListener, View.OnClickListener {

    /**
     * Static but overwritten by every constructor, so all instances share the most recently
     * computed size.
     */
    private static int INITIAL_WIDTH = 210;
    private static int INITIAL_HEIGHT = 280;

    private final Context context;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private final ImageButton maxButton;
    private final Point screenSize = new Point();
    private final CameraView cameraView;
    private final View rootView;

    private FloatingWindowService.OnFloatingWindowListener floatingWindowListener;
    private boolean mIsAttached;

    private int rawX;
    private int rawY;
    private int downX;
    private int downY;
    private int margin;
    private int statusBarHeight;

    public FloatingWindow(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(screenSize);
        // The height is a third of the shorter screen side and the width is three quarters of
        // that, so a 1080 x 1920 screen gives a window 270 wide and 360 tall.
        int smallSize = Math.min(screenSize.x, screenSize.y) / 3;
        INITIAL_WIDTH = smallSize * 3 / 4;
        INITIAL_HEIGHT = smallSize;
        Log.i("FloatingWindow", "FloatingWindow: INITIAL_WIDTH={}, INITIAL_HEIGHT={}", INITIAL_WIDTH,
                INITIAL_HEIGHT);
        layoutParams = createLayoutParams(INITIAL_WIDTH, INITIAL_HEIGHT);

        View view = LayoutInflater.from(context).inflate(R.layout.layout_camera_view, null);
        rootView = view;
        final CameraView cameraView = view.findViewById(R.id.camera);
        this.cameraView = cameraView;
        cameraView.setOnTouchListener(this);

        if (cameraView != null)
            cameraView.addCallback(cameraCallback);

        maxButton = view.findViewById(R.id.btn_max);
        maxButton.setOnClickListener(this);

        final float scale = context.getResources().getDisplayMetrics().density;
        // Converts 13 dp to pixels with rounding; density 3 gives 39. updatePosition subtracts it
        // from both coordinates.
        margin = (int) (13f * scale + 0.5f);
    }

    /**
     * Registered in the constructor and removed in hide.
     */
    private CameraView.Callback cameraCallback = new CameraView.Callback() {

        @Override
        public void onCameraOpened(CameraView cameraView) {

        }

        @Override
        public void onCameraClosed(CameraView cameraView) {

        }

        @Override
        public void onPictureTaken(CameraView cameraView, byte[] buffer) {

        }
    };

    private static WindowManager.LayoutParams createLayoutParams(int width, int height) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;

        // Android O and later require TYPE_APPLICATION_OVERLAY for windows drawn over other apps,
        // and older releases use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // The window never takes key focus, and touches outside it pass to the windows below, so
        // the app underneath stays usable.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;

        layoutParams.format = PixelFormat.RGBA_8888;
        // The window starts in the top right corner, 100 px down. updatePosition later switches to
        // left-top gravity so that x and y become absolute positions.
        layoutParams.gravity = Gravity.END | Gravity.TOP;
        layoutParams.y = 100;

        return layoutParams;
    }

    private void updatePosition() {
        // Places the window so the grab point stays under the finger, then subtracts the margin
        // and the status bar height. Raw (500, 800), grab point (50, 60), margin 39 and status bar
        // 72 give x 411 and y 629.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = rawX - downX - margin;
        layoutParams.y = rawY - downY - margin - statusBarHeight;
        windowManager.updateViewLayout(rootView, layoutParams);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Clicks are ignored until a listener is set. The listener receives the current camera
        // facing.
        if (id == R.id.btn_max && floatingWindowListener != null) {
            floatingWindowListener.onFloatingWindowMaximized(view, cameraView.getFacing());
        }
    }

    public void show(int facing) {
        Log.i("FloatingWindow", "show: cameraId={}, mIsAttached={}", facing, mIsAttached);

        // Guarded because adding a view that is already attached to the window manager throws.
        if (!mIsAttached) {
            if (cameraView != null) {
                cameraView.setFacing(facing);
                // The camera starts before the view is attached, and a camera that is already open
                // is left running.
                if (!cameraView.isCameraOpened())
                    cameraView.start();
            }

            windowManager.addView(rootView, layoutParams);
            windowManager.updateViewLayout(rootView, layoutParams);

            mIsAttached = true;
        }
    }

    public void hide() {
        Log.i("FloatingWindow", "hide: mIsAttached={}", mIsAttached);

        // Stops the camera before removing the view. Calling hide while not attached does nothing.
        if (mIsAttached) {
            if (cameraView != null) {
                cameraView.stop();
                cameraView.removeCallback(cameraCallback);
            }

            windowManager.removeView(rootView);
            mIsAttached = false;
        }
    }

    public void setOnFloatingWindowListener(FloatingWindowService.OnFloatingWindowListener floatingWindowListener) {
        this.floatingWindowListener = floatingWindowListener;
    }

    public int getFacing() {
        // Returns -1 when the layout has no camera view.
        return cameraView != null ? cameraView.getFacing() : -1;
    }

    public void setFacing(int facing) {
        Log.i("FloatingWindow", "setFacing: facing={}", facing);
        if (cameraView != null)
            cameraView.setFacing(facing);
    }

    public void onConfigurationChanged(Configuration configuration) {
        // Refreshes only the stored screen size; the window keeps its size and position.
        windowManager.getDefaultDisplay().getSize(screenSize);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Raw coordinates are stored for every action, so updatePosition always uses the finger's
        // latest screen position.
        rawX = (int) event.getRawX();
        rawY = (int) event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // getX and getY are relative to the touched view, which gives the grab point
                // inside the window.
                downX = (int) event.getX();
                downY = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                updatePosition();
                break;
        }

        // Consuming every event, including down, keeps the later move and up events coming to this
        // listener.
        return true;
    }

    public boolean isCameraOpened() {
        return cameraView != null && cameraView.isCameraOpened();
    }

    public CameraView getCameraView() {
        return cameraView;
    }

    public void setStatusBarHeight(int statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }
}
