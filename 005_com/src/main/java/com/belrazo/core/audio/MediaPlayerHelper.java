/*
 * Plays one audio file at a time through a single shared MediaPlayer. It holds audio focus while
 * playing and reports progress to an optional listener. playAudio requests focus, resets the
 * player, prepares it synchronously and starts it, then posts positionUpdater on a Handler, which
 * reports duration and position every 200 ms until a stopping path removes it. During playback a
 * proximity reading of zero pauses the player, takes a proximity wake lock that turns the screen
 * off, and resumes 1.5 s later; other readings release the lock. stop, reset, onCompletion and
 * onError clear the updater and sensor hookup and give up focus, and cleanUp releases the player
 * and clears the shared instance.
 */
package com.belrazo.core.audio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;

import com.belrazo.util.Log;

public class MediaPlayerHelper
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, SensorEventListener {

    /**
     * Also used as the wake-lock tag in the constructor.
     */
    public static final String TAG = MediaPlayerHelper.class.getSimpleName();

    /**
     * onPlayPositionChanged receives getDuration and getCurrentPosition, in milliseconds, as
     * floats. onPlayCompleted fires on completion, on player error, and when playAudio throws
     * while starting. showNormal fires on stop and before a different path starts playing.
     */
    public interface OnAudioPlayListener {
        void onPlayPositionChanged(float maxPosition, float currentPosition);

        void onPlayCompleted();

        void showNormal();
    }

    private MediaPlayer mediaPlayer;
    private MXAudioManager audioManager;
    private Context context;
    private OnAudioPlayListener playListener;
    private PowerManager.WakeLock wakeLock;
    /**
     * Shared instance handed out by getInstance; cleanUp sets it back to null so the next
     * getInstance call builds a new helper.
     */
    static MediaPlayerHelper instance = null;
    private Handler handler;
    private PowerManager powerManager;
    private String currentPath;
    /**
     * Only a permanent loss stops playback; transient loss and ducking fall through the switch and
     * leave the audio playing.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "onAudioFocusChange(), focusChange:{}", focusChange);

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (isPlaying()) {
                        stop();
                    }
                    break;
            }
        }
    };

    /**
     * The context is used only when the instance is first created; contexts passed on later calls
     * are ignored while the instance exists.
     */
    public static MediaPlayerHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MediaPlayerHelper(context);
        }
        return instance;
    }

    /**
     * Construct new instance.
     *
     * @param context The context
     */
    public MediaPlayerHelper(Context context) {
        this.context = context;
        audioManager = new MXAudioManager(this.context, false, hasTelephony(context));

        powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        // While this lock is held, Android turns the screen off whenever the proximity sensor
        // reports near. Only turnoffScreen acquires it.
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);

        audioManager.start(true);
        mediaPlayer = new MediaPlayer();
        // Both callbacks come back into this helper, which clears the updater, sensor hookup and
        // focus in onCompletion and onError.
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * Start play audio content.
     *
     * @param path file path
     */
    public void playAudio(String path) {
        // Focus is requested before the player is touched. If the request is denied, the method
        // returns with no player change and no listener callback.
        if (audioManager != null
                && !audioManager.requestAudioFocus(audioFocusListener)) {
            Log.w(TAG, "request audio focus failed.");
            return;
        } else {
            Log.d(TAG, "request audio focus successful.");
        }

        // if current audio is not same as the play audio, change icon to normal
        if (!path.equals(currentPath)) {
            if (playListener != null) {
                playListener.showNormal();
            }
        }
        // if current audio is playing, stop play it
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // reset returns the player to its idle state, which setDataSource requires. Without it, a
        // second playAudio would hit an IllegalStateException.
        mediaPlayer.reset();
        // play audio
        try {
            currentPath = path;
            mediaPlayer.setDataSource(path);
            // prepare blocks the calling thread until the file is ready. Any exception from
            // setDataSource, prepare or start lands in the catch below.
            mediaPlayer.prepare();
            mediaPlayer.start();
            if (audioManager != null) {
                audioManager.setSensorEventListener(this);
            }

            //show the play position of audio
            handler = new Handler();
            handler.post(positionUpdater);
        } catch (Exception e) {
            // A failed start is reported as completion so the listener can reset its display, and
            // the updater and sensor hookup are undone.
            if (playListener != null) {
                playListener.onPlayCompleted();
            }
            unregisterListener();
            if (handler != null) {
                handler.removeCallbacks(positionUpdater);
                handler = null;
            }
        }
    }

    /**
     * Stop audio content.
     */
    public void stop() {
        // Does nothing unless the player is currently playing, which includes the window while the
        // proximity pause is in effect.
        if (isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            currentPath = null;
            unregisterListener();
            if (handler != null) {
                handler.removeCallbacks(positionUpdater);
                handler = null;
            }

            if (playListener != null) {
                playListener.showNormal();
            }
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    /**
     * Reset Media Player and release audio focus.
     */
    public void reset() {
        // Unlike stop, this runs whether or not audio is playing. It leaves currentPath and the
        // listener untouched, so replaying the same path does not trigger showNormal.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            unregisterListener();
            if (handler != null) {
                handler.removeCallbacks(positionUpdater);
                handler = null;
            }
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    /**
     * After this, mediaPlayer and audioManager are null, so this object should not be reused;
     * getInstance will create a fresh helper.
     */
    public void cleanUp() {
        currentPath = null;
        // unregisterListener releases the wake lock through turnonScreen, which is why it runs
        // before wakeLock is nulled below.
        unregisterListener();
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (wakeLock != null) {
            wakeLock = null;
        }

        if (instance != null) {
            instance = null;
        }
        playListener = null;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying() ? true : false;
    }

    public void setOnAudioPlayListener(OnAudioPlayListener listener) {
        playListener = listener;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playListener != null) {
            currentPath = null;

            mp.reset();
            unregisterListener();
            if (handler != null) {
                handler.removeCallbacks(positionUpdater);
                handler = null;
            }
            playListener.onPlayCompleted();
        }

        audioManager.abandonAudioFocus(audioFocusListener);
    }

    /**
     * Reschedules itself every 200 ms. The loop ends when a stopping path nulls handler and
     * removes pending posts, or when playListener or mediaPlayer becomes null.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (playListener != null && mediaPlayer != null) {
                playListener.onPlayPositionChanged(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition());
                if (handler != null) {
                    handler.postDelayed(positionUpdater, 200);
                }
            }
        }
    };

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // values[0] holds the proximity distance; exactly 0 counts as near and any other value as
        // far.
        float[] its = sensorEvent.values;
        if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (its[0] == 0.0) {// near
                    mediaPlayer.pause();
                    turnoffScreen();
                    // This delayed resume uses a local Handler rather than the field, so the
                    // removeCallbacks calls elsewhere do not cancel it. After 1500 ms it seeks to
                    // the paused position and restarts.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (mediaPlayer != null) {
                                mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                                mediaPlayer.start();
                            }
                        }
                    }, 1500);// 1.5s for time-delay

                } else {
                    turnonScreen();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Detaches this helper as the audio manager's sensor listener and brings the screen back by
     * releasing the wake lock.
     */
    public void unregisterListener() {
        if (audioManager != null) {
            audioManager.setSensorEventListener(null);
        }
        turnonScreen();
    }

    // open the screen
    public void turnonScreen() {
        if (wakeLock != null) {
            // With reference counting off, a single release drops the lock however many times it
            // was acquired. turnoffScreen also acquires only when the lock is not already held.
            wakeLock.setReferenceCounted(false);
            wakeLock.release();
        }
    }

    // turn off the screen
    public void turnoffScreen() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public boolean isScreenOn() {
        return powerManager == null ? false : powerManager.isScreenOn();
    }

    /**
     * A wired or a Bluetooth headset is connected.
     */
    public boolean isHeadSetIn() {
        // Reads the wrapped AudioManager and the Bluetooth flag straight from the MXAudioManager
        // fields; returns false after cleanUp.
        return audioManager != null
                && (audioManager.audioManager.isWiredHeadsetOn() || audioManager.bluetoothHeadsetConnected);
    }

    /**
     * Both speaker methods do nothing once cleanUp has nulled audioManager.
     */
    public void chaneToEarpiece() {
        if (audioManager != null) {
            audioManager.forceSpeakerOn(false);
        }
    }

    public void changeToSpeaker() {
        if (audioManager != null) {
            audioManager.forceSpeakerOn(true);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        currentPath = null;
        mp.reset();
        unregisterListener();
        if (handler != null) {
            handler.removeCallbacks(positionUpdater);
            handler = null;
        }
        if (playListener != null) {
            playListener.onPlayCompleted();
        }
        audioManager.abandonAudioFocus(audioFocusListener);
        return true;
    }

    public boolean hasTelephony(Context activity) {
        PackageManager pm = activity.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return true;
        }
        return false;
    }
}
