/*
 * Records microphone audio into timestamped voice files through one shared instance that holds at
 * most one MediaRecorder at a time. Callers set the base directory, call createVoiceFile to fix
 * the output path, then startRecording, and finally stopRecording, which can delete the file when
 * the recording is canceled. The recorder and the current file path stay in instance state between
 * these calls.
 */
package com.belrazo.binder.chat;

import android.media.MediaRecorder;
import android.text.TextUtils;

import com.belrazo.binder.util.Logger;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {

    /**
     * Created lazily by getInstance; the private constructor means callers always go through it.
     */
    private static volatile AudioRecorder instance;
    private MediaRecorder recorder;
    private String directory;
    private String filePath;

    private AudioRecorder() {

    }

    public static AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }

    public void setDirectory(String dir) {
        this.directory = dir;
    }

    public String getFilePath() {
        return filePath;
    }

    public void createVoiceFile() {
        // With directory /data/x and a clock of 1000 the file is /data/x/chat/voice1000.3gp, and
        // the chat subfolder is created below when missing.
        String fileName = "chat" + File.separator + "voice" + System.currentTimeMillis() + ".3gp";
        File file = new File(directory, fileName);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // filePath is set even when createNewFile failed, so startRecording still receives a path.
        filePath = file.getAbsolutePath();
    }

    public boolean startRecording() {
        recorder = new MediaRecorder();
        // Source, format and encoder are set in this order because MediaRecorder needs the output
        // format after the source and before the encoder.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        boolean error = false;
        try {
            recorder.setOutputFile(filePath);
            recorder.prepare();
            recorder.start();
        } catch (IllegalStateException e) {
            error = true;
            e.printStackTrace();
        } catch (IOException e) {
            error = true;
            e.printStackTrace();
        } catch (RuntimeException e) {
            error = true;
            e.printStackTrace();
        }

        // On failure the half-configured recorder is released and cleared, so a later
        // stopRecording returns early.
        if (error && recorder != null) {
            recorder.release();
            recorder = null;
        }
        return !error;
    }

    public void stopRecording(boolean isCanceled) {
        if (recorder == null) {
            return;
        }

        try {
            // stop() can throw, for example when no audio was captured; the error is logged and
            // the recorder is still released in finally.
            recorder.stop();
        } catch (Throwable e) {
            Logger.log("AudioRecorder", "stop()", e);
        } finally {
            recorder.release();
            recorder = null;
        }

        // A canceled recording removes its file, but filePath keeps the old value.
        if (isCanceled && !TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
