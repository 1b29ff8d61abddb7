/*
 * Tracks whether a Bluetooth headset is connected and reports each change to headSetListener.
 * Given an scoListener, it also starts SCO audio 1.5 s after a headset appears and reports SCO
 * audio state. start asks the adapter for HEADSET and A2DP proxies asynchronously. The HEADSET
 * proxy callback registers the connection-state receiver and checks for devices that are already
 * connected. stop cancels a pending SCO start, stops SCO if it is on, closes the proxies and
 * unregisters receivers. The started flag makes proxies that arrive after stop get closed at once.
 */
package com.belrazo.core.audio;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

/**
 * A class to manage the connectivity of bluetooth headset including bluetooth headset and A2DP sink.
 */
public final class BluetoothHeadSetManager {
    private static final String TAG = "BluetoothHeadSetManager";

    public static interface StateListener {
        void onConnected();

        void onDisconnected();
    }

    private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // A proxy delivered after stop is closed immediately, so it is not kept.
            if (!started) {
                bluetoothAdapter.closeProfileProxy(profile, proxy);
                return;
            }
            if (BluetoothProfile.HEADSET == profile) {
                Log.d(TAG, "onServiceConnected: HEADSET, " + proxy);
                // The receiver is registered only when no headset proxy is held yet. This keeps it
                // paired with the unregister in onServiceDisconnected or stop.
                if (headset == null) {
                    context.registerReceiver(headsetReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
                }

                headset = (BluetoothHeadset) proxy;

                final List<BluetoothDevice> devices = headset.getConnectedDevices();
                if (!devices.isEmpty()) {
                    // Devices already connected when the proxy arrives count as reattached, so an
                    // SCO start is scheduled even if SCO audio already reports connected.
                    handleHeadsetAvailable(true);
                }
            } else if (BluetoothProfile.A2DP == profile) {
                Log.d(TAG, "onServiceConnected, A2DP, " + proxy);
                // The A2DP proxy is kept only so stop can close it.
                a2dp = (BluetoothA2dp) proxy;
            } else {
                Log.d(TAG, "onServiceConnected, profile=" + profile + ", " + proxy);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {

            if (BluetoothProfile.HEADSET == profile) {
                Log.d(TAG, "onServiceDisconnected: HEADSET");
                if (headset != null) {
                    // In order to match with registerReceiver() in onServiceConnected().
                    context.unregisterReceiver(headsetReceiver);
                    headset = null;
                }
                handleHeadsetDisconnected();
            } else {
                Log.d(TAG, "onServiceDisconnected: " + profile);
            }
        }
    };

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                // skip unexpected intent
                return;
            }

