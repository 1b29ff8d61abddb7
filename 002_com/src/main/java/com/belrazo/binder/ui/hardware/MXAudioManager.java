/*
 * Routes voice-call audio between the speakerphone, a wired headset and Bluetooth SCO for one call
 * session at a time. One lazily created instance holds the AudioManager, a BluetoothManager and
 * the started, speaker and headset flags. start() requests voice-call focus, switches to
 * communication mode, picks a first route and registers one receiver for headset plugs and the
 * app's Bluetooth local broadcast. stop() releases focus and the receivers, and restores normal
 * mode only when no phone call is active. Between the two, the receiver and the SCO result
 * callback re-route audio as devices come and go, and every speakerphone change goes through
 * setSpeakerOn.
 */
package com.belrazo.binder.ui.hardware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MxMeetBusProvider;
import com.belrazo.core.audio.BluetoothManager;
import com.belrazo.util.Log;

public class MXAudioManager {
    private static final String TAG = MXAudioManager.class.getSimpleName();
    private Context context;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener focusChangeListener;
    private AudioReceiver receiver;

    private BluetoothManager bluetoothManager;

    /**
     * Guards stop(): it does nothing unless start() ran and set this.
     */
    private boolean started;
    /**
     * The speaker choice passed to start(), reused when the first sticky headset-unplug broadcast
     * arrives.
     */
    private boolean speakerOn;
    /**
     * Reported by isHeadsetIn(); set by start() for Bluetooth, by the receiver and by the SCO
     * callback, and cleared by stop().
     */
    private boolean headsetIn;

    /**
     * Created on the first getInstance() call and kept for the life of the process.
     */
    private static MXAudioManager instance;

