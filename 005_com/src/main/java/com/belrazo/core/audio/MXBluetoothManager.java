/*
 * Tracks two Bluetooth states, headset-profile connection and SCO audio, and forwards each change
 * to an optional listener. start asks the adapter for a headset profile proxy asynchronously and
 * registers the SCO broadcast receiver when an SCO listener was given. The headset broadcast
 * receiver is registered only once the proxy arrives. stop reverses these steps, and the started
 * flag tells a late proxy callback to close its proxy. Without the BLUETOOTH permission the
 * adapter is null, and start and stop register nothing.
 */
package com.belrazo.core.audio;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.support.v4.content.ContextCompat;

import com.belrazo.util.Log;

final class MXBluetoothManager {

    public interface ScoAudioStateListener {

        void onConnected();

        void onDisconnected();
    }

    public interface HeadSetStateListener {

        void onConnected();

        void onDisconnected();
    }

    private final Context context;

    private ScoAudioStateListener scoListener = null;
    private HeadSetStateListener headSetListener = null;

    private final BluetoothAdapter bluetoothAdapter;
    private BluetoothHeadset headset = null;
    private boolean started = false;

    // the audio state
    private int scoAudioState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
    private final BroadcastReceiver scoStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
                return;
            }
            // A missing extra counts as disconnected. CONNECTING matches neither branch below and
            // is only logged, and ERROR is reported as a disconnect.
            scoAudioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                    AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            int prevState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE,
                    AudioManager.SCO_AUDIO_STATE_DISCONNECTED);

            Log.i("MXBluetoothManager", "SCO audio state updates from " + prevState
                    + " to " + scoAudioState);

            if (AudioManager.SCO_AUDIO_STATE_CONNECTED == scoAudioState) {
                if (scoListener != null) {
                    scoListener.onConnected();
                }
            } else if (AudioManager.SCO_AUDIO_STATE_DISCONNECTED == scoAudioState
                    || AudioManager.SCO_AUDIO_STATE_ERROR == scoAudioState) {
                if (scoListener != null) {
                    scoListener.onDisconnected();
                }
            }
        }
    };

    // the bluetooth headset's state
    private final BroadcastReceiver headsetStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED
                    .equals(intent.getAction())) {
                return;
            }
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                    BluetoothProfile.STATE_DISCONNECTED);
            int prevState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE,
                    BluetoothProfile.STATE_DISCONNECTED);

            Log.i("MXBluetoothManager", "headset profile connection state updates from "
                    + prevState + " to " + state);

            // Intermediate CONNECTING and DISCONNECTING states are only logged.
            if (BluetoothHeadset.STATE_CONNECTED == state) {
                if (headSetListener != null) {
                    headSetListener.onConnected();
                }
            } else if (BluetoothHeadset.STATE_DISCONNECTED == state) {
                if (headSetListener != null) {
                    headSetListener.onDisconnected();
                }
            }
        }
    };

    private final BluetoothProfile.ServiceListener profileServiceListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // The proxy can arrive after stop, and it is then closed at once instead of being
            // kept.
            if (!started) {
                bluetoothAdapter.closeProfileProxy(profile, proxy);
                return;
            }
            if (BluetoothProfile.HEADSET == profile) {
                Log.d("MXBluetoothManager", "onServiceConnected: HEADSET, " + proxy);

                // Registers only when no proxy is held yet, so a repeated callback does not
                // register the receiver twice.
                if (headset == null) {
                    context.registerReceiver(headsetStateReceiver, new IntentFilter(
                            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
                }

                headset = (BluetoothHeadset) proxy;

                // A headset that was already connected when the proxy arrived produces no
                // broadcast, so it is reported here.
                if (!headset.getConnectedDevices().isEmpty()) {
                    if (headSetListener != null) {
                        headSetListener.onConnected();
                    }
                }
            } else {
                Log.d("MXBluetoothManager", "onServiceConnected, profile=" + profile
                        + ", " + proxy);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (BluetoothProfile.HEADSET == profile) {
                Log.d("MXBluetoothManager", "onServiceDisconnected: HEADSET");

                // Unregisters only when the proxy set earlier registered the receiver, because
                // unregistering an unregistered receiver throws.
                if (headset != null) {
                    context.unregisterReceiver(headsetStateReceiver);
                    headset = null;
                }

                // The listener is told about a disconnect even if no headset was connected.
                // BluetoothHeadSetListener ignores such repeats by checking its flag.
                if (headSetListener != null) {
                    headSetListener.onDisconnected();
                }
            } else {
                Log.d("MXBluetoothManager", "onServiceDisconnected: " + profile);
            }
        }
    };

    public MXBluetoothManager(Context context, HeadSetStateListener headSetListener,
                              ScoAudioStateListener scoListener) {
        this.context = context;

        this.headSetListener = headSetListener;
        this.scoListener = scoListener;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH)
                == PackageManager.PERMISSION_GRANTED) {
            // This can still be null on a device without Bluetooth.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            bluetoothAdapter = null;
        }
    }

    public void start() {
        if (bluetoothAdapter != null) {
            // Set before requesting the proxy so that the asynchronous callback keeps it.
            started = true;
            bluetoothAdapter.getProfileProxy(context, profileServiceListener,
                    BluetoothProfile.HEADSET);
            if (scoListener != null) {
                IntentFilter filter = new IntentFilter(
                        AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
                context.registerReceiver(scoStateReceiver, filter);
            }
        }
    }

    public void stop() {
        // Cleared first so that a proxy callback still in flight closes its proxy.
        started = false;
        if (bluetoothAdapter != null) {
            // Mirrors start, which registered this receiver only when an SCO listener was present.
            if (scoListener != null) {
                context.unregisterReceiver(scoStateReceiver);
            }
            if (headset != null) {
                context.unregisterReceiver(headsetStateReceiver);

                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                headset = null;
            }
        }
        // Reset so that a later start begins from the disconnected state.
        scoAudioState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
    }
}
