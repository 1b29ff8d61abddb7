/*
 * Callback pair through which headset plug and unplug events reach listeners.
 */
package com.belrazo.binder.audio;

public interface AudioRouteListener {

    void onHeadsetDisconnected();

    void onHeadsetConnected();
}
