/*
 * Records a View and the microphone into an mp4 file through FFmpegFrameRecorder. startRecording
 * takes the frame size from the view, builds the recorder and two worker threads, then starts
 * them: the audio thread feeds PCM samples from AudioRecord and the image thread snapshots the
 * view frameRate times a second, and both write into the shared recorder. Pause and resume work
 * through pauseLock: the workers wait on it while paused, and resumeRecording wakes them and adds
 * the paused span to totalPauseDuration so frame timestamps skip the gap. stopRecording stops the
 * audio thread, then the image thread, and only then closes the recorder and tells the listener.
 * setRecordedView must be called before startRecording.
 */
package com.belrazo.binder.ui.clip;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.View;

import com.belrazo.binder.R;

import java.nio.ShortBuffer;

import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameRecorder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple Video Recorder for Android which use Javacv library
 */
public class BelrazoClipClientImpl implements BelrazoClipClient {

    private static final Logger logger = LoggerFactory.getLogger(BelrazoClipClient.class);

    private long recordStartTime = 0;
    private boolean recording = false;
    private boolean paused;
    private long pauseTime;
    private long resumeTime;
    /**
     * Milliseconds from System.currentTimeMillis; totalPauseDuration sums every pause of one
     * recording and is reset in stopRecording.
     */
    private long totalPauseDuration;

    private FFmpegFrameRecorder recorder;

    private int sampleRate = 44100;
    private int frameWidth = 320;
    private int frameHeight = 240;

    private int frameRate = 5;

    private AudioRecord audioRecord;
    private AudioRecordTask audioTask;
    private Thread audioThread;
    /**
     * Volatile because the caller's thread clears it while the worker loop reads it; initRecorder
     * sets it back to true for each new recording.
     */
    private volatile boolean audioRunning = true;

    private ImageCaptureTask imageTask;
    private Thread imageThread;
    private volatile boolean imageRunning = true;
    private final int IMAGE_CAPTURE_DELAY_RATE = 0;

    private View recordedView;
    private AndroidFrameConverter frameConverter;
    private boolean cacheEnabled = false;

    private OnRecordListener recordListener;

    /**
     * Created on the thread that constructs this object, which therefore needs a Looper.
     */
    private Handler handler = new Handler();

    private String videoPath;

    public BelrazoClipClientImpl() {
        super();
        frameConverter = new AndroidFrameConverter();
    }

    @Override
    public void setOnRecordListener(OnRecordListener l) {
        recordListener = l;
    }

    @Override
    public void setRecordedView(View view) {
        recordedView = view;
    }

    @Override
    public void startRecording(String path) {
        logger.info("startRecording()");
        videoPath = path;
        // The recorder's frame size is fixed here, so the view must already be laid out with a
        // non-zero size.
        frameWidth = recordedView.getWidth();
        frameHeight = recordedView.getHeight();

        initRecorder();

        try {
            // If start fails, the exception is only logged, recording stays false and neither
            // worker thread is started.
            recorder.start();
            recordStartTime = System.currentTimeMillis();
            recording = true;
            if(recordListener != null) {
                recordListener.onRecordStarted();
            }
            // The threads start after recording is set, so their first samples and frames are
            // written rather than skipped.
            audioThread.start();
            imageThread.start();

        } catch(FrameRecorder.Exception e) {
            logger.error("Error when start recording.", e);
        }

    }

