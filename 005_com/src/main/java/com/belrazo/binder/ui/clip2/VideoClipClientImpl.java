/*
 * Records a view into a series of MP4 segments in the app cache directory, then joins them into
 * one output file, with an optional watermark clip at the end. startRecording sizes the video to
 * fit the device camcorder profile, and recordScreen has RecordService write each segment to
 * cacheDir/N.mp4, where N is the number of clips kept so far. Below Android N, pausing closes the
 * segment and resuming opens a new one; on N and later, pause and resume go to the service.
 * stopRecording closes the segment and records the watermark clip with a MediaRecorder.
 * doneRecording then appends every clip's tracks with mp4parser, writes outputFile, deletes the
 * segments and reports through the listener.
 */
package com.belrazo.binder.ui.clip2;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import android.view.View;

import com.coremedia.iso.boxes.Container;
import com.google.android.cameraview.CameraView;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultFragmenterImpl;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.belrazo.binder.ui.clip.BelrazoClipClient;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VideoClipClientImpl implements BelrazoClipClient {

    private static final String TAG = "VideoClipClientImpl";
    private Context context;
    private BelrazoClipClient.OnRecordListener listener;
    /**
     * Target frames per second; startRecording only ever lowers it, down to the camcorder
     * profile's rate.
     */
    private int frameRate = 10;
    private int videoHeight;
    private int videoWidth;
    /**
     * Factor applied to the recorded view's size so the video fits the camcorder profile's
     * resolution.
     */
    private float scale = 1.0f;
    /**
     * True from the start of a segment until finishSegment closes it; isRecordingStarted also
     * counts the paused state.
     */
    private boolean recording = false;
    private boolean paused;
    private long startTime;
    /**
     * Path of the segment being written now; finishSegment appends it to videoClips.
     */
    private String outputPath;
    private RecordService recordService;
    private Handler handler = new Handler();
    private MediaRecorder recorder;
    private Surface surface;
    /**
     * Number of watermark frames drawn so far; finishSegment resets it to zero.
     */
    private int frameCount;
    private Runnable frameTask;
    //keep recorded videos of the loop
    private List<String> videoClips = new ArrayList<>();

    private final int cameraId;
    private View recordedView;
    private Bitmap watermark;
    /**
     * Starts true and is recomputed only when a new watermark bitmap is created.
     */
    private boolean hasWaterMark = true;
    /**
     * Destination of the joined video, kept from the last startRecording call with a non-null
     * path.
     */
    private String outputFile;

    public VideoClipClientImpl(Context context, int cameraId) {
        this.context = context;
        this.cameraId = cameraId;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean recordNow(boolean isForWaterMark) {
        // Picks the watermark clip or a screen segment and turns the one checked exception type
        // each path throws into a false result and an onRecordError callback.
        Log.i(TAG, "recordNow: isForWaterMark={}", isForWaterMark);
        boolean result = true;
        if (isForWaterMark) {
            try {
                recordWaterMark();
            } catch (IOException e) {
                Log.e(TAG, "recordWaterMark: ", e);
                result = false;
            }
        } else {
            try {
                recordScreen();
            } catch (IllegalStateException e) {
                Log.e(TAG, "recordScreen: ", e);
                result = false;
            }

        }
        Log.i(TAG, "recordNow: success={}", result);
        if (!result && listener != null) {
            listener.onRecordError();
        }
        return result;
    }

    /**
     * Returns a frame near the end of the newest clip, or null if no clip exists.
     */
    private Bitmap getLastFrame() {
        if (videoClips == null || videoClips.isEmpty()) {
            Log.w(TAG, "getLastFrame: no recorded video list!");
            return null;
        }

        // use MediaMetadataRetriever to extract last frame image
        String videoPath = videoClips.get(videoClips.size() - 1);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoPath);
        long duration = 0;
        try {
            // extractMetadata can return null, which makes parseLong throw; duration then stays 0.
            duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        float durationSecond = (float) duration / 1000f;

        Bitmap frameBitmap = retriever.getFrameAtTime((int) (durationSecond * 1000 * 1000));
        // Steps back one second at a time until a frame is found. For a 2500 ms clip it tries 2.5
        // s, 1.5 s, 0.5 s and -0.5 s, then falls back to getFrameAtTime() with no time argument.
        while (frameBitmap == null) {
            durationSecond -= 1;
            frameBitmap = retriever.getFrameAtTime((int) (durationSecond * 1000 * 1000));
            if (durationSecond <= 0 || frameBitmap != null) {
                if (frameBitmap == null) {
                    frameBitmap = retriever.getFrameAtTime();
                }
                break;
            }
        }
        return frameBitmap;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void recordWaterMark() throws IOException {
        // The watermark is built once and reused until recycled; frameTask recycles it after each
        // use, so every stop asks the listener again.
        if (watermark == null || watermark.isRecycled()) {
            Bitmap lastFrameBitmap = getLastFrame();
            if (lastFrameBitmap == null) {
                Log.w(TAG, "recordWaterMark: create an empty bitmap!");
                // With no clip to take a frame from, the listener gets a transparent bitmap of the
                // video size.
                lastFrameBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
                lastFrameBitmap.eraseColor(Color.TRANSPARENT);
            }
            watermark = listener.onCreateVideoWatermark(lastFrameBitmap);
            // A null watermark from the listener skips the watermark clip and goes straight to
            // joining the segments.
            hasWaterMark = watermark != null ? true : false;
        }

        Log.i(TAG, "recordWaterMark: mHasWaterMark={}", hasWaterMark);
        if (!hasWaterMark) {
            doneRecording();
            return;
        }

        recorder = new MediaRecorder();
        // A SURFACE source lets frames be drawn with a Canvas on getSurface(). The setup order
        // here (source, format, encoder settings, prepare, then getSurface and start) follows
        // MediaRecorder's state rules.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoFrameRate(frameRate);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoSize(videoWidth, videoHeight);
        recorder.setVideoEncodingBitRate(500000);

        // Naming by clip count gives the watermark clip the next index; after segments 0.mp4 to
        // 2.mp4 it is written to 3.mp4.
        outputPath = getCachePath() + "/" + videoClips.size() + ".mp4";
        FileUtilsCompat.deleteQuietly(new File(outputPath));

        Log.d(TAG, "Write to " + outputPath);
        recorder.setOutputFile(outputPath);

        recorder.prepare();
        surface = recorder.getSurface();
        recorder.start();
        this.startTime = System.currentTimeMillis();
        this.recording = true;

        // Draw the watermark onto the recorder surface for half a second
        frameTask = new Runnable() {
            @Override
            public void run() {
                frameCount++;
                if (watermark != null) {
                    Log.d(TAG, "watermark is created");
                    Canvas canvas = surface.lockCanvas(null);
                    //draw watermark
                    canvas.drawBitmap(watermark, 0, 0, null);
                    surface.unlockCanvasAndPost(canvas);
                }

                // With frameRate at 1, frameRate / 2 is 0, so the clip ends after a single frame.
                if (frameCount < frameRate / 2) {
                    handler.postDelayed(frameTask, 1000 / frameRate);
                } else {
                    try {
                        // stop() can throw, so Throwable is caught and the finally block still
                        // resets and releases the recorder.
                        if (recorder != null) {
                            recorder.stop();
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "Error when stop recorder.", e);
                    } finally {
                        if (recorder != null) {
                            recorder.reset();
                            recorder.release();
                            recorder = null;
                        }
                    }

                    if (watermark != null && !watermark.isRecycled()) {
                        watermark.recycle();
                    }
                    // recording was set true when this clip started, so finishSegment adds the
                    // watermark clip to videoClips before the join.
                    finishSegment();
                    doneRecording();
                }
            }
        };
        handler.post(frameTask);
    }

    private void recordScreen() {
        // The service must be set with setRecordService first; the exception is caught in
        // recordNow.
        if (recordService == null) {
            throw new IllegalStateException("Record service is not started!");
        }

        this.outputPath = getCachePath() + "/" + videoClips.size() + ".mp4";
        FileUtilsCompat.deleteQuietly(new File(outputPath));

        // The configuration is sent again for every segment, so a resume below Android N uses the
        // current size and frame rate.
        recordService.setConfig(videoWidth, videoHeight, cameraId, frameRate);
        recordService.startRecord(outputPath);
        this.recording = true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void finishSegment() {
        // Guarded by recording, so a pause followed by a stop below Android N adds the segment
        // path only once.
        if (this.recording) {
            handler.removeCallbacks(frameTask);
            frameTask = null;
            if (recordService != null) {
                recordService.stopRecord();
            }

            this.videoClips.add(outputPath);
            this.recording = false;
            this.frameCount = 0;
        }
    }

    /**
     * Joins every clip in videoClips into outputFile and reports either onRecordStopped or
     * onRecordError.
     */
    private void doneRecording() {
        try {
            if (videoClips.size() <= 0) {
                listener.onRecordStopped(null, 0);
                Log.e(TAG, "mVideoClips.size() <=0");
                return;
            }

            // Adds the last clip five more times, so the watermark plays six times in a row. For
            // example, [0, 1, 2] becomes [0, 1, 2, 2, 2, 2, 2, 2].
            if (hasWaterMark) {//repeat the watermark clip at the end
                String waterMarkUrl = videoClips.get(videoClips.size() - 1);
                for (int i = 0; i < 5; i++) {
                    videoClips.add(waterMarkUrl);
                }
            }
            List<Movie> inMovies = new ArrayList<Movie>(videoClips.size());
            for (String filePath : videoClips) {
                Log.i(TAG, "doneRecording: url={}", filePath);
                Movie movie = MovieCreator.build(filePath);
                inMovies.add(movie);
            }

            List<Track> videoTracks = new LinkedList<Track>();
            List<Track> audioTracks = new LinkedList<Track>();
            for (Movie m : inMovies) {
                for (Track t : m.getTracks()) {
                    // "soun" and "vide" are the ISO media handler types for audio and video
                    // tracks.
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                    if (t.getHandler().equals("vide")) {
                        videoTracks.add(t);
                    }
                }
            }
            Movie result = new Movie();
            if (!audioTracks.isEmpty()) {
                // AppendTrack joins the samples of the listed tracks in list order, so clip order
                // decides playback order.
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }
            if (!videoTracks.isEmpty()) {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }
            DefaultMp4Builder builder = new DefaultMp4Builder();
            DefaultFragmenterImpl defaultFragmenter = new DefaultFragmenterImpl(2);
            builder.setFragmenter(defaultFragmenter);
            Container out = builder.build(result);
            FileChannel fc = new RandomAccessFile(outputFile, "rw").getChannel();
            Log.d(TAG, "Write to " + outputFile);
            out.writeContainer(fc);
            fc.close();
            // Segment files are named by their index, so deleting cacheDir/i.mp4 for each index
            // covers every file this session wrote.
            for (int i = 0; i < videoClips.size(); i++) {
                String path = getCachePath() + "/" + i + ".mp4";
                FileUtilsCompat.deleteQuietly(new File(path));
            }
            // Clearing the list makes the next session start again at 0.mp4.
            videoClips.clear();

            listener.onRecordStopped(outputFile, startTime);
        } catch (IOException e) {
            Log.e(TAG, "Error when build audio track", e);
            if (listener != null) {
                listener.onRecordError();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private RecordingInfo getRecordingInfo() {
        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Use CamcorderProfile.get() can get the maximum supported video resolution.
        CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        int cameraWidth = (camcorderProfile != null) ? camcorderProfile.videoFrameWidth : 640;
        int cameraHeight = (camcorderProfile != null) ? camcorderProfile.videoFrameHeight : 480;
        int cameraFrameRate = (camcorderProfile != null) ? camcorderProfile.videoFrameRate : 30;
        Log.d(TAG, "CamcorderProfile: cameraWidth = " + cameraWidth + ", cameraHeight = " + cameraHeight + ", cameraFrameRate = " + cameraFrameRate + ", isLandscape = " + isLandscape);
        RecordingInfo info;
        if (!isLandscape) {
            info = new RecordingInfo(cameraHeight, cameraWidth, cameraFrameRate);
        } else {
            info = new RecordingInfo(cameraWidth, cameraHeight, cameraFrameRate);
        }
        return info;
    }

    private String getCachePath() {
        return context.getCacheDir().getPath();
    }

    @Override
    public void setOnRecordListener(BelrazoClipClient.OnRecordListener listener) {
        this.listener = listener;
    }

    @Override
    public void setRecordedView(View view) {
        this.recordedView = view;
    }

    public void setRecordService(RecordService recordService) {
        this.recordService = recordService;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startRecording(String outputFile) {
        // A null path comes from resumeRecording below Android N; it keeps the earlier size, frame
        // rate and outputFile.
        if (outputFile != null) {
            // correct the recording resolution here
            RecordingInfo recordInfo = getRecordingInfo();
            int recordedViewWidth = recordedView.getWidth();
            int recordedViewHeight = recordedView.getHeight();
            scale = 1.0f;
            // Shrinks by steps of 0.1 until both sides of the view fit within both sides of the
            // profile. For a 1080x1920 view and a 1080x1920 profile, the longer side must drop to
            // 1080 or less, so scale ends near 0.5, giving about 540x960.
            if (recordedViewWidth > recordInfo.width || recordedViewHeight > recordInfo.height
                    || recordedViewHeight > recordInfo.width || recordedViewWidth > recordInfo.height) {
                do {
                    scale -= 0.1f;
                }
                while (recordedViewWidth * scale > recordInfo.width
                        || recordedViewHeight * scale > recordInfo.height
                        || recordedViewWidth * scale > recordInfo.height
                        || recordedViewHeight * scale > recordInfo.width);
            }

            this.videoWidth = (int) (recordedViewWidth * scale);
            this.videoHeight = (int) (recordedViewHeight * scale);
            // Odd sizes are rounded up to even ones because H.264 encoders commonly require even
            // dimensions; for example, 539 becomes 540.
            if (videoWidth % 2 == 1) {
                videoWidth += 1;
            }
            if (videoHeight % 2 == 1) {
                videoHeight += 1;
            }
            while (frameRate > recordInfo.frameRate) {
                frameRate--;
            }

            Log.d(TAG, "Record parameters: mScale = " + scale + ", mVideoWidth = " + videoWidth + ", mVideoHeight = " + videoHeight + ", mFrameRate = " + frameRate);
            this.outputFile = outputFile;
        }

        boolean success = recordNow(false);
        // onRecordStarted fires only for a fresh start, not for a resume that calls
        // startRecording(null).
        if (outputFile != null && success && listener != null) {
            listener.onRecordStarted();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopRecording() {
        // Closes the current segment first so it is in videoClips before the watermark frame is
        // taken from it.
        this.paused = false;
        finishSegment();
        recordNow(true);
    }

    @Override
    public void pauseRecording() {
        this.paused = true;
        // From Android N the service pauses in place; earlier versions end the segment and start a
        // new file on resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (recordService != null) {
                recordService.pasueRecording();
            }
        } else {
            finishSegment();
        }

        if (listener != null) {
            listener.onRecordPaused();
        }
    }

    @Override
    public void resumeRecording() {
        // Below Android N a resume opens a new segment through startRecording(null), named by the
        // current clip count.
        this.paused = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (recordService != null) {
                recordService.resumeRecording();
            }
        } else {
            startRecording(null);
        }

        if (listener != null) {
            listener.onRecordResumed();
        }
    }

    @Override
    public void cancelRecording() {

    }

    @Override
    public void setCameraView(CameraView cameraView) {

    }

    @Override
    public boolean isRecordingStarted() {
        return recording || paused;
    }

    @Override
    public boolean isRecordingPaused() {
        return paused;
    }

    @Override
    public long getRecordingFileSize() {
        // Sums the finished segments and the live segment, then adds width * height * 12 / 100
        // bytes as an allowance for extra clip data; at 540x960 that is 62208 bytes.
        long size = 0;
        for (String path : videoClips) {
            File file = new File(path);
            if (file.exists()) {
                size += file.length();
            }
        }

        if (recording) {
            File file = new File(outputPath);
            if (file.exists()) {
                size += file.length();
            }
        }

        // add with extra clip data;
        size += videoHeight * videoWidth * 4L * 3L / 100L;
        return size;
    }

    /**
     * Holds the profile's resolution and frame rate, already swapped to match the screen
     * orientation.
     */
    static final class RecordingInfo {
        final int width, height, frameRate;

        RecordingInfo(int width, int height, int frameRate) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
        }

        @Override
        public String toString() {
            return "RecordingInfo{width=" + width +
                    ", height=" + height +
                    ", frameRate=" + frameRate +
                    '}';
        }
    }
}
