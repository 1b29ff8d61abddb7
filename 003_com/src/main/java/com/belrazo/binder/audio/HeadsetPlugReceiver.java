/*
 * Reacts to headset plug broadcasts by toggling the proximity sensor. A state of 0 registers it
 * and clears bluetoothOn; any other state unregisters it and sets bluetoothOn.
 */
package com.belrazo.binder.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeadsetPlugReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras().getInt("state") == 0) {
            ProximitySensor.getInstance().registerSensor();
            ProximitySensor.getInstance().setBluetoothOn(false);
        } else {
            ProximitySensor.getInstance().unregisterSensor();
            ProximitySensor.getInstance().setBluetoothOn(true);
        }
    }
}
