/*
 * Records the app's screen into an MP4 file with FFmpegFrameRecorder while an AudioRecord reads
 * the microphone. Callers push screen images through addFrame, which swaps in the latest image on
 * a pool thread. A frame thread re-encodes that image about every 100 ms, at a timestamp built
 * from active, unpaused time. startRecording starts an audio thread that opens the recorder,
 * starts the frame thread and reads audio until stop clears the run flags; pause and resume park
 * and wake both threads through two monitor objects. On finish the audio thread joins the frame
 * thread, appends ten trailing frames, closes the file and reports its path to the listener
 * through the UI handler.
 */
package com.belrazo.binder.ui.clip;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class is for video recording
 * 
 */
public class VideoRecorder {
    private static Logger logger = LoggerFactory.getLogger(VideoRecorder.class);

    private static VideoRecorder instance = null;

    /**
     * Creates the single shared recorder on the first call; later calls return that same object.
     * The constructor runs the field initialisers, which create a Handler with no Looper argument,
     * so the first call must come from a thread that has a Looper.
     */
    public static VideoRecorder getInstance() {
        if (instance == null) {
            instance = new VideoRecorder();
        }

        return instance;
    }

    private VideoRecorder() {
    }

    public void cleanup() {
    }

    /**
     * Base directory for output; each recording goes to record/note<current millis>.mp4 beneath
     * it, so it must be set before startRecording.
     */
    private String mDataFolder;

    public void setVideoFolder(String videoFolder) {
        mDataFolder = videoFolder;
    }

    /**
     * createWatermark sets this false at its start and true at its end, whether or not a watermark
     * bitmap was produced.
     */
    public boolean isWaterMarkCreated() {
        return mIsWaterMarkCreated;
    }
    
    private long startTime = 0;
    private long mRecordCost = 0;
    private long mSleepTime = MS_SLEEP_INTERVAL; //每次过了100毫秒后开始下一次录制
    private static final long MS_SLEEP_INTERVAL_MIN = 10; //如果录制消耗的时间大于100毫秒，则下一次录制前sleep 10毫秒
    private static final long MS_SLEEP_INTERVAL = 100; //如果录制消耗的时间小于等于100毫秒，则下一次录制等100毫秒后再开始
    /**
     * Set by the audio thread once the encoder has started, and cleared when the file is
     * finalised; paused is tracked separately, so both flags can be true at once.
     */
    private volatile boolean recording = false;
    /**
     * Created and started on the audio thread and used by the frame thread under lock. It is
     * stopped and nulled on the audio thread after the frame thread has been joined.
     */
    private volatile FFmpegFrameRecorder mFfmepRecorder;
    private int sampleAudioRateInHz = 44100;
    private int frameRate = 10;
    private AudioRecord audioRecord;
    private int width;
    private int height;
    private File recordPath;
    /**
     * Guards mImageFrame: the pool task swaps it and record() encodes it while holding this lock,
     * so a swap never lands in the middle of an encode.
     */
    private Lock lock = new ReentrantLock();
    /**
     * Loop flag of the frame thread; stop() clears it, and the audio thread sets it true again
     * before starting a new frame thread.
     */
    private volatile boolean runEncodingThread = true;
    private volatile boolean runAudioThread;
    private volatile boolean paused;
    private boolean mIsWaterMarkCreated;
    /**
     * Monitors on which the audio and frame threads wait while paused; resume() notifies both.
     */
    private Object audioEncodingLock = new Object();
    private Object frameEncodingLock = new Object();
    /**
     * Latest screen image. Each frame-thread tick encodes it again, so the video keeps showing the
     * last image until addFrame supplies a new one.
     */
    private Frame mImageFrame;
    private Thread mAudioEncodingThread;
    private Thread mFrameEncodingThread;
    private long timeWhenPaused;
    /**
     * Wall-clock ms when active time last began counting: set by start(), by the first audio read
     * and by resume().
     */
    private long timeWhenResumed;
    
    private OnRecordListener mOnRecordListener;
    /**
     * Active ms accumulated up to the latest pause; the current active time is now minus
     * timeWhenResumed plus duration.
     */
    private long duration;
    /**
     * Total active ms computed by stop(); addWatermark advances it while appending the trailing
     * frames.
     */
    private long video_length;

