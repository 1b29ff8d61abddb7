/*
 * Records the screen and microphone into an MP4 file through FFmpegFrameRecorder. Callers pass
 * views to captureFrame or captureWatermarkedFrame. These copy the view's drawing cache into a
 * native image, and a pooled background task swaps that image into currentFrame. A video thread
 * re-encodes whatever frame is current, sleeping between ticks for a time that adapts to encode
 * cost. The audio thread opens the recorder, feeds microphone samples and finally closes the file.
 * prepareAudio has to succeed before start, since the audio thread uses the AudioRecord and buffer
 * it creates. stop ends both loops, and the saved path reaches the listener through the handler.
 */
package com.belrazo.binder.media;

import static com.googlecode.javacv.cpp.opencv_core.IPL_DEPTH_8U;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.googlecode.javacv.FFmpegFrameRecorder;
import com.googlecode.javacv.FrameRecorder;
import com.googlecode.javacv.cpp.opencv_core.IplImage;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.FeatureFlags;
import com.belrazo.binder.R;
import com.belrazo.binder.image.ImageResizer;
import com.belrazo.binder.util.ImageUtil;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.ViewRecycler;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/*
 * A screen recorder using FFmpeg.
 */
public class NoteRecorder {

    private static final String TAG = NoteRecorder.class.getSimpleName();

    /**
     * Created lazily on the first getInstance call; every caller then shares this one recorder and
     * its state.
     */
    private static NoteRecorder instance = null;

    public static NoteRecorder getInstance() {
        if (instance == null) {
            instance = new NoteRecorder();
        }

        return instance;
    }

    public interface RecorderListener {
        /**
         * Callback when the recorder has been started
         */
        void onRecordingStarted();

        /**
         * Callback when the media file has been written
         */
        void onRecordingSaved(String filePath, long startTime);
    }

    /**
     * Wall-clock start passed to onRecordingSaved; set in startThreads and set again when the
     * first audio buffer is read, so it marks when sound capture began.
     */
    private long startTime = 0;
    /**
     * True from a successful recorder open until the audio thread begins its final flush; samples
     * and frames are only written while it holds.
     */
    private volatile boolean recording = false;
    private volatile FFmpegFrameRecorder recorder;

    private File outputFile;

    /**
     * Guards currentFrame between FrameSetter tasks, which free the old frame, and recordFrame,
     * which encodes it; without it a frame could be freed in the middle of an encode.
     */
    private Lock frameLock = new ReentrantLock();

    /**
     * running ends the video loop and audioRunning ends the audio loop; stop clears both.
     */
    private volatile boolean running = true;
    private volatile boolean audioRunning;
    /**
     * While paused is true, each loop waits on its own monitor, audioPauseLock or videoPauseLock,
     * and resume clears it and notifies both; isRecording reports false in that state while
     * isStarted stays true.
     */
    private volatile boolean paused;
    private Object audioPauseLock = new Object();
    private Object videoPauseLock = new Object();

    /**
     * Set false on entry to captureWatermarkedFrame and true only when that method reaches its end
     * without an OutOfMemoryError.
     */
    private boolean watermarkCreated;

    private AudioRecord audioRecord;
    private short[] audioBuffer;
    private int audioReadSize = 0;

    /**
     * Used for both the AudioRecord and the FFmpeg audio stream, so the captured and encoded rates
     * match.
     */
    private int sampleRate = 44100;
    private int frameRateHint = 10;
    private int videoWidth;
    private int videoHeight;

    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that first
     * calls getInstance; the started and saved callbacks run there.
     */
    private Handler handler = new Handler();
    private RecorderListener listener;

    /**
     * segmentStartTime is the base of frame timestamps and moves to now on resume; pausedTotal is
     * added onto elapsed time; elapsedMillis is computed by stop and advanced by padTailFrames.
     */
    private long resumeTime;
    private long segmentStartTime;
    private long pausedTotal;
    private long elapsedMillis;

    // the latest captured frame; it is encoded again on every tick until a new one arrives.
    private IplImage currentFrame;

