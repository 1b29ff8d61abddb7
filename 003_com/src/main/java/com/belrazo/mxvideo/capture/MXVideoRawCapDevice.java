/*
 * Opens an Android camera, captures preview frames into a small pool of reused buffers, forwards
 * them at a throttled rate to native code through the handle given to the constructor, and reports
 * device orientation changes to that same handle. The constructor calls init, which opens the
 * camera and starts an orientation listener. setFormat then stores and applies the requested size
 * and rate. startCapture attaches a texture and buffers and starts preview, and onPreviewFrame
 * drops frames that arrive sooner than mIntervalMS. stopCapture releases the camera, so a later
 * startCapture reopens it and reapplies the stored format.
 */
package com.belrazo.mxvideo.capture;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.belrazo.mxvideo.MXCPUMemoryUtil;

import java.util.List;

public class MXVideoRawCapDevice implements Camera.PreviewCallback {
	private final static String TAG = MXVideoRawCapDevice.class.getSimpleName();

    private static final int NUM_CAPTURE_BUFFERS = 3;
    // screen rotation for each 15-degree sector of the device orientation
    private static final int ROTATION_QUERYTABLE[] = {0, 0, 0, 90, 90, 90, 90, 90, 90, 
																 180, 180, 180, 180, 180, 180,
																 270, 270, 270, 270, 270, 270, 0, 0, 0 };
    private int mCameraId;
    private int mWidth;
	private int mHeight;
	private int mFrameRate;
	private Context mAppContext;
	private Camera mCamera;
	private int mVideoType;
	private long mLastTick;
	
	/**
	 * Every native call takes mNativeRawDeviceHandle as its first argument.
	 */
	private native void UpdateCaptureData(int nativePtr, byte[] data, int width, int height, int format);
	private native void SetActualCaptureFormat(int nativePtr, int width, int height, int format);
	private native void SetScreenOrientation(int nativePtr, int screenOrientation);
	
    /**
     * Times the native hand-off and keeps a running average as (previous + latest) / 2. If that
     * average reaches the frame interval, the interval is widened to average + 50. For example, an
     * average of 40 and a tick of 100 give 70, which is at least 66, so the interval becomes 120.
     */
    private void onFrameData(byte[] data) {
    	long start = System.currentTimeMillis();
		UpdateCaptureData(mNativeRawDeviceHandle, data, mWidth, mHeight, mVideoType);
		long tick = System.currentTimeMillis() - start;
		mAvgUpdateTicks += tick;
		mAvgUpdateTicks /= 2;
		if(mAvgUpdateTicks >= mIntervalMS)
		{
			Log.w(TAG, "onFrameData, need update IntervalMS take=" + tick + " mIntervalMS=" + mIntervalMS + " mAvgUpdateTicks=" + mAvgUpdateTicks);
			
			mIntervalMS = (int) (mAvgUpdateTicks + 50);
		}
    }    
    
	private SurfaceTexture mDummySurfaceTexture;

	private int mScreenOrientation;
	
	private OrientationEventListener mOrientationEventListener;
	
	private boolean mStartPreview;
	
	/**
	 * init runs here, so the camera is opened and the orientation listener enabled as soon as the
	 * object exists.
	 */
	public MXVideoRawCapDevice(int cameraId, Context appContext, int nativePtr) {
		Log.d(TAG, "MXVideoRawCapDevice cameraId=" + cameraId + " nativeHandle=" + nativePtr);
		mCameraId = cameraId;
		mStartPreview = false;
		mAppContext = appContext;
		mNativeRawDeviceHandle = nativePtr;
		mIntervalMS = 0;
		mLastTick = 0;
		mAvgUpdateTicks = 0;
		init();
	}
	
