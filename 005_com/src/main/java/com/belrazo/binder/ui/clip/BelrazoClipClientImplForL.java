/*
 * Records a view, optionally overlaid with a camera preview, into MP4 clips through a
 * MediaRecorder surface, then joins the clips into one file. While a clip is recording, a
 * main-thread runnable copies the view's drawing cache into a bounded queue, and the preview
 * callback converts camera frames on a background HandlerThread. A composite runnable on that same
 * thread draws both onto the recorder surface once per frame interval. Pausing ends the current
 * clip and resuming starts the next one. Stopping records a short watermark clip when the listener
 * supplies a watermark, then merges every clip into the output path.
 */
package com.belrazo.binder.ui.clip;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.view.Surface;
import android.view.View;

import com.coremedia.iso.boxes.Container;
import com.google.android.cameraview.CameraView;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.io.FileUtils;

public class BelrazoClipClientImplForL implements CameraView.PreviewCallback,
    BelrazoClipClient {

  private static final String TAG = BelrazoClipClient.class.getSimpleName();
  private static final float DEFAULT_SCALE = 1.0f;

  /**
   * Starts at 10 fps, which gives a 100 ms interval, and is only ever lowered to the camcorder
   * profile's rate in startRecording; frameIntervalMillis must be recomputed whenever it changes.
   */
  private int frameRate = 10;
  private int frameIntervalMillis = 1000 / frameRate;
  /**
   * Factor from view pixels to video pixels, kept between clips so that resumed clips match the
   * first one in size.
   */
  private float scale;
  private int videoWidth;
  private int videoHeight;

  private final Context context;
  /**
   * Paths of finished clips in recording order; a clip is added only after MediaRecorder.stop
   * succeeds.
   */
  private final List<String> clipPaths = new ArrayList<>();

  private View recordedView; // current view
  /**
   * Set on every recorder start, including the watermark clip, so the value later passed to
   * onRecordStopped comes from the most recent start.
   */
  private long startTimeMillis;
  private OnRecordListener listener;

  private MediaRecorder mediaRecorder;
  private String outputPath;
  private String currentClipPath;

  private CameraView cameraView;
  private CameraBitmapInfo latestCameraBitmap;
  /**
   * Holds at most three view captures; producing on the main thread and consuming on the
   * background thread relies on the concurrent queue inside.
   */
  private final FrameBitmapQueue captureQueue = new FrameBitmapQueue(3);
  private int watermarkFrameCount;

  /**
   * Written on the main thread and read by the background composite pass, so it is volatile; null
   * means no clip is currently accepting frames.
   */
  private volatile Surface recordingSurface;

  private Handler backgroundHandler;
  private final Handler mainHandler = new Handler();

  private Runnable watermarkRunnable;
  private Runnable captureRunnable;
  private volatile Runnable compositeRunnable;

  private boolean isRecording = false;
  private boolean isPaused = false;
  /**
   * Set by startRecorder(true) according to whether the listener returned a watermark; mergeClips
   * reads it to decide whether the last clip is the watermark.
   */
  private boolean hasWatermark = true;

  private final RenderScript renderScript;
  private final ScriptIntrinsicYuvToRGB yuvToRgbScript;
  private final int statusBarHeight;
  private Allocation yuvAllocation;
  private Allocation rgbaAllocation;
  private int yuvDataLength = 0;
  private Bitmap watermarkBitmap;

  /**
   * Cleared once a converted camera frame has been stored and set again after each composite pass,
   * so preview frames arriving in between are dropped.
   */
  private volatile boolean readyForFrame = true;

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  public BelrazoClipClientImplForL(final Context context) {
    scale = DEFAULT_SCALE;
    this.context = context;
    final Rect rect = new Rect();
    ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
    // Top of the visible display frame; drawCameraFrame subtracts it from on-screen y positions
    // before mapping them into the video.
    statusBarHeight = rect.top;
    renderScript = RenderScript.create(context);
    yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(renderScript,
        Element.U8_4(renderScript));
  }

  @Override
  public void setOnRecordListener(final OnRecordListener listener) {
    this.listener = listener;
  }

  @Override
  public void setRecordedView(final View view) {
    this.recordedView = view;
  }

  @Override
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void startRecording(final String outputPath) {
    Log.d(TAG, "startRecording");
    // A null path means a resume: scale, video size, frame rate and output path stay as the first
    // call left them.
    if (outputPath != null) {
      // Scale down until the recorded view fits the camcorder profile size.
      final RecordingInfo recordingInfo = getRecordingInfo();
      final int rWidth = recordedView.getWidth();
      final int rHeight = recordedView.getHeight();
      scale = DEFAULT_SCALE;
      if (rWidth > recordingInfo.width || rHeight > recordingInfo.height
          || rHeight > recordingInfo.width || rWidth > recordingInfo.height) {
        // The loop steps scale down by 0.1 until the view fits both profile dimensions in either
        // orientation. For a 1080x1920 view against a 1080x1920 profile, 1920 * scale must drop to
        // 1080 or less, which stops near 0.5. scale is reset to the default first, so it steps
        // down from 1.
        do {
          scale -= 0.1f;
        } while (!(rWidth * scale <= recordingInfo.width && rHeight * scale <= recordingInfo.height
            && rWidth * scale <= recordingInfo.height && rHeight * scale <= recordingInfo.width));
      }
      videoWidth = (int) (rWidth * scale);
      videoHeight = (int) (rHeight * scale);
      // The size is rounded up to an even number, so a 1079-pixel width at scale 1.0 becomes 1080.
      if (videoWidth % 2 == 1) { // width and height must be multiples of 2
        videoWidth += 1;
      }
      if (videoHeight % 2 == 1) {
        videoHeight += 1;
      }
      // Only lowers the rate; with a 30 fps profile the default 10 fps stays and the interval
      // stays at 100 ms.
      if (frameRate > recordingInfo.frameRate) {
        frameRate = recordingInfo.frameRate;
        frameIntervalMillis = 1000 / frameRate;
      }
      Log.d(TAG, "Record parameters: mScale = " + scale
          + ", mVideoWidth = " + videoWidth + ", mVideoHeight = " + videoHeight
          + ", mFrameRate = " + frameRate);
      this.outputPath = outputPath;
    }
    // The listener hears onRecordStarted only on a fresh start that succeeded, never on a resume.
    final boolean res = startRecorder(false);
    if (outputPath != null && res && null != listener) {
      listener.onRecordStarted();
    }
  }

  @SuppressWarnings("ResultOfMethodCallIgnored")
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private boolean startRecorder(final boolean isForWaterMark) {
    //bitmap for watermark
    if (isForWaterMark && (watermarkBitmap == null || watermarkBitmap.isRecycled())) {
      recordedView.setDrawingCacheEnabled(true);
      final Bitmap bitmap;
      // A downscaled recording needs the watermark at video size, because WatermarkRunnable draws
      // it at 0,0 without scaling.
      if (scale < DEFAULT_SCALE) {
        bitmap = Bitmap.createScaledBitmap(recordedView.getDrawingCache(),
            videoWidth, videoHeight, false);
      } else {
        final Bitmap cache = recordedView.getDrawingCache();
        bitmap = cache.copy(cache.getConfig(), true);
      }

      // The listener must be set by now; there is no null check on this path.
      watermarkBitmap = listener.onCreateVideoWatermark(bitmap);
      recordedView.setDrawingCacheEnabled(false);
      // Without a watermark, no extra clip is recorded and the clips are merged right away.
      if (watermarkBitmap == null) {
        hasWatermark = false;
        mergeClips();
        return true;
      } else {
        hasWatermark = true;
      }
    }

    mediaRecorder = new MediaRecorder();
    Log.d(TAG, "MediaRecorder({}) created!", mediaRecorder);
    // The MediaRecorder state machine requires sources before setOutputFormat and encoders after
    // it. Audio calls are skipped together for the watermark clip, so that clip has a video track
    // only.
    if (!isForWaterMark) {
      // Watermark record does not need audio, for it is only a image.
      mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    }
    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); // .mp4
    if (!isForWaterMark) {
      // Watermark record does not need audio, for it is only a image.
      mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    }
    mediaRecorder.setVideoFrameRate(frameRate);
    mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
    mediaRecorder.setVideoSize(videoWidth, videoHeight);
    mediaRecorder.setVideoEncodingBitRate(3500000);

    // Clips are named by their index in the cache directory, for example 0.mp4 then 1.mp4, and any
    // stale file of the same name is deleted first.
    currentClipPath = context.getCacheDir() + "/" + clipPaths.size() + ".mp4";
    FileUtils.deleteQuietly(new File(currentClipPath));
    Log.d(TAG, "Write to " + currentClipPath);
    mediaRecorder.setOutputFile(currentClipPath);

    try {
      // Set before prepare so stopRecorder treats the recorder as active; the catch clears it
      // again on failure.
      isRecording = true;
      mediaRecorder.prepare();
      // The input surface exists only after prepare; the composite and watermark passes draw into
      // it.
      recordingSurface = mediaRecorder.getSurface();
      Log.d(TAG, "Surface({}) retrieved.", recordingSurface);
      mediaRecorder.start();
      startTimeMillis = System.currentTimeMillis();
      if (isForWaterMark) {
        watermarkRunnable = new WatermarkRunnable();
        mainHandler.post(watermarkRunnable);
      } else {
        captureRunnable = new CaptureRunnable();
        mainHandler.post(captureRunnable);

        getBackgroundHandler(); // make sure the handler thread created
        compositeRunnable = new CompositeRunnable();
        // The first compose runs two intervals after start, 200 ms at 10 fps, by which time the
        // capture runnable has had time to queue a view bitmap.
        backgroundHandler.postDelayed(compositeRunnable, frameIntervalMillis * 2);
      }
      return true;
    } catch (final Throwable e) {
      Log.e(TAG, "startRecording: ", e);
      isRecording = false;
      if (listener != null) {
        listener.onRecordError();
      }
      return false;
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void stopRecorder() {
    Log.d(TAG, "stopCurrentRecording");
    if (isRecording) {
      mainHandler.removeCallbacks(captureRunnable);
      captureRunnable = null;
      // Recycles every queued capture, so none leak between clips.
      captureQueue.clear();
      mainHandler.removeCallbacks(watermarkRunnable);
      watermarkRunnable = null;
      backgroundHandler.removeCallbacks(compositeRunnable);
      compositeRunnable = null;
      try {
        // stop() throws when the recorder received no usable data; in that case the clip is not
        // added to clipPaths.
        mediaRecorder.stop();
        clipPaths.add(currentClipPath);
      } catch (final Throwable throwable) {
        Log.e(TAG, "Error when stop recorder.", throwable);
      } finally {
        // Clearing the surface makes the composite pass's validity check fail, even if a pass is
        // already running on the background thread.
        recordingSurface = null;
        mediaRecorder.reset();
        mediaRecorder.release();
        mediaRecorder = null;
      }
      isRecording = false;
      watermarkFrameCount = 0;
    }
  }

  @Override
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void stopRecording() {
    Log.d(TAG, "stopRecording");
    // Cleared first, so stopping from a paused state works: stopRecorder does nothing because no
    // clip is active, and the watermark clip then starts.
    isPaused = false;
    stopRecorder();
    // Records the watermark clip; merging happens when WatermarkRunnable finishes, or immediately
    // if there is no watermark.
    startRecorder(true);
  }

  /**
   * Concatenates the clips with mp4parser into outputPath, deletes the numbered cache files, and
   * shuts down the background thread.
   */
  private void mergeClips() {
    try {
      if (clipPaths.size() <= 0) {
        // Returning here leaves the method before the background thread is quit further down.
        listener.onRecordStopped(null, 0);
        Log.e(TAG, "mVideoClips.size() <=0");
        return;
      }
      // The watermark clip is the last entry. Appending it five more times makes it play six times
      // in a row, about three seconds at 10 fps, since each copy holds frameRate / 2 frames.
      if (hasWatermark) {
        final String waterMarkPath = clipPaths.get(clipPaths.size() - 1);
        for (int i = 0; i < 5; i++) {
          clipPaths.add(waterMarkPath);
        }
        getRecordingFileSize();
      }
      final List<Movie> inMovies = new ArrayList<>(clipPaths.size());
      for (final String url : clipPaths) {
        inMovies.add(MovieCreator.build(url));
      }

      final List<Track> videoTracks = new LinkedList<>();
      final List<Track> audioTracks = new LinkedList<>();
      // Tracks are sorted by their MP4 handler type, so audio and video are each joined in clip
      // order; watermark clips add to the video track only.
      for (final Movie m : inMovies) {
        for (final Track t : m.getTracks()) {
          if (t.getHandler().equals("soun")) {
            audioTracks.add(t);
          }
          if (t.getHandler().equals("vide")) {
            videoTracks.add(t);
          }
        }
      }

      final Movie result = new Movie();
      if (!audioTracks.isEmpty()) {
        // AppendTrack concatenates the tracks' samples end to end, giving a single audio track and
        // a single video track.
        result.addTrack(new AppendTrack(audioTracks
            .toArray(new Track[audioTracks.size()])));
      }
      if (!videoTracks.isEmpty()) {
        result.addTrack(new AppendTrack(videoTracks
            .toArray(new Track[videoTracks.size()])));
      }

      final Container out = new DefaultMp4Builder().build(result);
      final FileChannel fc = new RandomAccessFile(outputPath, "rw")
          .getChannel();
      Log.d(TAG, "Write to " + outputPath);
      out.writeContainer(fc);
      fc.close();
      // Deletes by index name rather than by path. The watermark duplicates make the list longer
      // than the number of files, and the extra names simply do not exist.
      for (int i = 0; i < clipPaths.size(); i++) {
        final String fileToDelete = context.getCacheDir() + "/" + i + ".mp4";
        FileUtils.deleteQuietly(new File(fileToDelete));
      }
      clipPaths.clear();
      listener.onRecordStopped(outputPath, startTimeMillis);
    } catch (final IOException e) {
      Log.e(TAG, "Error when build audio track", e);
      listener.onRecordError();
    }

    // quitSafely lets messages that are already due run first. Nulling the handler stops the
    // composite pass from rescheduling and makes getBackgroundHandler start a new thread next
    // time.
    if (backgroundHandler != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        backgroundHandler.getLooper().quitSafely();
      } else {
        backgroundHandler.getLooper().quit();
      }
      backgroundHandler = null;
    }

  }

  @Override
  public void pauseRecording() {
    Log.d(TAG, "pauseRecording");
    // Set before stopRecorder so that a composite pass running concurrently sees the pause and
    // does not post a frame.
    isPaused = true;
    stopRecorder();
    if (null != listener) {
      listener.onRecordPaused();
    }
  }

  @Override
  public void resumeRecording() {
    Log.d(TAG, "resumeRecording");
    isPaused = false;
    // Starts a new numbered clip with the saved parameters; onRecordStarted is not called.
    startRecording(null);
    if (null != listener) {
      listener.onRecordResumed();
    }
  }

  @Override
  public void cancelRecording() {
    Log.d(TAG, "cancelRecording");
    // The clips recorded so far are dropped, not merged, and no watermark clip is recorded.
    isPaused = false;
    stopRecorder();
    for (final String clipPath : clipPaths) {
      FileUtils.deleteQuietly(new File(clipPath));
    }
    clipPaths.clear();
  }

  @Override
  public void setCameraView(final CameraView cameraView) {
    Log.d(TAG, "setCameraView: " + cameraView);
    // Forgets the last camera frame, so it is not composited after the camera view goes away.
    if (cameraView == null) {
      latestCameraBitmap = null;
    }
    // Moves the preview callback from the old camera view to the new one, so only one view feeds
    // frames.
    if (this.cameraView != cameraView) {
      if (this.cameraView != null) {
        this.cameraView.setPreviewCallback(null);
      }
      this.cameraView = cameraView;
      if (this.cameraView != null) {
        this.cameraView.setPreviewCallback(this);
      }
    }
  }

  @Override
  public boolean isRecordingStarted() {
    // A paused recording still counts as started, even though no clip is active.
    return isRecording || isPaused;
  }

  @Override
  public boolean isRecordingPaused() {
    return isPaused;
  }

  @Override
  public long getRecordingFileSize() {
    long size = 0;
    for (final String clipPath : clipPaths) {
      final File file = new File(clipPath);
      if (file.exists()) {
        size += file.length();
      }
    }
    if (isRecording) {
      final File file = new File(currentClipPath);
      if (file.exists()) {
        size += file.length();
      }
    }
    // The estimate is width * height * 12 / 100 bytes; a 540x960 video adds 62208.
    size += videoHeight * videoWidth * 4L * 3L / 100L;
    return size;
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  @Override
  public void onDataAvailable(final byte[] data, final int cameraType, final int previewWidth,
      final int previewHeight, final int displayOrientation) {
    // Skip if not ready
    if (!readyForFrame) {
      return;
    }

    if (cameraView == null) {
      return; // view error, skip to prevent crashing
    }
    // Built on the callback's thread, so view size, position and full-screen state are captured
    // when the frame arrives, before any conversion.
    final CameraBitmapInfo cameraBitmapInfo = new CameraBitmapInfo(cameraView);
    if (isRecording && !isPaused) {
      // camera type 1 delivers YUV data, which is converted with RenderScript
      if (cameraType == 1
          && (yuvDataLength == 0 || yuvDataLength != data.length)) {
        final Type.Builder yuvType = new Type.Builder(renderScript, Element.U8(renderScript))
            .setX(data.length);
        yuvAllocation = Allocation.createTyped(renderScript, yuvType.create(),
            Allocation.USAGE_SCRIPT);
        final Type.Builder rgbaType = new Type.Builder(renderScript,
            Element.RGBA_8888(renderScript)).setX(previewWidth).setY(previewHeight);
        rgbaAllocation = Allocation.createTyped(renderScript, rgbaType.create(),
            Allocation.USAGE_SCRIPT);
        yuvDataLength = data.length;
      }

      // Submit the task to background thread
      getBackgroundHandler().post(new Runnable() {
        @Override
        public void run() {
          if (cameraType == 1) {
            final Bitmap bm = Bitmap
                .createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
            try {
              yuvAllocation.copyFrom(data);
              yuvToRgbScript.setInput(yuvAllocation);
              yuvToRgbScript.forEach(rgbaAllocation);
              rgbaAllocation.copyTo(bm);
            } catch (final RSIllegalArgumentException e) {
              Log.e(TAG, "Error when convert.", e);
              return;
            }

            cameraBitmapInfo.update(bm, previewWidth, previewHeight, displayOrientation);
          } else {
            // Any other camera type delivers an encoded image. The first decode reads only its
            // bounds, and the second decodes the pixels.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            final int originWidth = options.outWidth;
            final int originHeight = options.outHeight;
            // The reciprocal of scale is truncated, so any scale above 0.5 gives 1 and no
            // down-sampling. The size is divided to match: 1280x720 with a sample size of 2
            // becomes 640x360.
            final int sampleSize = (int) (1.0 / scale);
            // set only the downSampleSize for decode
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            final int width = originWidth / sampleSize;
            final int height = originHeight / sampleSize;
            final Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            cameraBitmapInfo.update(bm, width, height, displayOrientation);
          }
          // Publishes the frame and closes the gate until the next composite pass reopens it.
          latestCameraBitmap = cameraBitmapInfo;
          readyForFrame = false;
        }
      });
    }
  }

  /**
   * Creates the HandlerThread lazily; mergeClips nulls the handler, so each recording session gets
   * a new thread.
   */
  private Handler getBackgroundHandler() {
    if (backgroundHandler == null) {
      final HandlerThread thread = new HandlerThread("background");
      thread.start();
      backgroundHandler = new Handler(thread.getLooper());
    }
    return backgroundHandler;
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  private RecordingInfo getRecordingInfo() {
    final Configuration configuration = context.getResources().getConfiguration();
    final boolean isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;

    int cameraWidth;
    int cameraHeight;
    int cameraFrameRate;

    final CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

    // Without a profile, the limits fall back to 640x480 at 30 fps.
    cameraWidth = camcorderProfile != null ? camcorderProfile.videoFrameWidth : 640;
    cameraHeight = camcorderProfile != null ? camcorderProfile.videoFrameHeight : 480;
    cameraFrameRate = camcorderProfile != null ? camcorderProfile.videoFrameRate : 30;

    Log.d(TAG, "CamcorderProfile: cameraWidth = " + cameraWidth
        + ", cameraHeight = " + cameraHeight + ", cameraFrameRate = " + cameraFrameRate
        + ", isLandscape = " + isLandscape);

    // Profile sizes are landscape, so in portrait they are swapped; for example a 1920x1080
    // profile yields a width of 1080 and a height of 1920.
    final RecordingInfo recordingInfo = isLandscape
        ? new RecordingInfo(cameraWidth, cameraHeight, cameraFrameRate)
        : new RecordingInfo(cameraHeight, cameraWidth, cameraFrameRate);
    return recordingInfo;
  }

  /**
   * Draws one video frame per pass onto the recorder surface and reposts itself until it is
   * stopped or has failed too often.
   */
  private class CompositeRunnable implements Runnable {

    // The last captured bitmap
    private Bitmap lastCapture = null;
    /**
     * Counts consecutive lock or post failures; a successful post resets it, and each new clip
     * gets a fresh instance.
     */
    private int errorCount = 0;

    /**
     * Pausing, a quit background thread, or a released surface each stop composition.
     */
    private boolean canComposite() {
      return !isRecordingPaused()
          && backgroundHandler != null
          && isSurfaceValid();
    }

    private boolean isSurfaceValid() {
      final Surface surface = recordingSurface;
      return surface != null && surface.isValid();
    }

    /**
     * Check if the bitmap can be used.
     *
     * @param cameraBitmap if the bitmap can be used.
     */
    private boolean hasCameraBitmap(final CameraBitmapInfo cameraBitmap) {
      return cameraBitmap != null && isBitmapUsable(cameraBitmap.bitmap);
    }

    /**
     * draw the captured bitmap.
     */
    private void drawCapture(final Canvas canvas) {
      // Takes the oldest queued capture. The previous capture is recycled only when a usable
      // replacement arrives, so the last image is redrawn whenever the queue is empty.
      final Bitmap newCapture = captureQueue.poll();
      if (isBitmapUsable(newCapture)) {
        if (isBitmapUsable(lastCapture)) { // dispose the old captured bitmap
          lastCapture.recycle();
        }
        lastCapture = newCapture;
      }
      if (!isBitmapUsable(lastCapture)) {
        Log.e(TAG, "SHOULD NOT BE HERE! No capture to draw");
        return;
      }
      canvas.save();
      // Captures are taken at view size and shrunk by scale here to fit the video.
      canvas.scale(scale, scale);
      canvas.drawBitmap(lastCapture, 0, 0, null);
      canvas.restore();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void drawCameraFrame(final Canvas canvas) {
      // Draws the latest camera frame over the camera view's area, mapped into video coordinates
      // and rotated, mirrored and cropped to fill that area.
      if (hasCameraBitmap(latestCameraBitmap)) {
        final Bitmap cameraBitmap = latestCameraBitmap.bitmap;
        /**
         * The view width/height.
         */
        final int cViewHeight = latestCameraBitmap.viewHeight;
        final int cViewWidth = latestCameraBitmap.viewWidth;

        /**
         * the facing of camera.
         */
        final int cameraFace = latestCameraBitmap.facing;

        /**
         * The bitmap width/height.
         */
        int cameraHeight = latestCameraBitmap.bitmapHeight;
        int cameraWidth = latestCameraBitmap.bitmapWidth;

        /**
         * The rotate angle of the canvas.
         */
        final int canvasRotate = latestCameraBitmap.rotation;
        /**
         * The camera view position on the screen.
         */
        final int[] pos = latestCameraBitmap.viewLocation;

        // we should exchange the height and width if not 0 or 180
        if (canvasRotate % 180 != 0) {
          final int temp = cameraHeight;
          cameraHeight = cameraWidth;
          cameraWidth = temp;
        }
        canvas.save();
        // rotate the canvas to show the expected content
        if (canvasRotate != 0) {
          // Rotates about the centre of the camera view, converted from screen coordinates by
          // removing the status bar height and applying scale.
          canvas.rotate(canvasRotate, (pos[0] + cViewWidth / 2) * scale,
              (pos[1] - statusBarHeight + cViewHeight / 2) * scale);
        }
        // if the camera is facing the front, flip x axis
        if (cameraFace == 1) {
          // A facing value of 1 mirrors horizontally about the view's centre x.
          canvas.scale(-1, 1, (pos[0] + cViewWidth / 2) * scale, 0);
        }

        // calculate the cropping position
        final float wRatio = (float) cViewWidth / cameraWidth;
        final float hRatio = (float) cViewHeight / cameraHeight;
        final float finalRatio = Math.max(wRatio, hRatio);
        int dx = 0;
        int dy = 0;
        if (finalRatio != wRatio) {
          final float scaledWidth = cViewWidth / finalRatio;
          dx = (int) ((cameraWidth - scaledWidth) / 2);
        }
        if (finalRatio != hRatio) {
          final float scaledHeight = cViewHeight / finalRatio;
          dy = (int) ((cameraHeight - scaledHeight) / 2);
        }
        // dest position
        final int dstX = (int) (pos[0] * scale);
        final int dstY = (int) ((pos[1] - statusBarHeight) * scale);
        final Rect src;
        final Rect dst;
        // The source rectangle starts at the bitmap's top-left corner and is trimmed by 2 * dx in
        // width and 2 * dy in height, so in the example above it is 720x720.
        if (canvasRotate % 180 == 0) {
          src = new Rect(0, 0, cameraWidth - 2 * dx, cameraHeight - 2 * dy);
          dst = new Rect(dstX, dstY, (int) (dstX + cViewWidth * scale),
              (int) (dstY + cViewHeight * scale));
        } else { // revise the top-left position if not 0 or 180 rotate
          // In the rotated canvas the destination is viewHeight by viewWidth, offset so its centre
          // stays on the view's centre. For a 1080x1920 view at scale 0.5, newDxy is 210 and the
          // rectangle is 960x540.
          final int newDxy = (int) ((cViewHeight - cViewWidth) * scale / 2);
          src = new Rect(0, 0, cameraHeight - 2 * dy, cameraWidth - 2 * dx);
          dst = new Rect(dstX - newDxy, dstY + newDxy,
              (int) (dstX - newDxy + cViewHeight * scale),
              (int) (dstY + newDxy + cViewWidth * scale));
        }
        canvas.drawBitmap(cameraBitmap, src, dst, null);
        canvas.restore();
      } else {
        Log.d(TAG, "SHOULD NOT BE HERE, cameraBitmap = " + latestCameraBitmap);
      }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void run() {
      // The do/while(false) lets any check break straight to the rescheduling code.
      final long start = SystemClock.uptimeMillis();
      do {
        if (!canComposite()) {
          Log.i(TAG, "Do NOT composite, isPaused:" + isRecordingPaused()
              + ", mBgHandler:" + backgroundHandler
              + ", surfaceValid:" + isSurfaceValid());
          break;
        }

        // Only peeks, so drawCapture can still poll this bitmap later in the pass.
        final Bitmap newCapture = captureQueue.peek();
        final boolean isCaptureBitmapAvailable = isBitmapUsable(newCapture)
            || isBitmapUsable(lastCapture);
        final boolean isCameraBitmapAvailable = hasCameraBitmap(latestCameraBitmap);
        final boolean isFullScreenCameraView = latestCameraBitmap != null
            && latestCameraBitmap.isFullScreen;
        // With no view capture, a frame is drawn only if the camera fills the view, because
        // otherwise the rest of the view would be blank.
        if (!isCaptureBitmapAvailable && !isCameraBitmapAvailable) {
          Log.d(TAG, "Skip to composite: no data");
          break; // no data to composite
        }
        if (!isCaptureBitmapAvailable && !isFullScreenCameraView) {
          Log.d(TAG, "Skip to composite: no capture data");
          break; // no capture data to composite
        }

        Canvas canvas = null;
        try {
          canvas = recordingSurface.lockCanvas(null);
        } catch (final Exception e) {
          errorCount++;
          Log.e(TAG, "lockCanvas error, surface=" + recordingSurface, e);
          break;
        }

        // clear canvas
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        // A full-screen camera hides the view, so only the camera is drawn. Otherwise the camera
        // frame is drawn over the view capture, or the capture is drawn alone.
        if (isCameraBitmapAvailable && isFullScreenCameraView) {
          drawCameraFrame(canvas);
        } else {
          drawCapture(canvas);
          if (isCameraBitmapAvailable) {
            drawCameraFrame(canvas);
          }
        }

        // Checked again because the main thread may have paused or released the surface while this
        // pass was drawing.
        if (!canComposite()) {
          Log.i(TAG, "Do NOT unlockCanvasAndPost, isPaused:" + isRecordingPaused()
              + ", mBgHandler:" + backgroundHandler
              + ", surfaceValid:" + isSurfaceValid());
          break;
        }
        try {
          recordingSurface.unlockCanvasAndPost(canvas);
          errorCount = 0;
        } catch (final Exception e) {
          errorCount++;
          Log.e(TAG, "unlockCanvasAndPost error, surface=" + recordingSurface, e);
          break;
        }
      } while (false);

      // mark the status ready to accept a frame.
      readyForFrame = true;
      // More than three consecutive failures end this runnable for good and report an error.
      if (errorCount > 3) {
        Log.w(TAG, "Too many errors, stop!");
        if (listener != null) {
          listener.onRecordError();
        }
        return;
      }
      // submit the next task
      final long cost = SystemClock.uptimeMillis() - start;
      // A pass that ran longer than one interval reposts at once; otherwise the next pass waits a
      // full interval.
      if (backgroundHandler == null) {
        Log.d(TAG, "Stop to composite video frame");
      } else if (cost > frameIntervalMillis) {
        backgroundHandler.post(compositeRunnable);
      } else {
        backgroundHandler.postDelayed(compositeRunnable, frameIntervalMillis);
      }
    }
  }

  /**
   * Runs on the main thread, where the view's drawing cache is built, and queues a copy each
   * interval.
   */
  private class CaptureRunnable implements Runnable {

    @Override
    public void run() {
      final long start = SystemClock.uptimeMillis();
      do {
        // get the newest view capture bitmap
        if (isCameraCoveringView(cameraView, recordedView)) {
          break; //no need to process background capture
        }
        if (recordedView == null) {
          Log.w(TAG, "Skip to capture: view is null");
          break;
        }
        // copy the bitmap and submit to wait for consuming
        recordedView.setDrawingCacheEnabled(true);
        final Bitmap bitmap = recordedView.getDrawingCache();
        final Bitmap newBitmap = bitmap.copy(bitmap.getConfig(), true);
        recordedView.setDrawingCacheEnabled(false);
        captureQueue.offerAndEvict(newBitmap);
      } while (false);
      // submit the next task, adjust delay by execution time
      final long cost = SystemClock.uptimeMillis() - start;
      if (cost > frameIntervalMillis) {
        mainHandler.post(captureRunnable);
      } else {
        mainHandler.postDelayed(captureRunnable, frameIntervalMillis - cost);
      }
    }
  }

  /**
   * Draws the watermark into the watermark clip's surface once per interval, then finishes the
   * recording.
   */
  private class WatermarkRunnable implements Runnable {

    @Override
    public void run() {
      if (watermarkBitmap != null) {
        final Canvas canvas = recordingSurface.lockCanvas(null);
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(watermarkBitmap, 0, 0, null);
        recordingSurface.unlockCanvasAndPost(canvas);
        watermarkFrameCount++;
      } else {
        Log.w(TAG, "No watermark");
      }
      // Stops after frameRate / 2 frames, for example 5 frames at 10 fps, or at once if there is
      // no watermark.
      if (watermarkFrameCount < frameRate / 2 && watermarkBitmap != null) {
        mainHandler.postDelayed(watermarkRunnable, frameIntervalMillis);
      } else {
        if (isBitmapUsable(watermarkBitmap)) {
          watermarkBitmap.recycle();
        }
        // Finishes the watermark clip so it is added to clipPaths before mergeClips duplicates it.
        stopRecorder();
        mergeClips();
      }
    }
  }

  /**
   * The info of recording.
   *
   */
  private static final class RecordingInfo {

    final int width;
    final int height;
    final int frameRate;

    RecordingInfo(final int width, final int height, final int frameRate) {
      this.width = width;
      this.height = height;
      this.frameRate = frameRate;
    }

    @Override
    public String toString() {
      return "RecordingInfo{" +
          "width=" + width +
          ", height=" + height +
          ", frameRate=" + frameRate +
          '}';
    }
  }

  /**
   * The queue with fixed capacity to hold the bitmaps.
   *
   */
  private static class FrameBitmapQueue {

    /**
     * Capacity is enforced only by offerAndEvict; a plain offer is never made.
     */
    private final ConcurrentLinkedQueue<Bitmap> bitmaps = new ConcurrentLinkedQueue<>();

    private int capacity = 0;

    FrameBitmapQueue(final int cap) {
      this.capacity = cap;
    }

    /**
     * When the queue is full, the oldest bitmap is removed and recycled. The bitmap returned is
     * therefore already recycled, or null if nothing was evicted.
     */
    public Bitmap offerAndEvict(final Bitmap bitmap) {
      Bitmap head = null;
      if (bitmaps.size() >= capacity) {
        head = bitmaps.poll();
      }
      bitmaps.offer(bitmap);
      recycleBitmap(head);
      return head;
    }

    public Bitmap poll() {
      return bitmaps.poll();
    }

    public Bitmap peek() {
      return bitmaps.peek();
    }

    /**
     * Stops when poll returns null; recycleBitmap ignores null.
     */
    public void clear() {
      Bitmap bm;
      do {
        bm = bitmaps.poll();
        recycleBitmap(bm);
      } while (bm != null);
    }

    private void recycleBitmap(final Bitmap bitmap) {
      if (isBitmapUsable(bitmap)) {
        bitmap.recycle();
      }
    }
  }

  /**
   * Holds the camera bitmap information.
   *
   */
  private class CameraBitmapInfo {

    /**
     * the camera image bitmap
     */
    private Bitmap bitmap;
    private int bitmapHeight;
    private int bitmapWidth;
    private int rotation;

    /**
     * the view information
     */
    private final int[] viewLocation = new int[2];
    private final int viewHeight;
    private final int viewWidth;
    private final int facing;

    private boolean isFullScreen;

    /**
     * Takes the camera view's geometry at construction time; the bitmap fields stay empty until
     * update runs on the background thread.
     */
    CameraBitmapInfo(final CameraView cameraView) {
      isFullScreen = isCameraCoveringView(cameraView, recordedView);
      facing = cameraView.getFacing();
      viewHeight = cameraView.getHeight();
      viewWidth = cameraView.getWidth();
      cameraView.getLocationOnScreen(viewLocation);
    }

    /**
     * Rotation is the display orientation from the preview callback; drawCameraFrame swaps the
     * sides for 90 and 270.
     */
    void update(final Bitmap bm, final int width, final int height, final int rotate) {
      this.bitmap = bm;
      this.bitmapWidth = width;
      this.bitmapHeight = height;
      rotation = rotate;
    }

    @Override
    public String toString() {
      final StringBuilder builder = new StringBuilder();
      builder.append("CameraBitmapInfo=[")
          .append("bitmap=").append(bitmap).append(", ")
          .append("bitmapHeight=").append(bitmapHeight).append(", ")
          .append("bitmapWidth=").append(bitmapWidth).append(", ")
          .append("rotate=").append(rotation).append(", ")
          .append("viewHeight=").append(viewHeight).append(", ")
          .append("viewWidth=").append(viewWidth).append(", ")
          .append("viewPosition=").append(viewLocation[0]).append("-").append(viewLocation[1])
          .append(", ").append("facing=").append(facing).append("]");

      return builder.toString();
    }
  }

  /**
   * Check if the bitmap can be used.
   *
   * @param bitmap the bitmap to use
   */
  private static boolean isBitmapUsable(final Bitmap bitmap) {
    return bitmap != null && !bitmap.isRecycled();
  }

  /**
   * Compares sizes only, not positions, and requires the camera to be open.
   */
  private static boolean isCameraCoveringView(final CameraView cameraView, final View view) {
    return cameraView != null && view != null && cameraView.isCameraOpened()
        && cameraView.getWidth() >= view.getWidth()
        && cameraView.getHeight() >= view.getHeight();
  }
}