    /**
     * Posts to the Looper of the thread that constructed the singleton, so listener callbacks sent
     * through it run there.
     */
    private Handler mUiHandler = new Handler();
    private void setVideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setOnRecordListener(OnRecordListener l) {
        mOnRecordListener = l;
    }

    /**
     * True only while the encoder runs and the session is not paused; isRecordingStarted also
     * counts a paused session.
     */
    public boolean isRecording() {
        return (recording && !paused);
    }

    public boolean isRecordingStarted() {
        return (recording || paused);
    }

    /**
     * Sized by checkAudioRecord to the minimum buffer size. The audio thread reads into it, so it
     * must exist before recording starts.
     */
    private short[] audioData;
    private int bufferReadResult = 0;

    private void addFrame(Frame src) {
        AddFrameTask task = new AddFrameTask();
        //使用线程池，而不是主线程起task。
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, src);
    }

    /**
     * Snapshots a view through its drawing cache; when the cache is null, the cache is switched
     * off again and nothing is queued. The converted frame is queued before the cache bitmap is
     * recycled.
     */
    public void addFrame(View rootView) {
        if (null == rootView) {
            return;
        }
        rootView.setDrawingCacheEnabled(true);
        Bitmap cacheBmp = rootView.getDrawingCache();
        if (null == cacheBmp) {
            rootView.setDrawingCacheEnabled(false);
            return;
        }
        AndroidFrameConverter converter = new AndroidFrameConverter();
        Frame frame = converter.convert(cacheBmp);
        addFrame(frame);
        rootView.setDrawingCacheEnabled(false);
        if (cacheBmp != null && !cacheBmp.isRecycled())
            cacheBmp.recycle();
    }
    
    /**
     * Converts the given bitmap and queues it; unlike the View overload, this one does not recycle
     * the bitmap.
     */
    public void addFrame(Bitmap cacheBmp) {

        AndroidFrameConverter converter = new AndroidFrameConverter();
        Frame frame = converter.convert(cacheBmp);
        addFrame(frame);
    }
    
    /**
     * Lets the listener build a watermark image from the view's drawing cache and queues it as the
     * current frame. Later encodes, including the trailing frames appended at finish, can then use
     * it. With no listener or a null result nothing is queued, yet the method still marks the
     * watermark as created and returns true.
     */
    public boolean createWatermark(View rootView) {
        mIsWaterMarkCreated = false;
        rootView.setDrawingCacheEnabled(true);
        Bitmap cacheBmp = rootView.getDrawingCache();
        Bitmap bitmap = null;
        if ( mOnRecordListener != null ) {
            bitmap = mOnRecordListener.onCreateVideoWatermark(cacheBmp);
        }
        if (bitmap != null) {

            AndroidFrameConverter converter = new AndroidFrameConverter();
            Frame frame = converter.convert(bitmap);
            addFrame(frame);
        }
        // Only the watermark bitmap is recycled here, not the drawing cache bitmap.
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
        rootView.setDrawingCacheEnabled(false);
        mIsWaterMarkCreated = true;
        return true;
    }

    /**
     * 检查AudioRecord能不能用
     */
    public boolean checkAudioRecord() {
        // Probes the microphone at 44100 Hz, mono, 16-bit, with the smallest buffer the platform
        // allows; audioData holds that many shorts.
        int bufferSize = AudioRecord.getMinBufferSize(sampleAudioRateInHz,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioData = new short[bufferSize];

        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleAudioRateInHz, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (IllegalArgumentException e) {
            logger.error("checkAudioRecord()", e);
        }
        boolean bInitialized = false;
        // A constructed AudioRecord can still be unusable, so its state is checked. On failure
        // both the recorder and the buffer are released and nulled, and false is returned.
        if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            bInitialized = true;
        } else {
            bInitialized = false;
            
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            
            audioData = null;
        }
        logger.info("checkAudioRecord(), bInitialized = {}", bInitialized);
        return bInitialized;
    }

    /**
     * Resets the time base and hands all further setup to the audio thread, so the call returns
     * before the encoder has started; onRecordStarted signals when it has.
     */
    private void start() {
        timeWhenResumed = startTime = System.currentTimeMillis();
        mAudioEncodingThread = new Thread(new AudioEncodingTask(), "AudioEncodingThread");
        mAudioEncodingThread.start();
    }

    /**
     * Stop recording thread
     * @param teardown : if true, the listener is dropped and not notified
     */
    public void stop(boolean teardown) {
        // With teardown the listener is dropped before the audio thread finishes, so
        // onRecordStopped is not delivered.
        if( teardown ) {
            mOnRecordListener = null;
        }
        runEncodingThread = false;
        runAudioThread = false;
        
        // A paused session is resumed first, so threads blocked in wait() wake up, see the cleared
        // flags and leave their loops.
        if (paused) {
            resume();
        }
        
        // Example: resumed at 10000 ms with 4000 ms accumulated and stopped at 13000 ms, this
        // gives video_length 3000 + 4000 = 7000 ms.
        video_length = System.currentTimeMillis() - timeWhenResumed;
        video_length += duration;
        
        // Only the references are dropped; the audio thread itself finalises the file after its
        // read loop ends.
        mAudioEncodingThread = null;
        mFrameEncodingThread = null;
    }

    public interface OnRecordListener {
        public void onRecordStarted();

        public void onRecordStopped(String videoFilePath, long lTimeStamp);

        public void onRecordPaused();

        public void onRecordResumed();

        public void onRecordError();

        public Bitmap onCreateVideoWatermark(Bitmap cameraBitmap);
    }

    /**
     * Uses the full display size as the video size and starts the recorder threads; a call while
     * actively recording is ignored. checkAudioRecord must have succeeded beforehand, because the
     * audio thread uses audioRecord and audioData directly.
     */
    public void startRecording(Context context) {
        if (isRecording()) {
            return;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        setVideoSize(dm.widthPixels, dm.heightPixels);
        start();
    }

    /**
     * Adds the active span since the last resume to duration; for example, resumed at 2000 ms and
     * paused at 5000 ms adds 3000 ms. The threads block at their next loop check.
     */
    public void pause() {
        paused = true;
        timeWhenPaused = System.currentTimeMillis();
        duration += timeWhenPaused - timeWhenResumed;
        if (mOnRecordListener != null) {
            mOnRecordListener.onRecordPaused();
        }
    }

    /**
     * Restarts the active clock and wakes any thread waiting on either monitor. Time spent paused
     * is never added to duration, so timestamps continue without a gap.
     */
    public void resume() {
        paused = false;
        timeWhenResumed = System.currentTimeMillis();
        synchronized (audioEncodingLock) {
            audioEncodingLock.notifyAll();
        }

        synchronized (frameEncodingLock) {
            frameEncodingLock.notifyAll();
        }

        if (mOnRecordListener != null) {
            mOnRecordListener.onRecordResumed();
        }
    }
    
    /**
     * Timestamp in microseconds, which is active ms times 1000. Example: duration 4000 ms and
     * resumed 1000 ms ago gives 5000000.
     */
    private void record() {
        record(1000 * (System.currentTimeMillis() - timeWhenResumed + duration));
    }
    
    int videoFrame = 0;
    public static final int DELAY = 3 * 1000;
    /**
     * Takes a microsecond timestamp, since every caller multiplies milliseconds by 1000.
     */
    private void record(long lTimeStampMs) {
        // shift the timestamp back by 100 ms, never below zero
        lTimeStampMs -= 100 * 1000;
        if (lTimeStampMs < 0)
            lTimeStampMs = 0;

        mRecordCost = 0;
        // With no image nothing is encoded, mRecordCost stays 0, and the next sleep is the full
        // 100 ms.
        if (mImageFrame != null) {
            lock.lock();

            long lstartRecordVideoTime = System.currentTimeMillis();
            
            // Setting the timestamp and encoding both happen while the lock is held, so the frame
            // cannot be swapped between them.
            mFfmepRecorder.setTimestamp(lTimeStampMs);
            try {
                mFfmepRecorder.record(mImageFrame);
                // Only a successful encode sets mRecordCost; after an exception it stays 0.
                mRecordCost = (System.currentTimeMillis() - lstartRecordVideoTime);
            } catch (FrameRecorder.Exception e) {
                e.printStackTrace();
            } catch (Exception ne) {
                ne.printStackTrace();
            } finally{
                lock.unlock();
            }
            videoFrame++;
        }
        // Pacing aims at one frame per 100 ms. Example: a 30 ms encode gives a 70 ms sleep, while
        // a 150 ms encode gives -50, which is raised to the 10 ms floor.
        mSleepTime = MS_SLEEP_INTERVAL - mRecordCost;
        if (mSleepTime > MS_SLEEP_INTERVAL)
            mSleepTime = MS_SLEEP_INTERVAL;
        if (mSleepTime < MS_SLEEP_INTERVAL_MIN)
            mSleepTime = MS_SLEEP_INTERVAL_MIN;
    }

    /**
     * Runs on the shared pool. A null frame is ignored; otherwise the current image is replaced
     * under lock, so the frame thread encodes the newest one.
     */
    private class AddFrameTask extends AsyncTask<Frame, Void, Void> {
        @Override
        protected Void doInBackground(Frame... frame) {
            Frame src = frame[0];
            if (src == null)
                return null;

            lock.lock();
            releaseImageFrame();
            mImageFrame = src;
            lock.unlock();
            return null;
        }
    }

    /**
     * Re-encodes the current image until stop clears runEncodingThread, waiting on
     * frameEncodingLock while paused and sleeping for the interval computed by record(). An
     * interrupt ends the loop.
     */
    private class FrameEncodingTask implements Runnable {
        @Override
        public void run() {
            try {
                // Reset for each session; the audio thread logs the count when it finishes.
                videoFrame = 0;
                while (runEncodingThread) {
                    synchronized (frameEncodingLock) {
                        while (paused) {
                            frameEncodingLock.wait();
                        }
                    }
                    record();
                    
                    Thread.sleep(mSleepTime);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 音视频录制：启动FFmpegFrameRecorder和视频帧线程，然后读取音频直到停止。
     */
    private class AudioEncodingTask implements Runnable {

        /**
         * Creates a timestamped target file and configures an unstarted recorder with the same
         * settings that startRecording applies in its codec 28 case.
         */
        private void initRecorder() {
            logger.debug("init mFfmepRecorder");

            logger.debug("video size: (" + width + ", " + height + ")");
            String testTtt = "record/note" + String.valueOf(System.currentTimeMillis()) + ".mp4";
            recordPath = new File(mDataFolder, testTtt);
            if (!recordPath.exists()) {
                recordPath.getParentFile().mkdirs();
                try {
                    recordPath.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            mFfmepRecorder = new FFmpegFrameRecorder(recordPath.getAbsolutePath(), width, height,
                    1);

            mFfmepRecorder.setVideoCodec(28);
            mFfmepRecorder.setPixelFormat(0);
            mFfmepRecorder.setFrameRate(15.0); //每秒15帧
            mFfmepRecorder.setVideoBitrate(1000 * 120);
            mFfmepRecorder.setFormat("mp4");

            mFfmepRecorder.setSampleRate(sampleAudioRateInHz);
            mFfmepRecorder.setAudioChannels(1);

            logger.info("mFfmepRecorder initialize success");
        }

        // 每次替换video文件前，需要设置
        private void createVideoFile() {
            logger.debug("video size: (" + width + ", " + height + ")");
            String fileName = "record/note" + System.currentTimeMillis() + ".mp4";
            recordPath = new File(mDataFolder, fileName);
            if (!recordPath.exists()) {
                recordPath.getParentFile().mkdirs();
                try {
                    recordPath.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 调用FFmpegFrameRecorder录制视频，如果错误，就释放资源
         * @param useH264  使用x264编码，false表示使用默认的
         * @return 是否录制成功
         */
        private boolean startRecording(boolean useH264) {
            releaseImageFrame();
            mFfmepRecorder = new FFmpegFrameRecorder(recordPath.getAbsolutePath(), width, height,
                    1);
            if (useH264) {
                mFfmepRecorder.setVideoCodec(28);
            }
            
            mFfmepRecorder.setPixelFormat(0);
            mFfmepRecorder.setFrameRate(15.0); //每秒15帧
            mFfmepRecorder.setVideoBitrate(1000 * 120);
            mFfmepRecorder.setFormat("mp4");
            mFfmepRecorder.setSampleRate(sampleAudioRateInHz);
            mFfmepRecorder.setAudioChannels(1);
            
            try {
                mFfmepRecorder.start();
            } catch (FrameRecorder.Exception e) {
                logger.error("startRecording(), ERROR - " + e);
                if ( mFfmepRecorder != null ) {
                    try {
                        mFfmepRecorder.stop();
                        mFfmepRecorder.release();
                        releaseImageFrame();
                    } catch (FrameRecorder.Exception e1) {
                        e1.printStackTrace();
                    }
                    mFfmepRecorder = null;
                }
                return false;
            }
            return true;
        }

        @Override
        public void run() {
            createVideoFile();
            // A failed start is retried once without the codec setting. If that also fails,
            // stop(false) clears the flags and the thread ends without calling the listener.
            if (!startRecording(true)) {
                boolean ret = startRecording(false);
                if ( ret == false ) {
                    VideoRecorder.this.stop(false);
                    return;
                }
            }
            // runEncodingThread is set true again here because an earlier stop() left it false. It
            // must be set before the frame thread's loop first checks it.
            recording = true;
            runEncodingThread = true;
            Thread frameThread = new Thread(new FrameEncodingTask(), "FrameEncodingThread");
            mFrameEncodingThread = frameThread;
            frameThread.start();
            runAudioThread = true;
            // Posted so that onRecordStarted runs on the handler's thread rather than on this
            // worker.
            mUiHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    if ( mOnRecordListener != null ) {
                        mOnRecordListener.onRecordStarted();
                    }
                }
            });

            logger.debug("AudioEncodingTask::run(), start recording...");
            // Requires the audioRecord created by a successful checkAudioRecord.
            audioRecord.startRecording();
            
            int recordingState = audioRecord.getRecordingState();
            logger.info("AudioEncodingTask::run(), recordingState = {}", recordingState);
                        
            int audioFrame = 0;
            try {

                while (runAudioThread) {
                    synchronized (audioEncodingLock) {
                        while (paused) {
                            audioEncodingLock.wait();
                        }
                    }

                    // On the first pass the time base is reset again, so video timestamps count
                    // from the start of audio capture.
                    if (audioFrame == 0) {
                        timeWhenResumed = startTime = System.currentTimeMillis();
                    }

                    audioFrame++;
                    // This read overload blocks until samples are available, which paces the loop.
                    bufferReadResult = audioRecord.read(audioData, 0, audioData.length);
                    if (bufferReadResult > 0 && recording) {
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            logger.debug("AudioThread Finished, release audioRecord");
            logger.warn("VideoRecorder audio stopped ! audioFrame={}, videoFrame={}", audioFrame, videoFrame);
            // The microphone is released before waiting for the frame thread.
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
                logger.trace("audioRecord released");
            }

            try {
                // Joining first ensures the frame thread's last record() has returned before the
                // trailing frames and stop() touch the recorder.
                frameThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Only a session whose encoder started reaches this branch. recording is cleared
            // before the trailing frames are appended and the file is closed.
            if (mFfmepRecorder != null && recording) {
                logger.debug("Finishing recording, calling stop and release on mFfmepRecorder");
                recording = false;
                addWatermark();
                try {
                    mFfmepRecorder.stop();
                    mFfmepRecorder.release();
                } catch (FrameRecorder.Exception e) {
                    e.printStackTrace();
                }
                mFfmepRecorder = null;
            }

            // The path and startTime reach the listener on the handler's thread, after the file
            // has been closed.
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(recordPath.getAbsolutePath());
                }
            });
        }

        /**
         * Appends ten copies of the current image, 300 ms apart, after the recorded span. Example:
         * video_length 7000 ms gives timestamps from 7300 to 10000 ms, each shifted back 100 ms by
         * record().
         */
        private void addWatermark() {
            if (mImageFrame != null) {
                for (int i = 1; i <= 10; i++) {
                    video_length += 100 * 3;
                    record(1000 * video_length);
                }
            }
        }

        /**
         * Resets the pause bookkeeping so that the next session starts with no carried-over
         * duration.
         */
        private void onPostExecute(String result) {
            if (mOnRecordListener != null) {
                mOnRecordListener.onRecordStopped(result, startTime);
            }
            timeWhenPaused = 0;
            timeWhenResumed = 0;
            duration = 0;
        }

    }
    
    private void releaseImageFrame() {
    }
}
