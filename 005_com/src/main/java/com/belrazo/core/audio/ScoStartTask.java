/*
 * Runnable posted with a delay by BluetoothHeadSetListener that asks the shared AudioManager to
 * start Bluetooth SCO.
 */
package com.belrazo.core.audio;

import com.belrazo.util.Log;

class ScoStartTask implements Runnable {

    final BluetoothHeadSetListener listener;

    ScoStartTask(BluetoothHeadSetListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Log.d(MXAudioManager.TAG, "startBluetoothSco...");
        listener.manager.audioManager.startBluetoothSco();
    }
}
