/*
 * Hosts one FloatingWindow for as long as the service lives and exposes it to bound clients.
 * Binding shows the window using the camera id and status bar height from the intent extras. The
 * binder returns the service itself, so clients can read or change the camera facing, set the
 * listener or stop the camera. onDestroy hides and drops the window, after which most accessors
 * return -1, null or false.
 */
package com.belrazo.binder.ui.clip2;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;

import com.google.android.cameraview.CameraView;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.util.Log;

public class FloatingWindowService extends Service {

    /**
     * Both extras are read in onBind. The camera id defaults to the front camera and the status
     * bar height to 0.
     */
    public static final String EXTRA_CAMERA_ID = "cameraId";
    public static final String STATUS_BAR_HEIGHT = "statusBarHeight";

    private FloatingWindow floatingWindow;

    public interface OnFloatingWindowListener {

        int getRecordingBarHeight();

        void onFloatingWindowMaximized(View view, int facing);
    }

    @Override
    public void onCreate() {
        Log.i("FloatingWindowService", "onCreate");
        super.onCreate();
        floatingWindow = new FloatingWindow(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("FloatingWindowService", "onStartCommand: intent={}", intent);
        // Starting the service does nothing beyond asking to be recreated if killed; the window is
        // shown only on bind.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i("FloatingWindowService", "onDestroy");
        super.onDestroy();
        floatingWindow.hide();
        floatingWindow = null;
    }

    public void setOnFloatingWindowListener(OnFloatingWindowListener listener) {
        if (floatingWindow != null) {
            floatingWindow.setOnFloatingWindowListener(listener);
        }
    }

    public int getCameraFacing() {
        return floatingWindow != null ? floatingWindow.getFacing() : -1;
    }

    public void setFacing(int facing) {
        if (floatingWindow != null) {
            floatingWindow.setFacing(facing);
        }
    }

    public CameraView getCameraView() {
        return floatingWindow != null ? floatingWindow.getCameraView() : null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("FloatingWindowService", "onBind");

        if (intent != null) {
            int cameraId = intent.getIntExtra(EXTRA_CAMERA_ID, MXCamerasUtil.getFrontCameraId());
            int statusBarHeight = intent.getIntExtra(STATUS_BAR_HEIGHT, 0);
            if (floatingWindow != null) {
                // show does not read the status bar height, since only dragging uses it, so
                // setting it afterwards is enough.
                floatingWindow.show(cameraId);
                floatingWindow.setStatusBarHeight(statusBarHeight);
            }
        }

        // A new binder is created on each call, and every binder returns this same service
        // instance.
        return new FloatingWindowBinder();
    }

    public boolean isCameraOpened() {
        return floatingWindow != null && floatingWindow.isCameraOpened();
    }

    public void stopCamera() {
        floatingWindow.hide();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        android.util.Log.i("FloatingWindowService", "onConfigurationChanged(Configuration)");
        floatingWindow.onConfigurationChanged(configuration);
    }

    /**
     * Lets clients in the same process call the service's methods directly.
     */
    public class FloatingWindowBinder extends Binder {

        public FloatingWindowService getFloatingWindowService() {
            return FloatingWindowService.this;
        }
    }
}