	/**
	 * Works out the device's natural orientation: a landscape configuration at rotation 0 or 180,
	 * or a portrait one at 90 or 270, means the device is naturally landscape.
	 */
	public int getDeviceDefaultOrientation() {
        WindowManager windowManager =  (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
        Configuration config = mAppContext.getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
            || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }
	
    public boolean init() {
		Log.w(TAG, "init camera: " + mCameraId);
    	// Camera preview needs a target, and this texture is only ever used as that target in
    	// startCapture.
    	mDummySurfaceTexture = new SurfaceTexture(42);

		if(openCamera(mCameraId))
		{
		    mOrientationEventListener = new OrientationEventListener(mAppContext) 
		    {
		        @Override
		        public void onOrientationChanged(int orientation) 
		        {
		            if(orientation == OrientationEventListener.ORIENTATION_UNKNOWN) 
		            {
		                return;
		            }

		            //orientation values in range of 0 - 360;
		            int newOrientation = (int)ROTATION_QUERYTABLE[orientation / 15];
		            // On naturally landscape devices the table value is shifted by 90, so reported
		            // values range from -90 to 270.
		            if (getDeviceDefaultOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
		                newOrientation -= 90;
		            }
		            
		            // Only changes are passed to native code, so repeated readings in the same
		            // sector make no native call.
		            if(newOrientation != mScreenOrientation)
		            {
		            	Log.d(TAG, "th orientation changed from "+ mScreenOrientation + " to " + newOrientation);
		            	
		                mScreenOrientation = newOrientation;
		                SetScreenOrientation(mNativeRawDeviceHandle, mScreenOrientation);
		            }
		        }
		    };

		    if (mOrientationEventListener.canDetectOrientation()) {
		        mOrientationEventListener.enable();
		    }
		    
		    return true;
		}
    	
    	return false;
    }
    
    /**
     * stopCapture already releases the camera when preview is running, so the release below only
     * matters when preview was never started.
     */
    public void uninit() {
    	Log.w(TAG, "uninit1 mCameraId=" + mCameraId);
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }
        
        stopCapture();
        
        if(null != mCamera) {
        	mCamera.release();
        	mCamera = null;
		}
        
        Log.w(TAG, "uninit End");
    }
	