    @Override
    public void stopRecording() {
        // Resuming first wakes any worker blocked in pauseLock.wait, otherwise it could never see
        // its running flag cleared and join would not return.
        if(paused) {
            resumeRecording();
        }
        audioRunning = false;

        try {
            audioThread.join();
        } catch(InterruptedException e) {
            Thread.currentThread().interrupt();
            // On interrupt the method returns early, leaving the recorder open and the interrupt
            // flag set for the caller.
            return;
        }
        audioTask = null;
        audioThread = null;

        imageRunning = false;
        try {
            imageThread.join();
        } catch(InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        imageTask = null;
        imageThread = null;
        recordedView = null;

        // The recorder is stopped only after both workers have been joined, so no thread writes to
        // it once it is released.
        if(recorder != null && recording) {
            recording = false;
            logger.info("Finishing recording, calling stop and release on recorder");
            try {
                recorder.stop();
                recorder.release();
            } catch(FrameRecorder.Exception e) {
                e.printStackTrace();
            }
            recorder = null;
            paused = false;
            pauseTime = 0;
            resumeTime = 0;
            totalPauseDuration = 0;

            if(recordListener != null) {
                recordListener.onRecordStopped(videoPath, recordStartTime);
            }

        }
    }

    @Override
    public void pauseRecording() {
        paused = true;
        pauseTime = System.currentTimeMillis();
        logger.info("pauseRecording(), paused at {}", pauseTime);
        if(recordListener != null) {
            recordListener.onRecordPaused();
        }
    }

    @Override
    public void resumeRecording() {
        logger.info("resumeRecording()");
        paused = false;
        resumeTime = System.currentTimeMillis();

        logger.info("resumeRecording(), resumed at {}", resumeTime);
        // Example: paused at 10000 and resumed at 12500 adds 2500 ms, and every later frame
        // timestamp is moved back by that amount.
        totalPauseDuration += (resumeTime - pauseTime);
        logger.info("resumeRecording(), pause duration: {}", totalPauseDuration);
        // notifyAll is needed because both the audio and image threads may be waiting on this
        // lock.
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }

        if(recordListener != null) {
            recordListener.onRecordResumed();
        }
    }

    @Override
    public boolean isRecordingStarted() {
        return recording || paused;
    }

    private Object pauseLock = new Object();

    /**
     * Record video
     */
    private class ImageCaptureTask implements Runnable {

