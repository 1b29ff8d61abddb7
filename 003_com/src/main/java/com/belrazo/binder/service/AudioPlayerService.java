/*
 * Plays one audio file at a time through a static MediaPlayer and reports start and stop to a
 * static PlaybackCallback, tagged with the request's operation code. A PLAY intent releases any
 * current player, builds a new one and prepares it asynchronously; onPrepared then fires
 * onPlayStarted and starts playback. Completion, a STOP intent and a repeated PLAY with the same
 * code while playing each end in stopSelf. onDestroy then releases the player and clears the
 * callback, so callers must set the callback again for later plays.
 */
package com.belrazo.binder.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

public class AudioPlayerService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener  {
    public interface PlaybackCallback {
        void onPlayStarted(String operationCode);

        void onPlayStopped(String operationCode);
    }

    /**
     * Static so the controller can query isPlaying without binding; null before the first play and
     * after each release.
     */
    private static volatile MediaPlayer mediaPlayer;
    private static PlaybackCallback callback;
    /**
     * Code of the request in progress; passed to every callback and cleared on destroy.
     */
    private String operationCode;

    public AudioPlayerService() {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (callback != null) {
            callback.onPlayStopped(operationCode);
        }
        super.stopSelf();
    }

    /**
     * Created lazily, so each PLAY after a release gets a fresh player; every getMediaPlayer()
     * call within one onStartCommand returns that same instance.
     */
    static MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            synchronized (MediaPlayer.class) {
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
            }
        }
        return mediaPlayer;
    }

    static void setCallback(PlaybackCallback c) {
        callback = c;
    }

    static boolean isPlaying() {
        if (mediaPlayer == null) {
            return false;
        }
        return mediaPlayer.isPlaying();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseMediaPlayer2();
        operationCode = null;
        callback = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.belrazo.binder.action.PLAY".equals(intent.getAction())) {
            String operationCode = intent.getStringExtra("operationCode");
            // Sending PLAY twice with the same code while audio is still playing acts as a toggle:
            // the service stops, and onDestroy reports onPlayStopped.
            if (TextUtils.equals(operationCode, this.operationCode) &&
                    mediaPlayer != null && mediaPlayer.isPlaying()) {
                super.stopSelf();
                return START_NOT_STICKY;
            }
            // Releasing first reports onPlayStopped with the old code if audio was still playing,
            // before the new code overwrites it.
            releaseMediaPlayer2();
            this.operationCode = operationCode;
            try {
                getMediaPlayer().setDataSource(intent.getStringExtra("dataSource"));
                getMediaPlayer().setOnPreparedListener(this);
                getMediaPlayer().setOnErrorListener(this);
                getMediaPlayer().setOnCompletionListener(this);
                getMediaPlayer().prepareAsync();
            } catch (IOException ioe) {
                // On an IOException the player stays allocated but unprepared, so no start
                // callback is made.
                Log.d("AudioPlayerService", "ERROR!", ioe);
            }
        } else if ("com.belrazo.binder.action.STOP".equals(intent.getAction())) {
            // Storing the STOP code first means the onPlayStopped fired from onDestroy carries
            // this code, not the PLAY one.
            operationCode = intent.getStringExtra("operationCode");
            super.stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != null) {
            if (callback != null) {
                callback.onPlayStarted(operationCode);
            }
            mp.start();
        }
    }

    private void releaseMediaPlayer2() {
        Log.d("AudioPlayerService", "releaseMediaPlayer()");
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying() && callback != null) {
                callback.onPlayStopped(operationCode);
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int error, int extra) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        // Returning false tells MediaPlayer the error was not handled.
        return false;
    }
}
