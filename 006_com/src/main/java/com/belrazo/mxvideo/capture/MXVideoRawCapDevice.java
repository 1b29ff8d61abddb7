/*
 * Captures camera preview frames through the legacy android.hardware.Camera API and hands each one
 * to native code along with its size, pixel format and rotation. The constructor opens the camera.
 * setFormat records the requested size, picks a supported preview size and reports the size
 * actually used through SetActualCaptureFormat. startCapture queues reusable buffers against an
 * offscreen SurfaceTexture and starts preview; each frame then arrives in onPreviewFrame, is
 * forwarded by onFrameData, and its buffer is requeued. A null frame marks the current size as
 * unusable and rebuilds the camera with the next candidate, and since stopCapture releases the
 * camera, a later startCapture reopens it and reapplies the requested size.
 */
package com.belrazo.mxvideo.capture;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.belrazo.mxvideo.MXCPUMemoryUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the preview callback; onPreviewFrame and the start and stop methods share the
 * instance lock, so frame handling and restarts do not interleave.
 */
public class MXVideoRawCapDevice implements Camera.PreviewCallback {

    private Camera mCamera;
    private int mCameraId;
    private int mVideoType;
    private int mWidth;
    private int mHeight;
    private int mFrameRate;
    /**
     * Target time per frame in ms, set as 1000 / mFrameRate in setFormat and raised in onFrameData
     * when native processing runs slower.
     */
    private int mIntervalMS;
    private long mLastTick;
    /**
     * Size requested by setFormat; mWidth and mHeight hold the size actually chosen, which may
     * differ.
     */
    private int mNativeWidth;
    private int mNativeHeight;
    private int mScreenOrientation;
    private int mDeviceOrientation;
    private int mCameraFacing;
    private int mNativeRawDeviceHandle;
    private boolean mStartPreview;
    private SurfaceTexture mDummySurfaceTexture;

    private Context mAppContext;
    private static final String TAG = MXVideoRawCapDevice.class.getSimpleName();

    /**
     * Passes one frame to native code; videoOrientation is the value from getVideoOrientation.
     */
    private native void UpdateCaptureData(int nativeHandle, byte[] frameData, int width, int height, int videoType, int videoOrientation);

    private native void SetActualCaptureFormat(int nativeHandle, int actualWidth, int actualHeight, int actualType);

    private native void SetScreenOrientation(int nativeHandle, int screenOrientation);

    private void onFrameData(byte[] data) {
        if (null == data) {
            Log.w(TAG, "onFrameData, can't capture frame data");
            return;
        }

        long startTick = System.currentTimeMillis();

        // Display rotation is read on every frame, so turning the device during capture shows up
        // in the next frame's orientation.
        final int screenRotation = mDisplay.getRotation();
        switch (screenRotation) {
        case Surface.ROTATION_0:
            mScreenOrientation = 0;
            break;
        case Surface.ROTATION_90:
            mScreenOrientation = 90;
            break;
        case Surface.ROTATION_180:
            mScreenOrientation = 180;
            break;
        case Surface.ROTATION_270:
            mScreenOrientation = 270;
            break;
        }

        UpdateCaptureData(mNativeRawDeviceHandle, data, mWidth, mHeight, mVideoType, getVideoOrientation());

        long takeT = System.currentTimeMillis() - startTick;
        // Adding and then halving weights the newest call and the old average equally: an average
        // of 40 and a 60 ms call give 50.
        mAvgUpdateTicks += takeT;
        mAvgUpdateTicks /= 2;
        // Once the average reaches the interval, the interval becomes the average plus 50 ms; an
        // interval of 41 and an average of 50 give 100.
        if (mAvgUpdateTicks >= mIntervalMS) {
            Log.w(TAG, "onFrameData, need update IntervalMS take=" + takeT + " mIntervalMS="
                    + mIntervalMS + " mAvgUpdateTicks=" + mAvgUpdateTicks);

            //reset IntervalMS by real device capture time
            mIntervalMS = (int) (mAvgUpdateTicks + 50);
        }
    }

