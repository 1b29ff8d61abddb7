package com.belrazo.binder.ui.chat;

import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records one voice message at a time from the microphone into a new file under the record path.
 */
public class AudioRecorder {

    private static final String TAG = "AudioRecorder";

    private static volatile AudioRecorder instance = null;

    private MediaRecorder recorder;
    private String recordPath;
    private String recordAbsPath;

    private AudioRecorder() {
    }

    public static AudioRecorder getInstance() {
        if (instance == null) {
            synchronized (AudioRecorder.class) {
                if (instance == null) {
                    instance = new AudioRecorder();
                }
            }
        }
        return instance;
    }

    public void setRecordPath(String recordPath) {
        this.recordPath = recordPath;
    }

    /**
     * Creates the file of the next recording (recordPath/voice/voice&lt;time&gt;.m4a). The path stays
     * null when the file cannot be created.
     */
    public void createFilePath() {
        recordAbsPath = null;
        if (TextUtils.isEmpty(recordPath)) {
            return;
        }
        File file = new File(recordPath, "voice/voice" + System.currentTimeMillis() + ".m4a");
        try {
            file.getParentFile().mkdirs();
            if (file.exists() || file.createNewFile()) {
                recordAbsPath = file.getAbsolutePath();
            }
        } catch (IOException e) {
            Log.e(TAG, "createFilePath()", e);
        }
    }

    public String getRecordAbsPath() {
        return recordAbsPath;
    }

    /**
     * @return true if recording into getRecordAbsPath() has started.
     */
    public boolean start() {
        if (recordAbsPath == null) {
            return false;
        }
        release();
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recordAbsPath);
            recorder.prepare();
            recorder.start();
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "start()", e);
            release();
            return false;
        }
    }

    public void pause() {
        if (recorder != null) {
            try {
                recorder.pause();
            } catch (RuntimeException e) {
                Log.e(TAG, "pause()", e);
            }
        }
    }

    public void resume() {
        if (recorder != null) {
            try {
                recorder.resume();
            } catch (RuntimeException e) {
                Log.e(TAG, "resume()", e);
            }
        }
    }

    /**
     * Ends the recording; with discard, the recorded file is deleted.
     */
    public void stop(boolean discard) {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e(TAG, "stop()", e);
            }
            release();
        }
        if (discard && !TextUtils.isEmpty(recordAbsPath)) {
            File file = new File(recordAbsPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
