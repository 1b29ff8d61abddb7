/*
 * Records a video clip with the device camera and hands its file path back to whoever started the
 * activity. The surface callbacks open a camera preview. The record button runs startRecording,
 * which reopens the camera, connects it to a MediaRecorder and writes an MP4 into the SDK temp
 * folder. stopRecording finishes the file and opens MXRecordPlayActivity for review, whose result
 * decides whether the path is returned with RESULT_OK or the idle controls come back. The camera
 * is left unlocked between calls so the recorder can use it, and code that changes its parameters
 * locks it first and unlocks it afterwards.
 */
package com.belrazo.binder.ui.camera;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.SdkFactory;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class MXRecordActivity extends AppCompatActivity implements SurfaceHolder.Callback, View.OnClickListener {
    MediaRecorder mediaRecorder;
    SurfaceHolder surfaceHolder;
    Camera camera;
    OrientationEventListener orientationListener;
    File videoFile;

    /**
     * Rotation given to MediaRecorder.setOrientationHint for the back camera; the orientation
     * listener sets it together with lastRotation.
     */
    int orientationHint = 90;
    /**
     * Angle the on-screen icons are turned to, one of 0, 90 or 270; it also stops the listener
     * from replaying an animation for the same side.
     */
    int lastRotation = 90;
    /**
     * 0 means off and any other value means torch; applyFlashMode is the only writer.
     */
    int flashMode;
    /**
     * Both filled by computeDisplayOrientation; cameraOrientation holds the sensor angle used for
     * the front-camera recording hint.
     */
    int displayOrientation;
    int cameraOrientation;
    /**
     * Id passed to Camera.open; in openCamera, id 0 gets the fixed 1280x720 preview size and
     * continuous focus.
     */
    int cameraId = 0;
    // 1 while the back camera is in use, 0 after switching to the front one
    int cameraFacing = 1;

    /**
     * True only from a successful start until stopRecording; while true the listener leaves the
     * icons and hint alone.
     */
    boolean recording = false;

    private SurfaceView surfaceView;
    private ImageView flashButton;
    private Chronometer timer;
    private ImageView switchCameraButton;
    private ImageView recordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        surfaceView = (SurfaceView) findViewById(R.id.camera_show_view);
        flashButton = (ImageView) findViewById(R.id.video_flash_light);
        flashButton.setOnClickListener(this);
        timer = (Chronometer) findViewById(R.id.video_time);
        switchCameraButton = (ImageView) findViewById(R.id.swicth_camera);
        switchCameraButton.setOnClickListener(this);
        recordButton = (ImageView) findViewById(R.id.record_button);
        recordButton.setOnClickListener(this);

        setupPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Stopping here also opens the review screen; for camera id 0 the torch is then
            // switched off, with the camera locked around the change because it is normally kept
            // unlocked.
            if (recording)
            {
                stopRecording();
                if (camera != null && cameraId == 0) {
                    camera.lock();
                    applyFlashMode(camera.getParameters(), 0, true);
                    camera.unlock();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    @Override
    public void onBackPressed() {
        // While recording, back runs the same stop path as onPause, so the clip goes to review
        // instead of the activity closing.
        if (recording) {
            onPause();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.video_flash_light) {
            clickFlash();
        } else if (v.getId() == R.id.swicth_camera) {
            switchCamera();
        } else if (v.getId() == R.id.record_button) {
            toggleRecording();
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;

        // The preview needs an existing surface, so the camera is opened here rather than in
        // onCreate; restart false leaves the stored flash mode unapplied.
        openCamera(cameraId, false);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceHolder = holder;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // stopRecording returns at once when not recording, so this mainly frees the camera.
        stopRecording();
        releaseCamera();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Answers request 2222 from stopRecording; the review screen sets "save" only from its
        // save button. On save the recorded path goes back as the launching intent's data, while a
        // cancel, which returns no data, shows the controls again.
        if (data != null && data.getBooleanExtra("save",false)){  // get data from MXRecordPlayActivity
            Intent intent = getIntent();
            intent.setData(Uri.parse(videoFile.getAbsolutePath()));
            setResult(RESULT_OK, intent);
            finish();
        }else {
            showIdleState();
        }
    }

    private void setupPreview() {
        adjustPreviewSize();
        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        startOrientationListener();
    }

    private void showRecordingState() {
        switchCameraButton.setVisibility(View.GONE);
        flashButton.setVisibility(View.GONE);
        recordButton.setImageResource(R.drawable.stop_record);
    }

    private void showIdleState() {
        switchCameraButton.setVisibility(View.VISIBLE);
        flashButton.setVisibility(View.VISIBLE);
        recordButton.setImageResource(R.drawable.record);
    }

    private void toggleRecording() {
        if (!recording) {
            if (startRecording()) {
                showRecordingState();
                // The base is set to now so the chronometer counts up from zero.
                timer.setBase(SystemClock.elapsedRealtime());
                timer.start();
                timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                    @Override
                    public void onChronometerTick(Chronometer chronometer) {

                    }
                });
            }
        } else {
            stopRecording();
        }
    }

    private void startOrientationListener() {
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int rotation) {
                // Icons only turn while idle, so the hint chosen before start holds for the whole
                // clip. Readings 0–30 and from 330 count as portrait, while 230–310 and 31–94 are
                // the two landscape sides. Readings between those bands, and -1 when the device
                // lies flat, change nothing. For example a reading of 260 turns the icons to 90
                // and sets the hint to 0.
                if (recording == false) {
                    if ((rotation >= 0 && rotation <= 30) || (rotation >= 330)) {
                        if (lastRotation != 0) {
                            animateRotation(lastRotation, 0);
                            orientationHint = 90;
                            lastRotation = 0;
                        }
                    } else if ((rotation >= 230 && rotation <= 310)) {
                        if (lastRotation != 90) {
                            animateRotation(lastRotation, 90);
                            orientationHint = 0;
                            lastRotation = 90;
                        }
                    } else if (rotation > 30 && rotation < 95) {
                        if (lastRotation != 270) {
                            animateRotation(lastRotation, 270);
                            orientationHint = 180;
                            lastRotation = 270;
                        }
                    }
                }
            }
        };
        orientationListener.enable();
    }

    private void animateRotation(int from, int to) {
        // Runs from the previous angle to the new one over 300 ms, so the icons sweep instead of
        // jumping.
        ValueAnimator progressAnimator = ValueAnimator.ofInt(from, to);
        progressAnimator.setDuration(300);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentAngle = (Integer) animation.getAnimatedValue();
                flashButton.setRotation(currentAngle);
                timer.setRotation(currentAngle);
                switchCameraButton.setRotation(currentAngle);
            }
        });
        progressAnimator.start();
    }

    private void adjustPreviewSize() {
        int screenWidth = CommonUtils.getScreenWidth(this);
        int screenHeight = CommonUtils.getScreenHeight(this);
        CommonUtils.setViewSize(surfaceView, screenWidth, screenHeight);
    }

    /**
     * Any open camera is released first so the same id can be reopened. restart becomes
     * applyFlashMode's torch flag, so only the call from startRecording writes the stored flash
     * mode into the camera parameters.
     */
    private void openCamera(int id, boolean restart) {
        if (camera != null) {
            releaseCamera();
        }
        try {
            camera = Camera.open(id);
            if (camera != null) {
                camera.lock();

                Camera.Parameters params = camera.getParameters();
                if (id == 0) {
                    params.setPreviewSize(1280, 720);
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    camera.cancelAutoFocus();
                }
                camera.setParameters(params);

                // Parameters are read again after setParameters so the flash change starts from
                // the values the camera now holds.
                params = camera.getParameters();
                applyFlashMode(params, flashMode, restart);

                // The front camera (the field cameraId equal to 1) is shown at the angle computed
                // from its sensor and the screen rotation; any other id uses a fixed 90 degrees.
                if (cameraId == 1) {
                    computeDisplayOrientation();
                    camera.setDisplayOrientation(displayOrientation);
                } else {
                    camera.setDisplayOrientation(90);
                }

                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                // Unlocked after the preview starts so MediaRecorder.setCamera can take the
                // camera.
                camera.unlock();
            } else {
                onCameraUnavailable();
            }
        } catch (Exception ex) {
            // On any failure the camera is released and left null, which startRecording then
            // treats as unavailable.
            ex.printStackTrace();
            releaseCamera();
        }

    }

    private boolean startRecording() {

        // Reopening with restart true turns on a torch that was chosen while idle. The permission
        // check comes after opening; if it fails or no camera was obtained, both references are
        // dropped and false is returned, so toggleRecording keeps the idle UI.
        openCamera(cameraId, true);

        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || camera == null || mediaRecorder == null) {
            camera = null;
            mediaRecorder = null;
            onCameraUnavailable();
            return false;
        }

        try {
            // The setters follow the order MediaRecorder requires: camera and sources, then output
            // format, then rate, size and encoders, and finally output file and prepare before
            // start.
            mediaRecorder.setCamera(camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setVideoSize(1280, 720);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoEncodingBitRate(2764800);
            // Front-camera hint: 180 stays 180, landscape hint 0 becomes 270 minus the sensor
            // angle, and portrait uses the sensor angle. With a sensor angle of 270, portrait
            // records at 270 and landscape at 0. The back camera uses orientationHint unchanged.
            int rotation = orientationHint == 180 ? 180 : (orientationHint == 0 ? 270 - cameraOrientation : cameraOrientation);
            mediaRecorder.setOrientationHint(cameraId == 1 ? rotation : orientationHint);
            mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());

            // videoDir fills videoFile as a side effect; a null field means no file exists and the
            // throw below sends control to the catch, which frees the recorder.
            videoDir();
            if (videoFile != null) {
                mediaRecorder.setOutputFile(videoFile.getPath());
                mediaRecorder.prepare();
                mediaRecorder.start();
                // The listener is disabled so the hint cannot change mid-clip; stopRecording
                // enables it again.
                orientationListener.disable();
                recording = true;
            } else {
                throw new IOException("Video file could not be created");
            }

            return true;
        } catch (Exception ex) {
            // The recorder is reset, released and nulled, so the next start builds a fresh one.
            ex.printStackTrace();
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            onCameraUnavailable();
            return false;
        }
    }

    private void stopRecording() {
        // The guard makes repeated calls, such as surfaceDestroyed after onPause, return without a
        // second stop.
        if (!recording) {
            return;
        }
        recording = false;
        try {
            if (mediaRecorder != null) {
                try {
                    // MediaRecorder.stop throws RuntimeException when no valid data was recorded,
                    // such as a stop right after start; catching it lets reset and release still
                    // run.
                    mediaRecorder.stop();
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
                mediaRecorder.reset();
                mediaRecorder.release();
                orientationListener.enable();
                mediaRecorder = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        timer.stop();
        timer.setBase(SystemClock.elapsedRealtime());
        //goto play video  activity
        Intent intent = new Intent(this, MXRecordPlayActivity.class);
        intent.putExtra(MXRecordPlayActivity.DATA, videoFile.getAbsolutePath());
        // Request code 2222 is answered in onActivityResult, which returns or discards the file
        // based on the review screen's choice.
        startActivityForResult(intent, 2222);
    }

    public void clickFlash() {
        // Only flashMode and the icon change, because torch is false here; the lamp follows at the
        // next startRecording. Without an open camera the tap does nothing.
        if (camera == null) {
            return;
        }

        camera.lock();
        Camera.Parameters params = camera.getParameters();

        if (flashMode == 0) {
            applyFlashMode(params, 1, false);
        } else {
            applyFlashMode(params, 0, false);
        }
        camera.unlock();
    }

    private void onCameraUnavailable() {
    }

    private void releaseCamera() {
        try {
            if (camera != null) {
                // The camera is locked before release because it is kept unlocked for the
                // recorder; any exception is only logged.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.lock();
                camera.release();
                camera = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // flash: 0 = off, 1 = torch
    private void applyFlashMode(Camera.Parameters params, int flash, boolean torch) {
        // The mode is stored even when torch is false, so it persists until a call with torch true
        // writes FLASH_MODE_TORCH or FLASH_MODE_OFF to the camera.
        flashMode = flash;

        if (flashMode == 0) {
            if (torch) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
            }
            flashButton.setImageResource(R.drawable.flash_off);
        } else {
            if (torch) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(params);
            }
            flashButton.setImageResource(R.drawable.flash);
        }

        // On the front camera (cameraFacing 0) the flash button is hidden whatever the mode.
        if (cameraFacing == 0) {
            flashButton.setVisibility(View.GONE);
        } else {
            flashButton.setVisibility(View.VISIBLE);
        }
    }

    public void switchCamera() {

        // Picks the first camera facing the other way from cameraFacing and passes its id to
        // switchToCamera; if none exists nothing changes. The front camera gets the computed
        // display angle, the back one 90.
        Camera.CameraInfo info = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        try {
            for (int id = 0; id < numCameras; id++) {
                Camera.getCameraInfo(id, info);
                if (cameraFacing == 1) {
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        computeDisplayOrientation();
                        switchToCamera(id, 0, displayOrientation);
                        break;
                    }
                } else {
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        switchToCamera(id, 1, 90);
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void switchToCamera(int id, int facing, int degree) {
        // The old camera is locked so releaseCamera can free it. Flash is reset to off, which also
        // hides the button on the front camera. cameraId changes only after the preview starts,
        // and the camera is unlocked again for the recorder.
        if (camera != null) camera.lock();
        showIdleState();
        releaseCamera();
        camera = Camera.open(id);
        try {
            camera.setDisplayOrientation(degree);
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        cameraFacing = facing;
        applyFlashMode(camera.getParameters(), 0, false);
        camera.startPreview();
        cameraId = id;
        camera.unlock();
    }

    private void computeDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The CAMERA_FACING_FRONT constant is used here as the camera id. For a front camera the
        // angle is mirrored: a sensor angle of 270 at screen rotation 0 gives (270+0)%360 = 270,
        // then (360-270)%360 = 90. A back camera uses (orientation - rotation + 360) % 360.
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, info);
        int rotation = getDisplayRotation(this);
        int degrees = 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            degrees = (info.orientation + rotation) % 360;
            degrees = (360 - degrees) % 360;  // compensate the mirror
        } else {  // back-facing
            degrees = (info.orientation - rotation + 360) % 360;
        }
        cameraOrientation = info.orientation;
        displayOrientation = degrees;
    }

    private int getDisplayRotation(Activity activity) {
        // Converts the display's Surface rotation constant to degrees; any other value gives 0.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return 0;
    }

    public String videoDir() {
        // Each call creates the SDK temp folder if needed plus a new .mp4 with a random UUID
        // prefix, stored in videoFile. The returned string is always null, and if createTempFile
        // throws, videoFile keeps its previous value.
        File dirFile = new File(SdkFactory.getBinderSdk().getResourceTempFolder());
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        try {
            videoFile = File.createTempFile(UUID.randomUUID().toString(), ".mp4", dirFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