    private MXAudioManager() {
        context = ApplicationDelegate.getContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        receiver = new AudioReceiver();

        bluetoothManager = new BluetoothManager(context);

        // Focus changes are only logged; losing focus does not mute or re-route audio.
        focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    Log.i(TAG, "lose audio focus transient");
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    Log.i(TAG, "regain audio focus");
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    Log.i(TAG, "lose audio focus");
                }
            }
        };
    }

    public static MXAudioManager getInstance() {
        if (instance == null) {
            instance = new MXAudioManager();
        }
        return instance;
    }

    public void init() {
        bluetoothManager.initBluetooth();
    }

    public boolean isSpeakerEnabled() {
        // Derived only from the headset and SCO state, not from the speakerphone flag, so it can
        // differ from isSpeakerphoneOn().
        return !audioManager.isWiredHeadsetOn() && !audioManager.isBluetoothScoOn();
    }

    public void turnOnSpeaker(boolean on) {
        Log.i(TAG, "turnOnSpeaker: on={}", on);

        // With a Bluetooth headset available, the route is settled later in scoAudioResult rather
        // than here: on=true calls setScoAudio(false), and the callback then turns the speaker on
        // if SCO is not in use.
        if (bluetoothManager.isBluetoothHeadsetAvailable()) {
            // route audio over bluetooth SCO unless the speaker is wanted
            bluetoothManager.setScoAudio(!on, scoAudioResult);
        } else {
            setSpeakerOn(on);
        }
    }

    public boolean isSpeakerphoneOn() {
        return audioManager.isSpeakerphoneOn();
    }

    public void start(boolean onSpeaker) {
        speakerOn = onSpeaker;

        audioManager.abandonAudioFocus(null);

        // Requested with the same listener that stop() passes to abandonAudioFocus, so the two
        // calls pair up.
        requestAudioFocus(AudioManager.STREAM_VOICE_CALL);

        // voice communication should be in IN_CALL mode or MODE_IN_COMMUNICATION mode.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Route choice: Bluetooth wins and onSpeaker is ignored, a wired headset keeps its current
        // route, otherwise the speaker follows onSpeaker.
        if (bluetoothManager.isBluetoothHeadsetAvailable()) {
            headsetIn = true;
            turnOnSpeaker(false);
        } else if (!audioManager.isWiredHeadsetOn()) {
            setSpeakerOn(onSpeaker);
        }

        if (context != null) {

            // ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver gets the current plug
            // state straight away with isInitialStickyBroadcast() true, which sets headsetIn for a
            // wired headset.
            context.registerReceiver(receiver,
                    new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                    new IntentFilter("com.belrazo.binder.BLUETOOTH_ACTION"));
        }

        // Set last, after focus, mode, route and receivers are all in place.
        started = true;
    }

    public void stop() {
        if (!started) {
            return;
        }
        int res = audioManager.abandonAudioFocus(focusChangeListener);
        Log.i(TAG, "Audio focus released a bit later: " + ((res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ? "Granted" : "Denied"));

        TelephonyManager tm = (TelephonyManager) ApplicationDelegate.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // During an active phone call, the mode and Bluetooth state are left as they are.
        // Receivers and flags are still reset below.
        if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            bluetoothManager.disableBluetooth();

            if (audioManager.isWiredHeadsetOn()) {
                // keep the audio on the wired headset
                setSpeakerOn(false);
            }
        }

        unregisterReceivers();

        started = false;
        speakerOn = false;
        headsetIn = false;
    }

    public boolean isStarted() {
        return started;
    }

    private void unregisterReceivers() {
        // unregisterReceiver throws if the receiver is not registered; any such error is logged
        // instead of escaping stop().
        try {
            if (context != null) {
                context.unregisterReceiver(receiver);
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            }

        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }
    }

    private void requestAudioFocus(int stream) {
        int res = audioManager.requestAudioFocus(focusChangeListener, stream, AudioManager.AUDIOFOCUS_GAIN);
        Log.i(TAG, "Audio focus requested: " + ((res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ? "Granted" : "Denied"));
    }

    private class AudioReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "AudioReceiver onReceive: intent = " + intent);
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // Defaults to -1 when the extra is missing, which falls into the default case.
                int state = intent.getIntExtra("state", -1);

                switch (state) {
                    case 0:
                        // the headset is unplugged.
                        Log.i(TAG, "Headset is unplugged");

                        // Plug changes are ignored when there is no VoIP provider, leaving
                        // headsetIn unchanged.
                        if (LiveMeetManager.getInst().getVoipProvider() == null) {
                            return;
                        }

                        headsetIn = false;

                        // Example: after start(false) with nothing plugged in, the sticky state 0
                        // keeps the speaker off, while a later real unplug forces it on.
                        if (!bluetoothManager.isBluetoothHeadsetAvailable()) {
                            // if the headset is unplugged, turn on the speaker first.
                            setSpeakerOn(isInitialStickyBroadcast() ? speakerOn : true);
                        }

                        break;

                    case 1:
                        // the headset is plugged in.
                        Log.i(TAG, "Headset is plugged");

                        if (LiveMeetManager.getInst().getVoipProvider() == null) {
                            return;
                        }

                        headsetIn = true;

                        // A Bluetooth headset keeps the route, so only the flag changes.
                        if (!bluetoothManager.isBluetoothHeadsetAvailable()) {
                            // turn off the speaker first
                            setSpeakerOn(false);
                        }

                        break;

                    default:
                        Log.i(TAG, "I have no idea what the headset state is");
                }
            } else if (intent.getAction().equals("com.belrazo.binder.BLUETOOTH_ACTION")) {
                boolean bluetoothOn = intent.getBooleanExtra("BluetoothConnected", false);
                Log.i(TAG, "bluetooth device status is {}", bluetoothOn);

                if (LiveMeetManager.getInst().getVoipProvider() == null) {
                    // ignore it.
                    return;
                }

                // Example: a Bluetooth disconnect with no wired headset gives headsetIn=false and
                // turnOnSpeaker(true).
                headsetIn = bluetoothOn || audioManager.isWiredHeadsetOn();
                turnOnSpeaker(!bluetoothOn && !audioManager.isWiredHeadsetOn());
            }
        }
    }

    private void setSpeakerOn(boolean on) {
        Log.i(TAG, "setSpeakerOn: on={}", on);
        audioManager.setSpeakerphoneOn(on);
        // Every speakerphone change also posts an AudioEvent on MxMeetBusProvider.
        MxMeetBusProvider.post(new MxMeetBusProvider.AudioEvent(1793));
    }

    /**
     * Reads the actual Bluetooth route instead of the requested one, so if the SCO switch does not
     * take effect the speaker is turned on.
     */
    private final BluetoothManager.ScoAudioResult scoAudioResult = new BluetoothManager.ScoAudioResult() {
        @Override
        public void onScoAudioResult() {
            boolean btAudio = bluetoothManager.isUsingBluetoothAudioRoute();
            Log.d(TAG, "bluetooth setScoAudio result: " + btAudio);

            headsetIn = btAudio;
            setSpeakerOn(!btAudio);
        }
    };

    public boolean isHeadsetIn() {
        return headsetIn;
    }

    public boolean isBTHeadsetIn() {
        // Checks A2DP, while routing here uses SCO, so this is independent of headsetIn.
        return audioManager != null && audioManager.isBluetoothA2dpOn();
    }
}