    @Override
    public synchronized void onPreviewFrame(byte[] data, Camera camera) {
        long curTick = System.currentTimeMillis();

        onFrameData(data);
        mLastTick = curTick;

        // With setPreviewCallbackWithBuffer the camera only fills queued buffers, so each one is
        // handed back here to keep the rotation going; with none queued, frames are dropped.
        if (mCamera != null) {
            mCamera.addCallbackBuffer(data);
        }

        if (null == data) {
            //can't capture any frame with current settings, reset to next avaliable settings
            String invalidSize = "" + mWidth + "_" + mHeight;
            Log.w(TAG, "onPreviewFrame invalid capture size" + invalidSize + " try next one");
            // The key has the form width_height, such as 640_480, matching the strings
            // getOptimalCaptureSize compares against.
            mInvalidSizes.add(invalidSize);
            tryNextAvaiableFormat();
            return;
        }
    }

    private Display mDisplay;

    private static final int NUM_CAPTURE_BUFFERS = 3;

    /**
     * Opens the camera at once through init; init's result is ignored, so a failed open leaves
     * mCamera null until startCapture tries again.
     */
    public MXVideoRawCapDevice(int cameraId, Context context, int nativeHandle) {
        Log.d(TAG, "MXVideoRawCapDevice cameraId=" + cameraId + " nativeHandle=" + nativeHandle);

        mCameraId = cameraId;

        mStartPreview = false;
        mAppContext = context;
        final WindowManager wm = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
        mDisplay = wm.getDefaultDisplay();

        mNativeRawDeviceHandle = nativeHandle;

        mIntervalMS = 0;
        mLastTick = 0;
        mAvgUpdateTicks = 0;
        mDeviceOrientation = 0;
        mCameraFacing = 0;

        init();
    }

    private static final int[] ROTATION_QUERYTABLE =
            new int[] { 0, 0, 0, 90, 90, 90, 90, 90, 90, 180, 180, 180, 180, 180, 180, 270, 270,
                    270, 270, 270, 270, 0, 0, 0 };

    /**
     * Derives the display's natural orientation: rotation 0 or 180 with a landscape configuration,
     * or 90 or 270 with a portrait one, means naturally landscape; every other combination reports
     * portrait.
     */
    public int getDeviceDefaultOrientation() {
        WindowManager windowManager = (WindowManager) mAppContext
                .getSystemService(Context.WINDOW_SERVICE);

        Configuration config = mAppContext.getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    public boolean init() {
        Log.w(TAG, "init camera: " + mCameraId);

        setFrameRateByCPU();

        // The offscreen texture gives startPreview a target without any visible view; startCapture
        // attaches it.
        mDummySurfaceTexture = new SurfaceTexture(42);

        boolean ret = openCamera(mCameraId);
        if (ret) {
            Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, info);

            // Sensor mounting angle and facing are kept for getVideoOrientation.
            mDeviceOrientation = info.orientation;
            mCameraFacing = info.facing;

            return true;
        } else {
            return false;
        }
    }

    /**
     * When preview is running, stopCapture already releases the camera; the release here covers a
     * camera that was opened but never started.
     */
    public void uninit() {

        Log.w(TAG, "uninit1 mCameraId=" + mCameraId);
        stopCapture();

        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }

