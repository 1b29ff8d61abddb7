/*
 * Routes call audio on Android between the speakerphone, the earpiece, a wired headset and a
 * Bluetooth headset over SCO. It also drives speaker switching from the proximity sensor and
 * handles audio focus. start records the wired-headset and call state, registers the headset-plug
 * receiver, and starts MXBluetoothManager; stop undoes this and resets speaker, SCO and audio
 * mode, so stop should follow start. The headset, SCO and forced-speaker flags are shared with
 * BluetoothHeadSetListener and ScoListener, which write them directly. Most speaker changes go
 * through setSpeakerOn, which notifies the registered SpeakerStateListeners.
 */
package com.belrazo.core.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.belrazo.util.AppExecutors;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class MXAudioManager {

    static final String TAG = "MXAudioManager";

    private final Context context;
    private final TelephonyManager telephonyManager;
    private final SensorManager sensorManager;
    private final Sensor proximitySensor;
    private final List<SpeakerStateListener> speakerListeners = new ArrayList<>();
    private final MXBluetoothManager bluetoothManager;
    /**
     * Only gates setSensorEventListener. With it false, no client sensor listener is stored and
     * the sensor is never registered.
     */
    private final boolean sensorEnabled;
    final AudioManager audioManager;
    /**
     * When true, the constructor switches to MODE_IN_COMMUNICATION and wires ScoListener, and stop
     * restores MODE_NORMAL.
     */
    final boolean audioModeEnabled;

    private boolean sensorRegistered = false;
    private SensorEventListener sensorListener;
    private AudioAttributes audioAttributes;
    private AudioFocusRequest audioFocusRequest;

    /**
     * Set from TelephonyManager in start and compared in phoneStateReceiver to detect a call
     * returning to idle.
     */
    private int callState = TelephonyManager.CALL_STATE_IDLE;

    private boolean wiredHeadsetOn = false;
    boolean bluetoothHeadsetConnected = false;
    boolean bluetoothScoConnected = false;
    private boolean proximityNear = false;

    // -- null for auto by proximity sensor, non-null for forced state
    private Boolean forcedSpeakerOn = null;

    private OnMXAudioStateListener stateListener = null;

    public MXAudioManager(Context context, boolean audioModeEnabled, boolean sensorEnabled) {
        this.context = context;
        this.audioModeEnabled = audioModeEnabled;
        this.sensorEnabled = sensorEnabled;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // proximitySensor stays null without a sensor service or a proximity sensor, and the
        // sensor methods then return early.
        if (sensorManager != null) {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        } else {
            proximitySensor = null;
        }

        if (audioModeEnabled) {
            bluetoothManager = new MXBluetoothManager(context, new BluetoothHeadSetListener(this),
                    new ScoListener(this));
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            bluetoothManager = new MXBluetoothManager(context, new BluetoothHeadSetListener(this), null);
        }
        // Built only on API 21 and above. requestAudioFocus uses it only on API 26 and above,
        // where it is always set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
        }
        // The speaker starts off. No speaker listeners exist yet, so this only touches the
        // platform AudioManager.
        setSpeakerOn(false);
    }

    /**
     * Automatic switching is allowed unless the speaker is forced on or a headset is present. For
     * example, after forceSpeakerOn(false) with no headset this returns true, and after
     * forceSpeakerOn(true) it returns false.
     */
    private boolean canUseProximitySensor() {
        return !Boolean.TRUE.equals(forcedSpeakerOn)
                && !bluetoothHeadsetConnected
                && !wiredHeadsetOn;
    }

    /**
     * The platform is called only when the state differs, but listeners are notified every time,
     * even when nothing changed.
     */
    final void setSpeakerOn(boolean on) {
        Log.d(TAG, "setSpeakerOn: " + on);
        if (audioManager.isSpeakerphoneOn() != on) {
            audioManager.setSpeakerphoneOn(on);
        }
        updateSpeakerListeners();
    }

    private final BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                return;
            }
            // On the move from an active call back to idle, SCO routing is turned on again if SCO
            // audio is connected.
            if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE
                    && callState != TelephonyManager.CALL_STATE_IDLE) {
                if (bluetoothScoConnected) {
                    audioManager.setBluetoothScoOn(true);
                }
            }
        }
    };

    private final BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                return;
            }
            int state, microphone;
            String name;
            // A state of 1 means plugged. A missing extra defaults to 0 and is treated as
            // unplugged.
            state = intent.getIntExtra("state", 0);
            name = intent.getStringExtra("name");
            microphone = intent.getIntExtra("microphone", 0);
            Log.d(TAG, "wired headset(name=" + name + ", microphone=" + microphone
                    + ") plugged state update to " + state);
            wiredHeadsetOn = (state == 1) ? true : false;

            if (wiredHeadsetOn) {
                Log.d(TAG, "wired headset plugged");

                // Plugging a wired headset while a Bluetooth headset is connected still requests
                // SCO start.
                if (bluetoothHeadsetConnected) {
                    Log.d(TAG, "wired headset plugged: startBluetoothSco...");
                    audioManager.startBluetoothSco();
                }

                // when plug headset, force off speaker

                forcedSpeakerOn = null;
                setSpeakerOn(false);
            }

            // Unplugging leaves the speaker as it was. It only notifies listeners and re-evaluates
            // the sensor, which may now be registered again.
            updateSpeakerListeners();

            updateSensorRegistration();
        }
    };

    /**
     * Registers only when proximity switching is allowed and a client listener is set, and
     * otherwise unregisters and resets proximityNear. sensorRegistered makes repeated calls
     * no-ops. The third argument is a sampling period of 400000 µs, or 0.4 s. A failed
     * registration leaves the flag false, so the next call tries again.
     */
    final void updateSensorRegistration() {
        if (sensorManager == null || proximitySensor == null) {
            return;
        }
        if (canUseProximitySensor() && sensorListener != null) {
            if (sensorRegistered) {
                return;
            }
            Log.d(TAG, "register sensor event listener");
            sensorRegistered = sensorManager.registerListener(proximityListener, proximitySensor,
                    400000);
        } else {
            if (!sensorRegistered) {
                return;
            }
            Log.d(TAG, "unregister sensor event listener");
            sensorManager.unregisterListener(proximityListener);
            sensorRegistered = false;
            proximityNear = false;
        }
    }

    private final SensorEventListener proximityListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (sensorListener == null) {
                return;
            }
            if (Sensor.TYPE_PROXIMITY != event.sensor.getType()) {
                return;
            }
            // Any forced state blocks automatic switching here, including false. So after
            // forceSpeakerOn(false) the sensor stays registered, but its events change nothing.
            if (forcedSpeakerOn != null || wiredHeadsetOn
                    || bluetoothHeadsetConnected) {
                return;
            }
            if (!canUseProximitySensor()) {
                return;
            }
            // A reading of exactly 0.0 counts as near and anything else as far. Near turns the
            // speaker off, toward the earpiece, and far turns it on.
            proximityNear = (event.values[0] == 0.0f);
            Log.d(TAG, "Proximity near: {}", proximityNear);

            setSpeakerOn(!proximityNear);

            // The client listener sees the event only after the speaker has been switched.
            sensorListener.onSensorChanged(event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            if (sensorListener != null) {
                sensorListener.onAccuracyChanged(sensor, accuracy);
            }
        }
    };

    public interface SpeakerStateListener {

        void onSpeakerStateUpdated(boolean speakerOn, boolean bluetoothOn, boolean wiredHeadsetOn);
    }

    public interface OnMXAudioStateListener {

        void onScoAudioStateUpdated(int state);
    }

    /**
     * On API 26 and above, nothing happens unless requestAudioFocus stored a request. Below that
     * the listener identifies the focus to abandon.
     */
    public void abandonAudioFocus(AudioManager.OnAudioFocusChangeListener l) {
        Log.d(TAG, "abandonAudioFocus()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            }
        } else {
            audioManager.abandonAudioFocus(l);
        }
    }

    public void addSpeakerStateListener(SpeakerStateListener l) {
        speakerListeners.add(l);
    }

    /**
     * Forcing the speaker on tears down SCO if it is connected. Forcing it off starts SCO if a
     * Bluetooth headset is connected. Either way the forced value then blocks proximity-driven
     * switching.
     */
    public void forceSpeakerOn(boolean on) {
        Log.d(TAG, "forceSpeakerOn: " + on);

        if (on) {
            if (bluetoothScoConnected) {
                Log.d(TAG, "forceSpeakerOn: setBluetoothScoOn false");
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        } else {
            if (bluetoothHeadsetConnected) {
                Log.d(TAG, "forceSpeakerOn: startBluetoothSco...");
                audioManager.startBluetoothSco();
            }
        }

        forcedSpeakerOn = on;
        setSpeakerOn(on);

        updateSensorRegistration();
    }

    public boolean isSpeakerphoneOn() {
        return audioManager.isSpeakerphoneOn();
    }

    public void removeSpeakerStateListener(SpeakerStateListener l) {
        speakerListeners.remove(l);
    }

    /**
     * Requests transient focus. On API 26 and above, delayed gain is accepted, so a delayed result
     * returns false here even though the listener may be granted focus later.
     */
    public boolean requestAudioFocus(AudioManager.OnAudioFocusChangeListener l) {
        Log.d(TAG, "requestAudioFocus()");
        int ret;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(l)
                    .build();
            ret = audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            ret = audioManager.requestAudioFocus(l, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        return ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void setOnMXAudioStateListener(OnMXAudioStateListener l) {
        stateListener = l;
    }

    /**
     * Calls are ignored when the sensor is disabled or absent. Setting a listener registers the
     * sensor 800 ms later on the main handler, while clearing it unregisters at once.
     */
    public void setSensorEventListener(SensorEventListener l) {
        if (!sensorEnabled) {
            return;
        }
        if (proximitySensor == null) {
            return;
        }
        sensorListener = l;

        if (sensorListener != null) {
            AppExecutors.mainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateSensorRegistration();
                }
            }, 800);
        } else {
            updateSensorRegistration();
        }
    }

    public void start(boolean plugHeadset) {
        Log.d(TAG, "start...");

        // These are snapshots of the state before any broadcast arrives. ACTION_HEADSET_PLUG is
        // sticky, so the receiver also fires right after registration with the current plug state.
        wiredHeadsetOn = audioManager.isWiredHeadsetOn();
        callState = telephonyManager.getCallState();

        context.registerReceiver(headsetPlugReceiver,
                new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        if (bluetoothManager != null) {
            bluetoothManager.start();
        }
    }

    /**
     * unregisterReceiver throws if start did not register the receiver first. Listeners are
     * cleared before setSpeakerOn, so they get no final notification. sensorListener is nulled
     * before updateSensorRegistration so that the sensor is unregistered.
     */
    public void stop() {
          Log.d(TAG, "stop...");

        audioFocusRequest = null;

        speakerListeners.clear();
        stateListener = null;
        wiredHeadsetOn = false;

        context.unregisterReceiver(headsetPlugReceiver);

        if (bluetoothManager != null) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();

            bluetoothManager.stop();

            bluetoothHeadsetConnected = bluetoothScoConnected = false;
        }

        forcedSpeakerOn = null;
        setSpeakerOn(false);

        sensorListener = null;
        updateSensorRegistration();

        if (audioModeEnabled) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * Iterating over a copy lets a listener add or remove listeners during its callback. Bluetooth
     * is reported as on when either the headset or SCO audio is connected.
     */
    public void updateSpeakerListeners() {

        boolean speakerOn = audioManager.isSpeakerphoneOn();

        SpeakerStateListener[] listeners = new ArrayList<>(speakerListeners)
                .toArray(new SpeakerStateListener[0]);

        for (SpeakerStateListener l : listeners) {
            l.onSpeakerStateUpdated(speakerOn,
                    (bluetoothHeadsetConnected || bluetoothScoConnected), wiredHeadsetOn);
        }
    }

    /**
     * Created only when audioModeEnabled is true, so SCO state is tracked only in that mode.
     */
    private static class ScoListener implements MXBluetoothManager.ScoAudioStateListener {

        final MXAudioManager manager;

        ScoListener(MXAudioManager manager) {
            this.manager = manager;
        }

        @Override
        public void onConnected() {
            Log.d(TAG, "Bluetooth SCO audio connected");
            // SCO connecting clears any forced speaker state and turns the speaker off before
            // routing audio over SCO.
            manager.bluetoothScoConnected = true;

            // when sco connected, set speaker off
            manager.forcedSpeakerOn = null;
            manager.setSpeakerOn(false);

            manager.audioManager.setBluetoothScoOn(true);

            if (manager.stateListener != null) {
                manager.stateListener.onScoAudioStateUpdated(
                        AudioManager.SCO_AUDIO_STATE_CONNECTED);
            }

            // Notifies again after SCO routing is on, because setSpeakerOn already notified before
            // the route changed.
            manager.updateSpeakerListeners();
        }

        @Override
        public void onDisconnected() {
            Log.d(TAG, "Bluetooth SCO audio disconnected");
            // Disconnecting leaves the speaker and the SCO routing flag as they were. It only
            // updates the flag and notifies listeners.
            manager.bluetoothScoConnected = false;

            if (manager.stateListener != null) {
                manager.stateListener.onScoAudioStateUpdated(
                        AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            }

            manager.updateSpeakerListeners();
        }
    }
}
