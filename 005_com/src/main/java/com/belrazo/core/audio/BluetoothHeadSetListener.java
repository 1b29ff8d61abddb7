/*
 * Turns Bluetooth headset connect and disconnect callbacks into updates of MXAudioManager's
 * package-private flags. On connect it turns the speaker off, schedules SCO start, and
 * re-evaluates proximity-sensor registration. On disconnect it stops SCO, notifies speaker
 * listeners, and re-evaluates the sensor.
 */
package com.belrazo.core.audio;

import com.belrazo.util.AppExecutors;
import com.belrazo.util.Log;

class BluetoothHeadSetListener implements MXBluetoothManager.HeadSetStateListener {

    final MXAudioManager manager;

    BluetoothHeadSetListener(MXAudioManager manager) {
        this.manager = manager;
    }

    @Override
    public void onConnected() {
        Log.d(MXAudioManager.TAG, "Bluetooth HeadSet connected");

        // Repeated connect callbacks, for example one from the profile proxy and one from the
        // broadcast, are ignored by this flag.
        if (manager.bluetoothHeadsetConnected) {
            // already connected
            return;
        }

        manager.bluetoothHeadsetConnected = true;

        if (manager.audioModeEnabled) {
            manager.setSpeakerOn(false);

            // SCO is started 800 ms later on the main handler through ScoStartTask, after the
            // speaker has been switched off.
            AppExecutors.mainHandler().postDelayed(new ScoStartTask(this), 800);
        }

        manager.updateSensorRegistration();
    }

    @Override
    public void onDisconnected() {
        Log.d(MXAudioManager.TAG, "Bluetooth HeadSet disconnected");

        if (!manager.bluetoothHeadsetConnected) {
            // already disconnected
            return;
        }

        // The SCO flag is cleared as well, so speaker listeners stop reporting Bluetooth audio.
        manager.bluetoothHeadsetConnected = manager.bluetoothScoConnected = false;

        if (manager.audioModeEnabled) {
            manager.audioManager.setBluetoothScoOn(false);
            manager.audioManager.stopBluetoothSco();
        }

        // Listeners are notified here directly, because this path does not call setSpeakerOn.
        manager.updateSpeakerListeners();

        manager.updateSensorRegistration();
    }
}
