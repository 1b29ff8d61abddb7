/*
 * Plays one audio path at a time through a single shared MediaPlayer on the music stream, pausing
 * briefly when the proximity sensor reports the phone is near. The constructor creates and starts
 * an AudioSession with an earpiece flag taken from the telephony feature, which switches the audio
 * mode to in-communication before anything plays. play resets the player, prepares it
 * synchronously, starts it, hands this object to the session as its proximity listener and starts
 * a repeating 200 ms progress task on a Handler. When the sensor reports near, playback pauses,
 * the proximity wake lock is acquired and playback resumes 1.5 s later. release stops the session,
 * frees the player and clears the singleton.
 */
package com.belrazo.core.audio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

public class AudioPlayer implements SensorEventListener, OnCompletionListener, OnErrorListener {
    private static AudioPlayer instance;
    private static String TAG = AudioPlayer.class.getSimpleName();

    private MediaPlayer mediaPlayer;
    private AudioSession audioSession;
    private Context context;
    private String currentPath;
    private PowerManager powerManager;
    private WakeLock wakeLock;
    private OnAudioPlayListener listener;
    private Handler handler;

    private AudioPlayer(Context context) {
        this.context = context;
        this.audioSession = new AudioSession(this.context, false, context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
        powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        // A proximity wake lock turns the screen off while something covers the sensor; it is
        // acquired only on a near reading and released on a far reading or by reset.
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
        audioSession.start();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * Not synchronized, and only the first context is kept; later contexts are ignored until
     * release clears the instance.
     */
    public static AudioPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new AudioPlayer(context);
        }


        return instance;
    }

    /**
     * Play audio by specific path
     */
    public void play(final String path) {
        path.equals(currentPath);
        // The player is returned to idle before a new data source is set, whether it is playing,
        // paused, completed or failed.
        mediaPlayer.reset();

        try {
            currentPath = path;
            mediaPlayer.setDataSource(path);
            // prepare blocks the calling thread until the source is ready; any failure from the
            // data source, prepare or start lands in the catch below.
            mediaPlayer.prepare();
            mediaPlayer.start();

            if (audioSession != null) {
                // The session ignores this call when there is no earpiece or no proximity sensor,
                // so on such devices onSensorChanged is never reached.
                audioSession.setProximityListener(this);
            }

            //Setup progess callback
            handler = new Handler();
            handler.post(progressUpdater);
        } catch (Exception e) {
            // Drops the proximity listener and wake lock, then stops any progress task so nothing
            // keeps polling a player that failed.
            reset();
            if (handler != null) {
                handler.removeCallbacks(progressUpdater);
                handler = null;
            }
        }
    }

    /**
     * Release playback
     */
    public void release() {
        currentPath = null;
        // reset runs before the session is stopped, because it needs the session to unregister the
        // proximity listener.
        reset();

        if (audioSession != null) {
            audioSession.stop();
            audioSession = null;
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (wakeLock != null) {
            wakeLock = null;
        }

        // With the instance cleared, the next getInstance builds a new player and a new session.
        instance = null;
    }

    /**
     * @return true if is playing otherwise false
     */
    public boolean isPlaying() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            return true;
        }

        return false;
    }

    /**
     * Reposts itself every 200 ms while a listener, the player and the handler are all set;
     * nulling the handler or removing its callbacks ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (listener == null || mediaPlayer == null) {
                return;
            }
            mediaPlayer.getDuration();
            mediaPlayer.getCurrentPosition();

            if (handler != null) {
                handler.postDelayed(progressUpdater, 200);
            }
        }
    };

    public void setOnAudioPlayListener(OnAudioPlayListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Cleanup here runs only when a listener has been set.
        if (listener != null) {
            currentPath = null;
            mp.reset();

            reset();
            if (handler != null) {
                handler.removeCallbacks(progressUpdater);
                handler = null;
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] value = event.values;

        switch (event.sensor.getType()) {
            case Sensor.TYPE_PROXIMITY: {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // A reading of 0 is treated as near. For example, 0 pauses playback and turns
                    // the screen off, while 5 only releases the wake lock.
                    if (value[0] == 0) {
                        mediaPlayer.pause();
                        if (wakeLock != null && !wakeLock.isHeld()) {
                            wakeLock.acquire();
                        }
                        // By the time this event arrives, the session has already rerouted audio.
                        // Playback resumes from the paused position after 1500 ms, whether or not
                        // the sensor reads far again by then.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mediaPlayer != null) {
                                    mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                                    mediaPlayer.start();
                                }
                            }
                        }, 1500);
                    } else {
                        // Far reading: the screen may turn back on, and playback is left running.
                        releaseWakeLock();
                    }
                }
            }
            break;
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Reset audio play status and release wake lock
     */
    private void reset() {
        // The session is null after release, so this is checked.
        if (audioSession != null) audioSession.setProximityListener(null);
        releaseWakeLock();
    }

    /**
     * Releases power lock.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            // With reference counting off, one release frees the lock no matter how many acquires
            // happened. It also lets release be called when the lock is not held without the
            // under-locked exception.
            wakeLock.setReferenceCounted(false);
            wakeLock.release();
        }
    }

    /**
     * Listener registered for audio playback.
     */
    public interface OnAudioPlayListener {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called
        // after an error.
        return true;
    }
}