            // A missing extra reads as disconnected. Connecting and disconnecting states fall
            // through both branches and are ignored.
            final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
            final int previousState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothHeadset.STATE_DISCONNECTED);
            Log.d(TAG, "headset profile connection state updates from " + previousState + " to " + state);

            if (BluetoothHeadset.STATE_CONNECTED == state) {
                handleHeadsetAvailable(false);
            } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                handleHeadsetDisconnected();
            }
        }
    };

    // Message used to start SCO audio after a delay.
    private static final int MSG_START_SCO = 4660/*0x1234*/;

    /**
     * A Handler created without a Looper binds to the constructing thread, so the manager must be
     * built on a thread with a Looper. The delayed SCO start runs there.
     */
    private final class ScoHandler extends Handler {
        private BluetoothHeadSetManager manager = BluetoothHeadSetManager.this;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (MSG_START_SCO == msg.what) {
                Log.d(TAG, "start sco audio...");
                if (manager.audioManager != null) {
                    manager.audioManager.startBluetoothSco();
                    // scoStarted records that this manager started SCO, so it only stops SCO it
                    // started itself.
                    manager.scoStarted = true;
                }
            }
        }
    }

    private final BroadcastReceiver scoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
                // Skip unexpected intent. Should not be happened.
                return;
            }
            // The latest SCO state is stored for isScoOn and the headset handlers.
            scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            final int previousState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            Log.d(TAG, "SCO audio state updates from " + previousState + " to " + BluetoothHeadSetManager.this.scoState);
            if (AudioManager.SCO_AUDIO_STATE_CONNECTED == BluetoothHeadSetManager.this.scoState) {
                if (scoListener != null) {
                    scoListener.onConnected();
                }
            } else if (AudioManager.SCO_AUDIO_STATE_DISCONNECTED == BluetoothHeadSetManager.this.scoState || AudioManager.SCO_AUDIO_STATE_ERROR == BluetoothHeadSetManager.this.scoState) {
                if (scoListener != null) {
                    scoListener.onDisconnected();
                }

                if (scoStarted) {
                    audioManager.stopBluetoothSco();
                    scoStarted = false;
                }
            }
        }
    };
    private final Context context;

    // Listener used to notify states of the bluetooth headset
    private StateListener headSetListener = null;
    // Listener used to notify states of the bluetooth headset SCO audio
    private StateListener scoListener = null;

    // A handler to manage the delayed message to start SCO audio.
    private final ScoHandler handler;
    // Only if scoListener is given, we will manage the audio of bluetooth headset.
    private final AudioManager audioManager;

    private final BluetoothAdapter bluetoothAdapter;

    private BluetoothHeadset headset = null;
    private BluetoothA2dp a2dp = null;
    private boolean started = false;

    /**
     * Only when scoListener is provided, we will start bluetooth SCO by {@link AudioManager#startBluetoothSco()}.
     * In this case, we also record the state of SCO audio.
     */
    private boolean scoStarted = false;
    private int scoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;

    /**
     * Constructor for this class.
     *
     * @param context The context to be used by the BluetoothHeadSetManager, must not be null.
     * @param hsl     Called when Bluetooth head set is connected and disconnected.
     *                If you're not interested, pass null.
     * @param scol    Called when SCO audio of Bluetooth head set is connected and disconnected.
     *                If you're not interested, pass null.
     */
    public BluetoothHeadSetManager(final Context context, final StateListener hsl, final StateListener scol) {
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        this.context = context;
        handler = new ScoHandler();

        headSetListener = hsl;
        scoListener = scol;
        // The AudioManager exists only with an scoListener; each SCO path checks scoListener or
        // scoStarted before using it.
        audioManager = scoListener == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Null on devices without Bluetooth, in which case start and stop skip all Bluetooth work.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void start() {
        if (bluetoothAdapter != null) {
            started = true;
            // Both requests return at once; the proxies arrive later in profileListener.
            bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
            bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.A2DP);

            if (scoListener != null) {
                // Registered under the same condition that stop uses to unregister it.
                context.registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
            }
        }
    }


    public void stop() {
        // The pending SCO start is cancelled first so it cannot fire after stop.
        handler.removeMessages(MSG_START_SCO);
        started = false;

        if (bluetoothAdapter != null) {
            if (scoListener != null) {
                if (isScoOn() && audioManager != null)
                    audioManager.stopBluetoothSco();

                context.unregisterReceiver(scoReceiver);
            }
            // A non-null headset means the headset receiver is registered, so both are undone
            // together.
            if (headset != null) {
                context.unregisterReceiver(headsetReceiver);
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                headset = null;
            }
            if (a2dp != null) {
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
            }
        }

        // SCO state is reset even when there is no adapter, so a later start begins from
        // disconnected.
        scoStarted = false;
        scoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
    }

    private boolean isScoOn() {
        return scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED;
    }


    /**
     * reAttached is true when the proxy finds devices already connected, and false for a
     * connection broadcast. For example, a broadcast arriving while scoState is connected and
     * scoStarted is false schedules nothing.
     */
    private void handleHeadsetAvailable(boolean reAttached) {
        if (headSetListener != null)
            headSetListener.onConnected();

        if (scoListener != null) {

            if (scoStarted) {
                Log.d(TAG, "onHeadSetAvailable, ignore: startBluetoothSco was already invoked");
                return;
            } else if (!reAttached && isScoOn()) {
                Log.d(TAG, "onHeadSetAvailable, ignore: SCO audio state is " + scoState);
                return;
            }

            // At most one SCO start is pending at a time; repeated calls within the 1500 ms window
            // reuse it.
            if (!handler.hasMessages(MSG_START_SCO)) {
                handler.sendEmptyMessageDelayed(MSG_START_SCO, 1500);
            }
        }
    }
    private void handleHeadsetDisconnected() {
        if (headSetListener != null)
            headSetListener.onDisconnected();

        if (scoListener != null) {
            // SCO disconnect is reported only if SCO audio was connected. The state is then reset
            // and any pending start is cancelled before SCO is stopped.
            if (isScoOn())
                if (scoListener != null)
                    scoListener.onDisconnected();
            scoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
            handler.removeMessages(MSG_START_SCO);
            if (scoStarted) {
                audioManager.stopBluetoothSco();
                scoStarted = false;
            }
        }
    }
}
