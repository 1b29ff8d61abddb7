/*
 * Abstract camera backend behind CameraView. Subclasses implement opening, configuration and
 * capture, report lifecycle events and pictures through a Callback, and draw into a shared
 * PreviewImpl whose view getView returns. The preview frame callback is stored here, while the
 * manual preview and frame-stepping hooks do nothing unless a subclass overrides them.
 */
package com.google.android.cameraview;

import android.view.View;

import java.util.Set;

abstract class CameraViewImpl {

    /**
     * Events the backend sends to its owner when the camera opens, when it closes, and when the
     * bytes of a captured picture are ready.
     */
    interface Callback {

        void onCameraOpened();

        void onCameraClosed();

        void onPictureTaken(byte[] data);

    }

    protected final PreviewImpl mPreview;

    protected final Callback mCallback;

    protected CameraView.PreviewCallback mPreviewCallback;

    CameraViewImpl(Callback callback, PreviewImpl preview) {
        mCallback = callback;
        mPreview = preview;
    }

    View getView() {
        return mPreview.getView();
    }

    abstract boolean start();

    abstract void stop();

    abstract boolean isCameraOpened();

    abstract void setFacing(int facing);

    abstract int getFacing();

    abstract Set<AspectRatio> getSupportedAspectRatios();

    /**
     * @return {@code true} if the aspect ratio was changed.
     */
    abstract boolean setAspectRatio(AspectRatio ratio);

    abstract AspectRatio getAspectRatio();

    abstract void setAutoFocus(boolean autoFocus);

    abstract boolean getAutoFocus();

    abstract void setFlash(int flash);

    abstract int getFlash();

    abstract void takePicture();

    abstract void setDisplayOrientation(int displayOrientation);

    public void setPreviewCallback(CameraView.PreviewCallback callback) {
        mPreviewCallback = callback;
    }

    public void setManualPreviewCallback(CameraView.PreviewCallback callback) {}

    public void nextPreviewFrame() {}
}