        @Override
        public void run() {
            logger.info("ImageCaptureThread Started");

            try {
                while (imageRunning) {

                    synchronized (pauseLock) {
                        if (paused) {
                            logger.info("ImageCaptureThread Paused");
                            pauseLock.wait();
                        }
                    }

                    // Until the microphone is actually recording, the start time keeps moving
                    // forward, so video time zero lines up with the first audio.
                    if(audioRecord == null || audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        recordStartTime = System.currentTimeMillis();
                    } else {
                        if (recording) {
                            // Capture video frame
                            Bitmap bitmap = captureViewBitmap(recordedView);

                            if (bitmap != null) {
                                // Timestamp in microseconds: 4000 ms elapsed with 1000 ms paused
                                // gives 3,000,000. It is only ever moved forward, never back.
                                long timestamp = 1000 * (System.currentTimeMillis() - recordStartTime -  totalPauseDuration);
                                if(timestamp > recorder.getTimestamp()) {
                                    recorder.setTimestamp(timestamp);
                                }
                                recorder.record(frameConverter.convert(bitmap));
                            }
                        }

                    }
                    // With frameRate 5 this sleeps 200 ms between frames; frameRate must not be
                    // zero.
                    Thread.sleep(1000 / frameRate);

                }
                logger.info("Delay 3 seconds");

                // append the watermark frame to the end of the video
                if (recordListener != null) {
                    // Once the loop ends, the last view snapshot is handed to the listener, which
                    // may return a closing frame or null.
                    Bitmap captureBitmap = captureViewBitmap(recordedView);
                    Bitmap frame = recordListener.onCreateVideoWatermark(captureBitmap);
                    if (frame != null) {
                        logger.info("watermark is created");
                        // Ten copies offset by 300 ms each, from 300 to 3000 ms past the current
                        // time, so the closing frame plays for about three seconds.
                        for (int i = 1; i <= 10; i++) {
                            long timestamp = 1000 * (System.currentTimeMillis() - recordStartTime - totalPauseDuration + i * 300);
                            if (timestamp > recorder.getTimestamp()) {
                                recorder.setTimestamp(timestamp);
                            }
                            recorder.record(frameConverter.convert(frame));
                        }
                        // Only the listener's returned frame is recycled here; the snapshot is the
                        // cached bitmap, which is released below through the view tag.
                        frame.recycle();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (FrameRecorder.Exception e) {
                e.printStackTrace();
            }

            // This runs even after a caught exception. stopRecording clears recordedView only
            // after joining this thread, so the cached bitmap is still reachable here.
            if (recordedView != null) {
                logger.info("cache bitmap is recycled");
                Bitmap cacheBitmap = (Bitmap) recordedView.getTag(R.id.cache_bitmap_key);
                if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
                    cacheBitmap.recycle();
                }
                recordedView.setTag(R.id.cache_bitmap_key, null);
                recordedView.setTag(R.id.cache_bitmap_dirty_key, false);
            }

            logger.info("ImageCaptureThread Finished");

        }
    }

    /**
     * Audio Thread
     */
    private class AudioRecordTask implements Runnable {
        @Override
        public void run() {
            // Audio priority makes it less likely that the mic buffer overruns between reads.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            //init audio recorder
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Mono 16-bit PCM at sampleRate, the same rate given to the recorder in initRecorder.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            ShortBuffer audioData = ShortBuffer.allocate(bufferSize);

            logger.debug("audioRecord.startRecording()");
            audioRecord.startRecording();
            int bufferReadResult = 0;

            try {
                while (audioRunning) {
                    synchronized (pauseLock) {
                        if (paused) {
                            logger.info("AudioThread Paused");
                            pauseLock.wait();
                        }
                    }
                    // Reads up to capacity shorts into the buffer's array; only a positive count
                    // is passed on, with the limit trimming the buffer to the samples read.
                    bufferReadResult = audioRecord.read(audioData.array(), 0, audioData.capacity());
                    audioData.limit(bufferReadResult);
                    if (bufferReadResult > 0) {
                        if (recording) {
                            recorder.recordSamples(audioData);
                        }
                    }
                }
            } catch (FrameRecorder.Exception e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            logger.info("AudioThread Finished, release audioRecord");
            /* encoding finish, release audio recorder */
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
                logger.info("audioRecord released");
            }

        }
    }

    private void initRecorder() {

        logger.info("initRecorder(), videoPath={}, imageWidth={}, imageHeight={}", videoPath, frameWidth, frameHeight);

        // The last argument is the audio channel count, 1 to match the mono input.
        recorder = new FFmpegFrameRecorder(videoPath, frameWidth, frameHeight, 1);
        recorder.setFormat("mp4");
        // H.264
        recorder.setVideoCodec(28);
        recorder.setSampleRate(sampleRate);
        recorder.setFrameRate(frameRate);
        logger.info("recorder initialize success");

        // New Thread objects are made each time because a Thread can be started only once; the
        // running flags are set back to true after a previous stop cleared them.
        audioTask = new AudioRecordTask();
        audioThread = new Thread(audioTask);
        audioRunning = true;

        imageTask = new ImageCaptureTask();
        imageThread = new Thread(imageTask);
        imageRunning = true;

    }

    /**
     * Reuses a bitmap stored in the view's tag, creating a new one when the view's size has
     * changed. It redraws when the bitmap is new or marked fresh, and always when cacheEnabled is
     * false, which is the case here.
     */
    private Bitmap captureViewBitmap(final View view) {
        Bitmap bitmap = (Bitmap) view.getTag(R.id.cache_bitmap_key);
        Boolean fresh = (Boolean) view.getTag(R.id.cache_bitmap_dirty_key);
        final int width = view.getWidth();
        final int height = view.getHeight();

        if (bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height) {
            // Bitmap is OK
        } else {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }

            logger.info("create refresh bitmap");
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            view.setTag(R.id.cache_bitmap_key, bitmap);
            fresh = true;
        }

        // check if need regenerate bitmap
        if (fresh || !cacheEnabled) {
            bitmap.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(bitmap);
            // Translating by the negative scroll offset puts the visible part of the view, not its
            // content origin, at the bitmap's top-left corner.
            int dx = -view.getScrollX();
            int dy = -view.getScrollY();
            canvas.translate(dx, dy);
            view.draw(canvas);
            // Marks the cached bitmap as drawn, so with caching enabled it would not be redrawn
            // until the tag is set to true again.
            view.setTag(R.id.cache_bitmap_dirty_key, false);
        }
        return bitmap;
    }
}