	public synchronized boolean startCapture() {
		Log.w(TAG, "startCapture mStartPreview=" + mStartPreview);
		if(mStartPreview){
			Log.w(TAG, "startCapture already started");
			return true;
		}

		// stopCapture nulls mCamera, so a restart reopens the camera and reapplies the last stored
		// format.
		if(mCamera == null){
			if(!openCamera(mCameraId)){
				Log.e(TAG, "startCapture Fali to open camera!!!");
				return false;
			}
			setFormat(mVideoType, mWidth, mHeight, mFrameRate);
		}

		try {
			mCamera.setPreviewTexture(mDummySurfaceTexture);

			// Bits per pixel are rounded up to whole bytes, so 12-bit NV21 gives 2 bytes per pixel
			// and 640x480 gives 614400 bytes per buffer.
			int bufSize = mWidth * mHeight * ((ImageFormat.getBitsPerPixel(mVideoType) + 7) / 8);
			for (int i = 0; i < NUM_CAPTURE_BUFFERS; ++i) {
				byte[] buffer = new byte[bufSize];
				mCamera.addCallbackBuffer(buffer);
			}

			// Buffers must be queued before this call, because frames are delivered only into
			// queued buffers.
			mCamera.setPreviewCallbackWithBuffer(this);
			mCamera.startPreview();
			mStartPreview = true;
			Log.w(TAG, "startCapture successfully started");
			return true;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns false without touching the camera if preview is not running.
	 */
	public synchronized boolean stopCapture() {
		Log.w(TAG, "stopCapture mStartPreview=" + mStartPreview);
		if (!mStartPreview) {
			return false;
		}
		
		mStartPreview = false;
		if(null != mCamera)
		{
			try {
				mCamera.setPreviewCallbackWithBuffer(null);
				mCamera.stopPreview();

				mCamera.release();
				mCamera = null;
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}
		}
		
		Log.w(TAG, "stopCapture done");
		return true;
	}
	
	/**
	 * Devices with 2 cores or fewer are capped at 5 fps. Otherwise a reported frequency below
	 * 1400000 caps the rate at 8.
	 */
	private void setFrameRateByCPU() {
		if(MXCPUMemoryUtil.getNumCores() <= 2) {
			mFrameRate = 5;
		} else {
			if(MXCPUMemoryUtil.getCpuFrequence() < 1400000L && mFrameRate > 8) {
				mFrameRate = 8;
			}
		}
	}
	
	public void setFormat(int videoType, int width, int height, int frameRate) {
		Log.w(TAG, "setFormat videoType="+videoType + " width="+ width +" height="+height+" frameRate="+frameRate);
		mVideoType = ImageFormat.NV21;
		mVideoType = videoType;
		mWidth= width;
		mHeight = height;
		mFrameRate = frameRate;
		// A rate of 0 would make 1000 / mFrameRate divide by zero, so it defaults to 15, which
		// gives a 66 ms interval.
		if (mFrameRate == 0) {
			mFrameRate = 15;
		}
		setFrameRateByCPU();
		mIntervalMS = 1000 / mFrameRate;
		if(null != mCamera)
		{
			Camera.Parameters params = mCamera.getParameters();
			List<Integer> supportedFormats = params.getSupportedPictureFormats();
			Log.d(TAG, "setFormat supportedFormats=" + supportedFormats);
			if (supportedFormats.contains(mVideoType)) {
				params.setPreviewFormat(mVideoType);
			}
			
			params.setPreviewFormat(mVideoType);
			
			List<Camera.Size> supportedSizes = params.getSupportedPreviewSizes();
			for (Camera.Size size : supportedSizes) {
				Log.d(TAG, "setFormat supportedSize width=" + size.width + " height=" + size.height);
			}
			
			// If the camera rejects a size, that size is removed and the next optimal one is
			// tried. The loop ends on success or when no candidate is left.
			while(true) {
				Camera.Size optimalSize = getOptimalCaptureSize(supportedSizes, mWidth, mHeight);
				if (optimalSize != null) {
					mWidth = optimalSize.width;
					mHeight = optimalSize.height;
				}
				
				Log.d(TAG, "setFormat last mWidth=" + mWidth + " mHeight=" + mHeight);
				params.setPreviewSize(mWidth, mHeight);
				try {
					mCamera.setParameters(params);
					break;
				} catch(RuntimeException runtimeException) {
					runtimeException.printStackTrace();
					if (optimalSize != null && supportedSizes.size() > 0) {
						supportedSizes.remove(optimalSize);
					}
					else {
						break;
					}
				}
			}
			
			// Native code receives the size actually applied, which can differ from the one
			// requested.
			SetActualCaptureFormat(mNativeRawDeviceHandle, mWidth, mHeight, mVideoType);
		}
	}
	
	/**
	 * The minimum number of milliseconds between forwarded frames, set to 1000 / frame rate in
	 * setFormat and raised by onFrameData.
	 */
	private int mIntervalMS = 0;
	private int mNativeRawDeviceHandle = 0;
	private long mAvgUpdateTicks;
	
	/**
	 * Shares its lock with startCapture and stopCapture, so mCamera cannot change during a
	 * callback.
	 */
	public synchronized void onPreviewFrame(byte[] data, Camera camera) {
		long current = System.currentTimeMillis();
		if(current - mLastTick >= mIntervalMS)
		{
			mLastTick = current;
			onFrameData(data);
		}

		// Each buffer is re-queued even when its frame was dropped. Without this, the three
		// buffers would run out and callbacks would stop.
		if (mCamera != null) {
			mCamera.addCallbackBuffer(data);
		}
    }
	
	/**
	 * Skips sizes whose width and height are both below the larger requested dimension, then keeps
	 * the narrowest of the rest. For a 640x480 request with sizes 1280x720, 640x480 and 320x240,
	 * it picks 640x480. It returns null when no size qualifies.
	 */
	private Camera.Size getOptimalCaptureSize(List<Camera.Size> sizes,
			int width, int height) {
		int maxDimens = Math.max(width, height);
		Camera.Size optimalSize = null;
		for (Camera.Size size : sizes) {
			if (size.width < maxDimens && size.height < maxDimens)
				continue;

			if (optimalSize == null || optimalSize.width > size.width) {
				optimalSize = size;
			}
		}
		if (optimalSize != null) {
			Log.d(TAG, "optimalSize = " + optimalSize.width + "x" + optimalSize.height);
		}
		return optimalSize;
	}
    
    private boolean openCamera(int cameraId){
		try {
			// Camera.open(int) exists only from API 9, so older releases open the default camera.
			if (Build.VERSION.SDK_INT >= 9) {
				mCamera = Camera.open(cameraId);
			} else {
				mCamera = Camera.open();
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return false;
	}
}
