/*
 * Records the screen to an MP4 file with microphone audio by mirroring a MediaProjection onto a
 * MediaRecorder's input surface. A bound client calls setMediaProject with the screen capture
 * permission result, then setConfig, then startRecord and later stopRecord. The running flag keeps
 * start and stop paired, and startRecord refuses to run without a projection. Each recording
 * builds a new recorder and virtual display, and stopRecord releases them along with the surface.
 * onDestroy stops any recording and then the projection.
 */
package com.belrazo.binder.ui.clip2;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.support.annotation.RequiresApi;
import android.view.Surface;

import com.belrazo.util.Log;

import java.io.IOException;

public class RecordService extends Service {

    private static final String TAG = RecordService.class.getSimpleName();

    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private Surface surface;
    private boolean running;
    /**
     * The size defaults to 720 x 1280 until setConfig is called; dpi and frameRate stay 0 until
     * then.
     */
    private int width = 720;
    private int height = 1280;
    private int dpi;
    private int frameRate;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createVirtualDisplay() {
        // Mirrors the screen into the recorder's surface, so initRecorder must already have set
        // surface. The size and dpi come from setConfig.
        virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen", width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initRecorder(String videoPath) {
        Log.i(TAG, "initRecorder: frameRate={}, width={}, height={}, videoPath={}", frameRate, width, height, videoPath);
        mediaRecorder = new MediaRecorder();
        // MediaRecorder requires this order: sources, then output format, then file, size,
        // encoders and rates, then prepare. Reordering the calls makes them throw
        // IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(videoPath);
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setCaptureRate(frameRate);
        mediaRecorder.setVideoFrameRate(frameRate);
        // Fixed at 500 kbit/s whatever the size or frame rate.
        mediaRecorder.setVideoEncodingBitRate(500 * 1000);
        try {
            mediaRecorder.prepare();
            // The input surface exists only after prepare, when the video source is SURFACE.
            surface = mediaRecorder.getSurface();
        } catch (IOException e) {
            // On failure the recorder is released and nulled, which startRecord turns into an
            // exception.
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    private void resetState() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return new RecordBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    public class RecordBinder extends Binder {

        public RecordService getRecordService() {
            return RecordService.this;
        }
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
        new HandlerThread("record_service_thread", Process.THREAD_PRIORITY_BACKGROUND).start();
        running = false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();

        // stopRecord can rethrow the recorder's stop error. Catching it here still lets the
        // projection be stopped.
        try {
            stopRecord();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    /**
     * Creates the media projection from the screen capture permission result.
     *
     */
    public void setMediaProject(Context context, int resultCode, Intent permissionIntent) {
        // MediaProjection exists only from API 21. Below that no projection is set, and
        // startRecord returns false.
        if(Build.VERSION.SDK_INT < 21) {
            return;
        }

        resetState();

        MediaProjectionManager mpManager =
                (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // resultCode and permissionIntent are the values delivered with the screen capture
        // request's result.
        mediaProjection = mpManager.getMediaProjection(resultCode, permissionIntent);
    }

    /**
     * Whether a recording is in progress.
     *
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Sets the video size, display density and frame rate.
     *
     */
    public void setConfig(int width, int height, int dpi, int frameRate) {
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.frameRate = frameRate;
    }

    /**
     * ret true if record started, false if there is no media projection or a record is already running
     */
    public boolean startRecord(String videoPath) {
        Log.i(TAG, "startRecord: videoPath={}", videoPath);
        Log.i(TAG, "startRecord: running={}", running);

        if (mediaProjection == null || running) {
            return false;
        }

        initRecorder(videoPath);
        if (mediaRecorder == null) {
            // initRecorder swallows prepare failures, so they surface here as an exception rather
            // than a false return.
            throw new IllegalStateException("Recorder is not prepared!");
        }
        // Created after prepare, because the virtual display needs the recorder's surface.
        createVirtualDisplay();
        mediaRecorder.start();
        // Set only after start returns, so a throw from start leaves running false.
        running = true;

        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public void pasueRecording() {
        if (mediaRecorder != null) {
            mediaRecorder.pause();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public void resumeRecording() {
        if (mediaRecorder != null) {
            mediaRecorder.resume();
        }
    }

    /**
     * ret true if a running record was stopped
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean stopRecord() {
        if (!running) {
            return false;
        }

        // Cleared first, so a later startRecord is allowed even if stopping fails.
        running = false;

        RuntimeException stopError = null;
        if (mediaRecorder != null) {
            try {
                // stop throws when no valid data was recorded, for example when stopping right
                // after start. The error is held so cleanup can finish first.
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                stopError = e;
            }
            // The recorder is reset, released and dropped; the next startRecord builds a new one.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }

        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        // Released after the virtual display that draws into it.
        if (surface != null)
            surface.release();
        if (stopError != null) {
            // Rethrown only after the recorder, display and surface have been released.
            throw stopError;
        }
        return true;
    }
}
