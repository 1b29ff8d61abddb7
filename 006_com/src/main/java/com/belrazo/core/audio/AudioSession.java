/*
 * Chooses between speaker and earpiece or headset output from four inputs: wired headset plug
 * broadcasts, Bluetooth headset state reported by BluetoothHeadSetManager, the proximity sensor,
 * and speakerOverride. start reads the current wired headset and call state, registers the plug
 * receiver, starts the Bluetooth manager and computes a route. stop undoes those registrations and
 * returns the mode to normal. Each state change funnels into updateRoute, which picks speaker on
 * or off through setSpeakerOn, and setSpeakerOn also switches the audio mode. Because voIP is
 * fixed to false, the Bluetooth manager gets no SCO listener, and Bluetooth routing goes through
 * the headset-availability branch.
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
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belrazo.binder.todo.FolderSubscriber.BinderPage;

import java.util.ArrayList;
import java.util.List;

public final class AudioSession {
    private static final String TAG = "AudioSession";

    final AudioManager audioManager;
    final TelephonyManager telephonyManager;
    private final BroadcastReceiver headsetReceiver;
    private final Context context;
    private final SensorManager sensorManager;
    private final Sensor proximitySensor;
    private final SensorEventListener sensorListener;
    private final BluetoothHeadSetManager.StateListener headsetListener;
    private final BluetoothHeadSetManager.StateListener scoListener;
    private final BluetoothHeadSetManager headsetManager;
    private final List<BinderPage> listeners;
    private final boolean voIP;
    private final boolean hasEarphone;
    int callState;
    boolean scoOn;
    private SensorEventListener proximityListener;
    private boolean wiredHeadsetOn;
    private boolean headsetAvailable;
    private boolean nearEar;
    private Boolean speakerOverride = null;

    /**
     * @param ctx    The context to be used by the AudioSession, must not be null.
     * @param voip   Currently ignored; the session always runs in non-VoIP mode.
     * @param earpho True if an earpiece is available; enables routing by the proximity sensor.
     */
    public AudioSession(final Context ctx, boolean voip, boolean earpho) {
        context = ctx;
        // Fixing voIP to false makes every voIP && scoOn condition below false.
        voIP = false;
        hasEarphone = earpho;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Phone state receiver; never registered.
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction()))
                    return;

                if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE
                        && callState != TelephonyManager.CALL_STATE_IDLE && scoOn)
                    audioManager.setBluetoothScoOn(true);
            }
        };

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A missing sensor service or sensor leaves this null, which makes setProximityListener a
        // no-op.
        proximitySensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) : null;

        sensorListener = new SensorEventListener() {
            public void onSensorChanged(SensorEvent se) {
                if (proximityListener == null)
                    return;

                switch (se.sensor.getType()) {
                    case Sensor.TYPE_PROXIMITY:
                        float distance = se.values[0];
                        // Only an exact 0 counts as near; any other distance counts as far.
                        nearEar = distance == 0;

                        // The sensor may change the route only when speakerOverride does not force
                        // the speaker and neither a wired nor a Bluetooth headset holds the route.
                        if (!Boolean.TRUE.equals(speakerOverride) && !wiredHeadsetOn && !((voIP && scoOn) || (!voIP && headsetAvailable))) {
                            // The route is recomputed before the event is forwarded, so the
                            // listener acts on audio that has already moved. For example, with no
                            // headsets and no override, near gives the earpiece and far gives the
                            // speaker.
                            AudioSession.this.updateRoute(false);

                            proximityListener.onSensorChanged(se);
                        }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                if (proximityListener != null)
                    proximityListener.onAccuracyChanged(sensor, accuracy);
            }
        };
        // Tracks Bluetooth headset availability; with voIP false, every change reroutes.
        headsetListener = new BluetoothHeadSetManager.StateListener() {
            @Override
            public void onConnected() {
                headsetAvailable = true;
                if (!voIP)
                    updateRoute(false);
            }

            @Override
            public void onDisconnected() {
                headsetAvailable = false;
                if (!voIP)
                    updateRoute(false);
            }
        };
        scoListener = new BluetoothHeadSetManager.StateListener() {
            @Override
            public void onConnected() {
                scoOn = true;
                updateRoute(false);
            }

            @Override
            public void onDisconnected() {
                scoOn = false;
                updateRoute(false);
            }
        };
        // With voIP false, the manager is created without an SCO listener, so it never starts SCO
        // audio.
        headsetManager = voIP ? new BluetoothHeadSetManager(context, headsetListener, scoListener) : new BluetoothHeadSetManager(context, headsetListener, null);
        listeners = new ArrayList<BinderPage>();

        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()))
                    return;

                // For ACTION_HEADSET_PLUG, state 1 means plugged and 0 means unplugged; a missing
                // extra reads as unplugged.
                int state = intent.getIntExtra("state", 0);
                String name = intent.getStringExtra("name");
                int microphone = intent.getIntExtra("micorphone", 0);
                Log.d(TAG, "wired headset(name=" + name + ", microphone=" + microphone + ") plugged state update to " + state);

                wiredHeadsetOn = state == 1;
                // The plug flag matters only in the SCO branch of updateRoute, where it turns SCO
                // off so the wired headset takes the audio.
                AudioSession.this.updateRoute(wiredHeadsetOn);
            }
        };

        callState = TelephonyManager.CALL_STATE_IDLE;
        wiredHeadsetOn = false;
        headsetAvailable = false;
        scoOn = false;
        nearEar = false;
        speakerOverride = null;
    }

    /**
     * Note: This API is supposed to be invoked only on devices with proximity sensors.
     *
     * @param pl listener to receive proximity events, or null to stop listening
     */
    public void setProximityListener(SensorEventListener pl) {
        // When either check returns, proximityListener stays null, so nearEar never affects the
        // route.
        if (!hasEarphone)
            return;

        if (proximitySensor == null)
            return;

        // The sensor is registered only on the change from no listener to a listener, and
        // unregistered only on the reverse. Swapping one non-null listener for another just
        // changes the target.
        if (pl == null)   //to deactivate
        {
            if (proximityListener != null)
                sensorManager.unregisterListener(sensorListener);
        } else if (proximityListener == null)   //to activate
            sensorManager.registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_UI);
        proximityListener = pl;
    }

    public void start() {
        Log.d(TAG, "start...");

        // The mode is set first; the updateRoute call at the end may switch it to normal through
        // setSpeakerOn.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        wiredHeadsetOn = audioManager.isWiredHeadsetOn();
        callState = telephonyManager.getCallState();
        // start and stop must be paired, since stop unregisters this receiver and unregistering
        // one that was never registered throws.
        context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        headsetManager.start();

        updateRoute(false);
    }

    public void stop() {
        Log.d(TAG, "stop...");

        context.unregisterReceiver(headsetReceiver);
        if (scoOn) {
            audioManager.setBluetoothScoOn(false);
            scoOn = false;
        }
        headsetManager.stop();

        if (proximityListener != null) {
            sensorManager.unregisterListener(sensorListener);
            proximityListener = null;
            nearEar = false;
        }
        // Clearing speakerOverride and the wired flag means the next start decides the route from
        // fresh readings.
        listeners.clear();
        speakerOverride = null;
        wiredHeadsetOn = false;
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Switches the speakerphone and updates the audio mode accordingly.
     *
     * @param speaker true to route audio to the speaker
     */
    private void setSpeakerOn(boolean speaker) {
        Log.d(TAG, "setSpeakerOn: " + speaker);
        // The speakerphone is toggled only when it differs from the requested state.
        if (audioManager.isSpeakerphoneOn() != speaker) {
            audioManager.setSpeakerphoneOn(speaker);
        }

        boolean cur = audioManager.isSpeakerphoneOn();

        if (!voIP) {
            // Speaker, wired headset or Bluetooth headset use MODE_NORMAL; only earpiece output
            // uses MODE_IN_COMMUNICATION. For example, near with no headsets gives speaker off and
            // in-communication, while a connected Bluetooth headset gives normal.
            audioManager.setMode(cur || wiredHeadsetOn||headsetAvailable ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
        }

        for (BinderPage bp : listeners) {
        }
    }

    /**
     * Priority: speakerOverride TRUE forces the speaker; then SCO (VoIP only); then Bluetooth
     * headset (non-VoIP); then wired headset; then the earpiece if one exists and speakerOverride is
     * FALSE or the phone is near the ear; otherwise the speaker.
     */
    private void updateRoute(boolean plugInEvent) {
        if (Boolean.TRUE.equals(speakerOverride)) {
            setSpeakerOn(true);

            if (scoOn) {
                audioManager.setBluetoothScoOn(false);
            }
        } else if (voIP && scoOn) {
            setSpeakerOn(false);

            // On a plug event SCO is turned off so the wired headset takes the audio; otherwise
            // SCO is turned on.
            audioManager.setBluetoothScoOn(!plugInEvent);
        } else if (!voIP && headsetAvailable) {
            setSpeakerOn(false);
        } else if (wiredHeadsetOn) {
            setSpeakerOn(false);
        } else if (hasEarphone && (Boolean.FALSE.equals(speakerOverride) || (proximityListener != null && nearEar))) {
            setSpeakerOn(false);
        } else
        {
            setSpeakerOn(true);
        }
    }
}
