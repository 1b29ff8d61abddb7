/*
 * Abstract camera back end that a camera view drives: subclasses implement opening, closing,
 * facing, aspect ratio, focus, flash, capture and orientation, while the base class holds the
 * preview surface and the listener that receives camera events. The on-screen view always comes
 * from the preview supplied at construction.
 */
package com.belrazo.android.cameraview;

import android.view.View;

import java.util.Set;

abstract class CameraViewImpl {
    final protected PreviewImpl mPreview;

    protected final Callback mCallback;

    /**
     * Stored for subclasses to deliver frames to; the manual-callback and next-frame methods below
     * do nothing in this base class.
     */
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

    abstract boolean setAspectRatio(AspectRatio ratio);

    abstract AspectRatio getAspectRatio();

    abstract void setAutoFocus(boolean autoFocus);

    abstract boolean getAutoFocus();

    abstract void setFlash(int flash);

    abstract int getFlash();

    abstract void takePicture();

    abstract void setDisplayOrientation(int displayOrientation);

    public void setPreviewCallback(CameraView.PreviewCallback preview) {
        mPreviewCallback = preview;
    }

    public void setManualPreviewCallback(CameraView.PreviewCallback preview) {
    }

    public void nextPreviewFrame() {
    }

    /**
     * Events an implementation reports back: the camera opening, the camera closing, and the bytes
     * of a captured picture.
     */
    interface Callback {

        void onCameraOpened();

        void onCameraClosed();

        void onPictureTaken(byte[] data);

    }

}
