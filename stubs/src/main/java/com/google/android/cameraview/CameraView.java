// Stand-in for the cameraview library's CameraView (com.google.android.cameraview), which no
// registry serves: a plain view for a device that has no camera, so the camera never opens and
// no preview frame or picture arrives.
package com.google.android.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {
    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;

    public abstract static class Callback {
        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }

    public interface PreviewCallback {
        void onDataAvailable(byte[] data, int cameraType, int width, int height, int displayOrientation);
    }

    private final List<Callback> callbacks = new ArrayList<Callback>();
    private PreviewCallback previewCallback;
    private int facing = FACING_BACK;
    private int flash;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** There is no camera to open. */
    public void start() {
    }

    public void stop() {
    }

    public boolean isCameraOpened() {
        return false;
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void setPreviewCallback(PreviewCallback callback) {
        this.previewCallback = callback;
    }

    public void setManualPreviewCallback(PreviewCallback callback) {
        this.previewCallback = callback;
    }

    /** Asks for one more preview frame; none comes without a camera. */
    public void nextPreviewFrame() {
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public int getFacing() {
        return facing;
    }

    public void setFlash(int flash) {
        this.flash = flash;
    }

    public int getFlash() {
        return flash;
    }

    /** Takes no picture: the camera is never open. */
    public void takePicture() {
    }
}
