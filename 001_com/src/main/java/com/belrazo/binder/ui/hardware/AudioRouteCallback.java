/*
 * Callbacks for wired headset plug events and for Bluetooth audio turning on or off.
 */
package com.belrazo.binder.ui.hardware;

public interface AudioRouteCallback {
	void onHeadsetPlugged();
	void onHeadsetUnplugged();
	void bluetoothOn();
	void bluetoothOff();
}