    private NoteRecorder() {
    }

    /**
     * Copies the view's drawing cache into a new 4-channel, 8-bit image and hands it to
     * submitFrame; a null view or a null cache returns without producing a frame.
     */
    public void captureFrame(View screen) {
        if (screen == null) {
            return;
        }

        // Enabling the cache makes getDrawingCache render the view into a bitmap; it is switched
        // off again on both exits.
        screen.setDrawingCacheEnabled(true);
        Bitmap bitmap = screen.getDrawingCache();

        if (bitmap == null) {
            // no cached drawing
            screen.setDrawingCacheEnabled(false);
            bitmap = null;
            return;
        }

        // Sized from the bitmap at four bytes per pixel so copyPixelsToBuffer can fill it; for
        // example, a 1080×1920 view needs 8,294,400 bytes.
        IplImage image1 = IplImage.create(bitmap.getWidth(), bitmap.getHeight(), IPL_DEPTH_8U, 4);
        ByteBuffer buffer1 = image1.getByteBuffer();

        bitmap.copyPixelsToBuffer(buffer1);
        submitFrame(image1);
        screen.setDrawingCacheEnabled(false);
        ViewRecycler.recycleBitmap(bitmap);
    }

    /**
     * Method to capture current frame with watermark.
     * @param screen the view holding the frame to be captured
     * @return true if the frame could be captured, false if failed.
     */
    public boolean captureWatermarkedFrame(View screen) {
        // Reset first so that any early return leaves watermarkCreated false.
        watermarkCreated = false;
        screen.setDrawingCacheEnabled(true);
        Bitmap screenShot = screen.getDrawingCache();

        Bitmap watermarkBitmap = null;
        try {
            // With the watermark flag off, watermarkBitmap stays null and is passed to
            // addWatermark as is; an empty custom image path also leaves it null.
            if (FeatureFlags.getInstance().hasClipWatermark2()) {
                if (!FeatureFlags.getInstance().hasClipWatermarkImage2()) {
                    // load default image
                    watermarkBitmap = BitmapFactory.decodeResource(
                    ApplicationDelegate.getContext().getResources(), R.drawable.recording_videobackground_logo);
                } else {
                    // get the customized image
                    String wmPath = FeatureFlags.getInstance().getClipWatermarkImagePath2();
                    if (!TextUtils.isEmpty(wmPath)) {
                        // Decoded with down-sampling against 320×520 bounds to limit the bitmap's
                        // memory.
                        watermarkBitmap = ImageResizer.decodeSampledBitmap(wmPath, 320, 520);
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            Logger.error("MXNoteRecorder", "createWatermark()", e);
            // An OutOfMemoryError while loading the watermark or compositing returns false and
            // submits no frame.
            return false;
        }

        Bitmap wmScreenShot = null;
        try {
            wmScreenShot = ImageUtil.addWatermark(screenShot, watermarkBitmap);
        } catch (OutOfMemoryError e) {
            Logger.error("MXNoteRecorder", "ImageUtil.createWatermark", e);
            return false;
        }

        ViewRecycler.recycleBitmap(watermarkBitmap);

        if (wmScreenShot != null) {
            IplImage image2 = IplImage.create(wmScreenShot.getWidth(), wmScreenShot.getHeight(), IPL_DEPTH_8U, 4);
            if (image2 != null) {
                ByteBuffer buffer2 = image2.getByteBuffer();
                wmScreenShot.copyPixelsToBuffer(buffer2);
                ViewRecycler.recycleBitmap(wmScreenShot);
                wmScreenShot = null;
            }

            // A null image2 is still passed on; FrameSetter returns at once on a null frame.
            submitFrame(image2);
        }

        screen.setDrawingCacheEnabled(false);

        watermarkCreated = true;

        return true;
    }

    /**
     * Start the media recorder at the screen size, unless it is already recording.
     */
    public void start() {
        // A second start while recording and not paused is ignored.
        if (isRecording()) {
            return;
        }

        // get screen size
        Resources res = ApplicationDelegate.getContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        // The video takes the display's full pixel size as reported at this moment.
        setVideoSize(dm.widthPixels, dm.heightPixels);

        startThreads();
    }

    /**
     * Sets the listener notified when the recording starts and when it is saved
     * @param listener
     */
    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    /**
     * is currently recording and not paused
     *
     * @return true if currently recording and not paused, otherwise false
     */
    public boolean isRecording() {
        return recording && !paused;
    }

    /**
     * is currently recording or paused
     *
     * @return true if currently recording or paused, otherwise false
     */
    public boolean isStarted() {
        return recording || paused;
    }

    private void setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
    }

    private void submitFrame(IplImage frame) {
        FrameSetter frameSetter = new FrameSetter();
        // here it must be executed on THREAD_POOL_EXECUTOR in order to execute multiple tasks at
        // the same time.
        frameSetter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, frame);
    }

    /**
     * Frees the native image behind currentFrame and clears the field, so it is neither encoded
     * nor freed a second time.
     */
    private void releaseCurrentFrame() {
        if (currentFrame != null) {
            currentFrame.release();
            currentFrame = null;
        }
    }

    private class FrameSetter extends AsyncTask<IplImage, Void, Void> {

        @Override
        protected Void doInBackground(IplImage... params) {
            // Each task swaps in one frame; the previous frame is freed only under frameLock, so
            // an encode in progress finishes before its image goes away.
            IplImage nextFrame = params[0];
            if (nextFrame == null) {
                return null;
            }

            frameLock.lock();
            releaseCurrentFrame();
            currentFrame = nextFrame;
            frameLock.unlock();

            return null;
        }
    }

    private class FrameEncodingRunnable implements Runnable {

        @Override
        public void run() {
            try {
                // Counts encoded frames for the log line written when the audio thread ends.
                videoFrameCount = 0;
                while(running) {
                    // A paused thread blocks here until resume calls notifyAll; stop also calls
                    // resume, so a paused thread wakes, encodes once, and then sees running false.
                    if (paused) {
                        synchronized (videoPauseLock) {
                            videoPauseLock.wait();
                        }
                    }

                    encodeFrame();
                    // frameInterval was just set by recordFrame to 100 ms minus the encode time,
                    // kept between 10 and 100.
                    Thread.sleep(frameInterval);
                }
            } catch (InterruptedException e) {
                // An interrupt ends the encoding loop.
                e.printStackTrace();
            }
        }
    }

    // the time cost of last frame encode which is adjusted as interval.
    private long lastEncodeTime = 0;
    /**
     * Sleep between video ticks; it starts at 100 ms and is recomputed after every tick.
     */
    private long frameInterval = 100;

    private class AudioEncodingRunnable implements Runnable {
        private void prepareOutputFile() {
            Logger.debug(TAG, "video size: (" + videoWidth + ", " + videoHeight + ")");

            // Each session gets a new name built from the current epoch milliseconds, placed under
            // a record folder of the app data path.
            final String fileName = "record/note" + System.currentTimeMillis() + ".mp4";

            outputFile = new File(ApplicationDelegate.getDataPath(), fileName);
            // Parent folders are made first; a failed createNewFile is only printed, and the
            // recorder still tries to open the path.
            if (!outputFile.exists()) {
                outputFile.getParentFile().mkdirs();
                try {
                    outputFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        private boolean openRecorder(boolean hwVideoCodec) {
            // Frees any frame captured before this session so that it is not encoded into the new
            // file.
            releaseCurrentFrame();
            // The last argument is the audio channel count, matching setAudioChannels below.
            recorder = new FFmpegFrameRecorder(outputFile.getAbsolutePath(),
                    videoWidth, videoHeight, 1);

            if (hwVideoCodec) {
                // H.264
                recorder.setVideoCodec(28);
            }
            // YUV420P
            recorder.setPixelFormat(0);
            recorder.setFrameRate(15.0);
            recorder.setVideoBitrate(120000);
            recorder.setFormat("mp4");
            recorder.setSampleRate(sampleRate);
            recorder.setAudioChannels(1);
            try {
                // On a start failure the half-opened recorder is stopped, released and set to
                // null, so run can try again with other settings.
                recorder.start();
                return true;
            } catch (FrameRecorder.Exception e) {
                Logger.error(TAG, "startRecording(), ERROR - " + e);
                if (recorder != null) {
                    try {
                        recorder.stop();
                        recorder.release();
                        releaseCurrentFrame();
                    } catch (FrameRecorder.Exception e1) {
                        e1.printStackTrace();
                    }

                    recorder = null;
                }
            }
            return false;
        }


        @Override
        public void run() {
            prepareOutputFile();

            // Tries the explicit codec first and then the recorder's default. If both fail,
            // stop(false) ends the session and the thread returns before any listener callback is
            // posted.
            if (!openRecorder(true)) {
                if (!openRecorder(false)) {
                    stop(false);
                    return;
                }
            }

            // running is set again here because an earlier stop may have cleared it, and the video
            // thread started next loops on it.
            recording = true;
            running = true;

            // start the video thread.
            final Thread encodingThread = new Thread(new FrameEncodingRunnable(), "FrameEncodingThread");
            encodingThread.start();

            audioRunning = true;
            // onRecordingStarted runs on the handler's thread, not on this audio thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onRecordingStarted();
                    }
                }
            });

            //ffmpeg_audio encoding loop
            Logger.debug(TAG, "audioRecord.startRecording()");
            audioRecord.startRecording();
            int audioFrameCount = 0;
            try {
                while (audioRunning) {
                    if (paused) {
                        synchronized (audioPauseLock) {
                            audioPauseLock.wait();
                        }
                    }

                    // Both times are re-based to the first read, so frame timestamps count from
                    // when audio actually began rather than from start().
                    if (audioFrameCount == 0) {
                        // call it at the first audio recording frame
                        segmentStartTime = startTime = System.currentTimeMillis();
                    }

                    audioFrameCount++;

                    // read blocks until samples arrive and returns how many shorts it filled; zero
                    // or a negative error code is skipped below.
                    audioReadSize = audioRecord.read(audioBuffer, 0, audioBuffer.length);
                    if (audioReadSize > 0 && recording) {
                        try {
                            if (recorder != null) {
                                recorder.record(ShortBuffer.wrap(audioBuffer, 0, audioReadSize));
                            }
                        } catch (FrameRecorder.Exception e) {
                            Logger.verbose(TAG, e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Logger.debug(TAG, "AudioThread Finished, release audioRecord");
            Logger.warn(TAG, "MXNoteRecorder audio stopped ! audioFrame=" + audioFrameCount + " videoFrame=" + videoFrameCount);
            /* encoding finish, release recorder */
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
                Logger.verbose(TAG, "audioRecord released");
            }

            // wait for the video thread so that no frame is encoded while the recorder is released
            try {
                encodingThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // recording is cleared before padding and closing, which stops any further audio
            // writes; the padding frames still go through recordFrame, which needs recorder to be
            // non-null.
            if (recorder != null && recording) {
                Logger.debug(TAG, "Finishing recording, calling stop and release on mFfmepRecorder");
                recording = false;

                // pad the tail with copies of the last frame
                padTailFrames();

                try {
                    recorder.stop();
                    recorder.release();
                } catch (FrameRecorder.Exception e) {
                    e.printStackTrace();
                }
                recorder = null;
            }

            // The saved path reaches the listener on the handler thread, after the file has been
            // closed.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyFinished(outputFile.getAbsolutePath());
                }
            });
        }

        private void padTailFrames() {
            // add 10 frames, 300 ms apart, to pad the tail of the video
            if (currentFrame == null) {
                return;
            }

            // Example: with elapsedMillis at 5000, the ten frames are stamped 5300 ms through 8000
            // ms, each shifted 100 ms earlier by recordFrame, and all repeat the last image.
            for (int i = 1; i <= 10; i++) {
                elapsedMillis += 300;
                recordFrame(elapsedMillis * 1000);
            }
        }

        private void notifyFinished(String filePath) {
            if (listener != null) {
                listener.onRecordingSaved(filePath, startTime);
            }

            // Timing fields are cleared so that a later session starts from zero.
            resumeTime = 0;
            segmentStartTime = 0;
            pausedTotal = 0;
        }
    }

    private Thread audioThread;
    /**
     * Builds a mono, 16-bit microphone AudioRecord at sampleRate with the platform minimum buffer,
     * plus a short array of that length. On a failed initialisation both are released, set to
     * null, and false is returned. The audio thread calls startRecording on audioRecord, so a
     * successful call here has to come before start.
     */
    public boolean prepareAudio() {
        final int recordBufSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        audioBuffer = new short[recordBufSize];

        //audio
        audioRecord = new AudioRecord(AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufSize);

        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            audioRecord = null;
            audioBuffer = null;
            return false;
        }
        return true;
    }

    private void startThreads() {
        // startTime gets a value here; the first audio read replaces it.
        segmentStartTime = startTime = System.currentTimeMillis();

        audioThread = new Thread(new AudioEncodingRunnable(), "AudioEncodingThread");
        audioThread.start();
    }

    public void stop(boolean releaseListener) {
        if (releaseListener) {
            listener = null;
        }

        // Clearing the flags ends both loops at their next check; the audio thread then pads and
        // closes the file.
        running = false;
        audioRunning = false;

        if (paused) {
            // wake the paused threads so that they can finish.
            resume();
        }

        // Example: stop 12,000 ms after segmentStartTime with pausedTotal 0 gives elapsedMillis
        // 12000, the base that padTailFrames adds to.
        elapsedMillis = System.currentTimeMillis() - segmentStartTime;
        elapsedMillis += pausedTotal;
        // The reference is cleared but the threads are not joined.
        audioThread = null;
    }

    public void resume() {
        paused = false;
        // Moving the base to now keeps the time spent paused out of later frame timestamps.
        segmentStartTime = System.currentTimeMillis();

        // if the current thread is blocking, let it resume.
        synchronized (audioPauseLock) {
            audioPauseLock.notifyAll();
        }

        synchronized (videoPauseLock) {
            videoPauseLock.notifyAll();
        }
    }

    /**
     * Encode the current frame at the elapsed recording time.
     */
    private void encodeFrame() {
        // the frame timestamp is in micro seconds
        recordFrame(1000 * (System.currentTimeMillis() - segmentStartTime + pausedTotal));
    }

    int videoFrameCount = 0;
    private void recordFrame(long startMicros) {
        // Frames are stamped 100 ms early and clamped at zero; for example, 250,000 µs becomes
        // 150,000, and 40,000 becomes 0.
        long videoTime = startMicros - 100000;
        if (videoTime < 0) {
            videoTime = 0;
        }

        // Reset so that a tick with no frame leaves the next interval at the full 100 ms.
        lastEncodeTime = 0;
        // handle the video, will keep the same image if no update
        if (currentFrame != null) {
            frameLock.lock();

            long time = System.currentTimeMillis();
            // shift the video timestamp 100 ms earlier
            recorder.setTimestamp(videoTime);
            try {
                recorder.record(currentFrame);
                // Only a successful record sets the cost; on an exception it stays 0, so the next
                // sleep is the full 100 ms.
                lastEncodeTime = System.currentTimeMillis() - time;
            } catch (FrameRecorder.Exception e) {
                e.printStackTrace();
            } finally {
                frameLock.unlock();
            }

            videoFrameCount++;
        }

        // adjust the interval for next frame
        frameInterval = 100 - lastEncodeTime;
        // Example: a 30 ms encode gives 70 ms; a 95 ms encode gives 5, which is raised to 10
        // below.
        if (frameInterval > 100) {
            frameInterval = 100;
        }

        // at least 10 ms
        if (frameInterval < 10) {
            frameInterval = 10;
        }
    }
}
