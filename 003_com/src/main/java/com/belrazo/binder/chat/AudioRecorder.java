/*
 * Records microphone audio to a 3GP file with AAC audio under a directory the caller chooses. The
 * single shared instance holds the save directory, the current file path and the live
 * MediaRecorder between calls. The calls run in order: setSaveDir, then createFilePath to make a
 * fresh timestamped file, then startRecording, then stopRecording, which can also delete the file.
 */
package com.belrazo.binder.chat;

import android.media.MediaRecorder;
import android.text.TextUtils;

import com.belrazo.binder.util.Logger;

import java.io.File;
import java.io.IOException;

/**
 * This class is used for voice-recording
 */
public class AudioRecorder {

    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static volatile AudioRecorder instance = null;

    /**
     * Set by startRecording and left non-null only when that start succeeded; stopRecording
     * releases it and clears it.
     */
    private MediaRecorder recorder;
    private String saveDir;
    private String filePath;

    private AudioRecorder() {
    }

    public static AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }


    public void setSaveDir(String saveDir) {
        this.saveDir = saveDir;
    }

    public String getFilePath() {
        return filePath;
    }


    public void createFilePath() {

        String timeMillis = String.valueOf(System.currentTimeMillis());
        // The name is relative to saveDir and sits in a chat subfolder, e.g. millis 12345 gives
        // chat/voice12345.3gp.
        String path = "chat/voice" + timeMillis + ".3gp";
        File fd = new File(saveDir, path);
        if (!fd.exists()) {
            // The chat folder must exist first, or createNewFile cannot create the file.
            fd.getParentFile().mkdirs();
            try {
                fd.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The path is stored even if creating the file failed, so startRecording still tries to
        // write there.
        this.filePath = fd.getAbsolutePath();
    }

    public boolean startRecording() {

        // A new recorder is made on each call, so createFilePath must already have set filePath
        // for setOutputFile.
        recorder = new MediaRecorder();

        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        boolean releaseMediaRecorder = false;

        try {
            recorder.setOutputFile(filePath);
            recorder.prepare();

            recorder.start();
        } catch (IllegalStateException e) {
            releaseMediaRecorder = true;
            e.printStackTrace();
        } catch (IOException e) {
            releaseMediaRecorder = true;
            e.printStackTrace();
        }catch (RuntimeException e) {
            releaseMediaRecorder = true;
            e.printStackTrace();
        }

        // On any failure the recorder is released and nulled, which turns a later stopRecording
        // into a no-op; the result is true only if prepare and start both succeeded.
        if (releaseMediaRecorder && recorder != null){
            recorder.release();
            recorder = null;
        }
        return !releaseMediaRecorder;
    }

    public void stopRecording(boolean deleteFile) {
        if (recorder == null) {
            return;
        }
        // Errors from stop are logged, not thrown, and the finally block always releases the
        // recorder.
        try {
            recorder.stop();
        } catch (Throwable t) {
            Logger.error("AudioRecorder", "stop()", t);
        } finally {
            recorder.release();
            recorder = null;
        }

        // With deleteFile set, the recording is thrown away, for example when the user cancels.
        if(deleteFile && !TextUtils.isEmpty(filePath)) {
            File f = new File(filePath);
            if(f.exists()) {
                f.delete();
            }
        }
    }
}