        Log.w(TAG, "uninit End");
    }

    /**
     * Preview sizes, as width_height strings, that produced null frames; they persist across
     * camera rebuilds for the life of this object.
     */
    private List<String> mInvalidSizes = new ArrayList<String>();
    private long mAvgUpdateTicks;

    public synchronized boolean startCapture() {

        Log.w(TAG, "startCapture mStartPreview=" + mStartPreview);

        if (mStartPreview) {
            Log.w(TAG, "startCapture already started");
            return true;
        }

        // stopCapture releases the camera, so a restart reopens it and reapplies the requested
        // size before preview.
        if (mCamera == null) {
            if (!openCamera(mCameraId)) {
                Log.e(TAG, "startCapture Fali to open camera!!!");
                return false;
            }
            setFormatInternal(mNativeWidth, mNativeHeight);
        }

        try {
            mCamera.setPreviewTexture(mDummySurfaceTexture);

            //we need manually add callback buffer queue if we use setPreviewCallbackWithBuffer
            int bytesPerPixel = (ImageFormat.getBitsPerPixel(mVideoType) + 7) / 8;
            // For NV21, getBitsPerPixel gives 12, rounded up to 2 bytes, so a 640x480 buffer is
            // 614400 bytes, covering the 460800-byte frame.
            int bufSize = mWidth * mHeight * bytesPerPixel;
            for (int i = 0; i < NUM_CAPTURE_BUFFERS; i++) {
                mCamera.addCallbackBuffer(new byte[bufSize]);
            }

            mCamera.setPreviewCallbackWithBuffer(this);

            mCamera.startPreview();

            mStartPreview = true;

            Log.w(TAG, "startCapture successfully started");
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    public synchronized boolean stopCapture() {

        Log.w(TAG, "stopCapture mStartPreview=" + mStartPreview);

        if (mStartPreview == false) {
            return false;
        }

        // Cleared first, so a repeated call, such as the one from uninit, returns false without
        // touching the camera.
        mStartPreview = false;

        if (mCamera != null) {
            try {
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        Log.w(TAG, "stopCapture done");

        return true;
    }

    /**
     * Overwrites mFrameRate: 5 fps on two or fewer cores, otherwise 24.
     */
    private void setFrameRateByCPU() {
        int cpuCores = MXCPUMemoryUtil.getNumCores();
        if (cpuCores <= 2) {
            mFrameRate = 5;
        } else {
            mFrameRate = 24;
        }
    }

    /**
     * Pairs the supported picture size at index size with the current frame rate; returns null
     * when the index is past the end. Needs an open camera.
     */
    public MXCameraCapability getCameraCapability(int size) {

        MXCameraCapability cameraCap = new MXCameraCapability();
        List<Camera.Size> sizes = mCamera.getParameters().getSupportedPictureSizes();
        if (sizes.size() > size) {
            cameraCap.height = sizes.get(size).height;
            cameraCap.width = sizes.get(size).width;
            cameraCap.fps = mFrameRate;
        } else {
            cameraCap = null;
        }
        return cameraCap;
    }

    public void setFormat(int videoType, int width, int height, int frameRate) {
        Log.w(TAG, "setFormat videoType=" + videoType + " width=" + width + " height=" + height
                + " frameRate=" + frameRate);

        mNativeWidth = width;
        mNativeHeight = height;

        mVideoType = ImageFormat.NV21;
        mVideoType = videoType;

        mFrameRate = frameRate;
        if (mFrameRate == 0) {
            //set default frame rate
            mFrameRate = 15;
        }

        // This replaces the requested or default rate with the core-based one, so mIntervalMS
        // comes out as 1000 / 5 = 200 or 1000 / 24 = 41 with integer division.
        setFrameRateByCPU();
        mIntervalMS = 1000 / mFrameRate;

        setFormatInternal(mNativeWidth, mNativeHeight);
    }

    /**
     * With no open camera only the target size is stored; startCapture calls this again after
     * opening.
     */
    private void setFormatInternal(int width, int height) {
        mWidth = width;
        mHeight = height;

        if (mCamera != null) {

            Camera.Parameters parameters = mCamera.getParameters();

            List<Integer> supportedFormats = parameters.getSupportedPictureFormats();

            Log.d(TAG, "setFormat supportedFormats=" + supportedFormats);

            if (supportedFormats.contains(mVideoType)) {
                Log.d(TAG, "The type=" + mVideoType + " is included by current device");
            }

            parameters.setPreviewFormat(mVideoType);

            List<int[]> fpsList = parameters.getSupportedPreviewFpsRange();
            for (int[] fpsRange : fpsList) {
                int minFps = fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
                Log.d(TAG, "L=" + minFps);
            }

            List<Camera.Size> supportedSize = parameters.getSupportedPreviewSizes();
            for (Camera.Size size : supportedSize) {
                Log.d(TAG, "setFormat supportedSize width=" + size.width + " height="
                        + size.height);
            }


            // Tries candidates until setParameters accepts one, removing each rejected size and
            // choosing the next best. If no candidate remains, the loop ends with the parameters
            // unapplied, and the last attempted size is still reported to native code.
            while (true) {
                Camera.Size optimalSize = getOptimalCaptureSize(supportedSize, mWidth, mHeight);
                // With no candidate, the previous mWidth and mHeight are tried as they are.
                if (null != optimalSize) {
                    mWidth = optimalSize.width;
                    mHeight = optimalSize.height;
                }

                Log.d(TAG, "setFormat last mWidth=" + mWidth + " mHeight=" + mHeight + " frameRate=" + mFrameRate);

                parameters.setPreviewSize(mWidth, mHeight);

                try {
                    mCamera.setParameters(parameters);
                    break;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    if (supportedSize.size() > 0 && null != optimalSize) {
                        supportedSize.remove(optimalSize);
                    } else {
                        break;
                    }
                }
            }

            SetActualCaptureFormat(mNativeRawDeviceHandle, mWidth, mHeight, mVideoType);
        }
    }

    /**
     * Rebuilds the camera from scratch: stopCapture releases it, uninit finds nothing left to
     * release, init reopens it and resets the frame rate, then the requested size is negotiated
     * again without the failed sizes before preview restarts.
     */
    private void tryNextAvaiableFormat() {
        stopCapture();
        uninit();
        init();
        setFormatInternal(mNativeWidth, mNativeHeight);
        startCapture();
    }

    /**
     * A size qualifies when either side reaches the larger requested side; among those not in
     * mInvalidSizes the narrowest wins. For a 640x480 request with 1280x720, 640x480 and 320x240
     * supported, the target is 640 and 640x480 is chosen, or 1280x720 once 640_480 is marked
     * invalid. Returns null if nothing qualifies.
     */
    private Camera.Size getOptimalCaptureSize(List<Camera.Size> supportedSize, int width, int height) {
        Camera.Size optimalSize = null;
        int TARGET_WIDTH = Math.max(width, height);
        for (Camera.Size size : supportedSize) {
            if (size.width >= TARGET_WIDTH || size.height >= TARGET_WIDTH) {

                String sizeStr = "" + size.width + "_" + size.height;
                int index = mInvalidSizes.indexOf(sizeStr);
                if (index != -1) {
                    //this size is in supported list, but fails to capture frame
                    continue;
                }

                // On equal widths the earlier size in list order is kept.
                if (null == optimalSize || optimalSize.width > size.width) {
                    optimalSize = size;
                }
            }
        }

        if (null != optimalSize) {
            Log.w(TAG, "optimalSize = " + optimalSize.width + "x" + optimalSize.height);
        }

        return optimalSize;
    }

    // Camera.open(int) is only available on API level 9 or above
    private boolean openCamera(int id) {
        int sdkInt = Build.VERSION.SDK_INT;
        try {
            if (sdkInt >= Build.VERSION_CODES.GINGERBREAD) {
                mCamera = Camera.open(id);
            } else {
                mCamera = Camera.open();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Combines the sensor's mounting angle with the screen rotation: a front sensor adds them, a
     * back one subtracts. A back sensor at 90 with the screen at 90 gives 0; a front sensor at 270
     * with the screen at 90 gives 0.
     */
    private int getVideoOrientation() {
        if (mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (mDeviceOrientation + mScreenOrientation + 360) % 360;

        } else { // back-facing camera
            return (mDeviceOrientation - mScreenOrientation + 360) % 360;
        }

    }
}
