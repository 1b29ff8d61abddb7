/*
 * Turns Wi-Fi network-state broadcasts into connect and disconnect callbacks on the listener given
 * at construction, passing NetworkInfo.getExtraInfo() as the argument. Connecting states are only
 * logged, and RSSI changes are ignored. Wi-Fi enable and disable events are only logged.
 * createIntentFilter subscribes to network-state changes alone.
 */
package com.belrazo.binder.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/*
* A receiver to listen for network changes.
* */
public class WifiStateReceiver extends BroadcastReceiver {
    private static final String TAG = WifiStateReceiver.class.getSimpleName();

    public interface  NetworkListener {
        void onNetworkDisconnected(String bssid);
        void onNetworkConnected(String bssid);
    }

    public WifiStateReceiver(NetworkListener listener) {
        this.listener = listener;
    }

    /**
     * May be null, and each callback site checks it before use.
     */
    NetworkListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent==null)
            return;

        if (WifiManager.RSSI_CHANGED_ACTION.equals(intent.getAction())) {
			// RSSI changes are ignored
		} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction()))
		{
			NetworkInfo info = intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// A broadcast without a NetworkInfo extra is dropped.
			if (info == null) {
				return;
			}
			// Only DISCONNECTED and CONNECTED reach the listener; other states such as SUSPENDED
			// fall through with no action.
			if (NetworkInfo.State.DISCONNECTED.equals(info.getState())) {
				Logger.warn(TAG, "NETWORK_STATE_CHANGED_ACTION disconnected " + info.getExtraInfo());
                if (listener != null) {
                    listener.onNetworkDisconnected(info.getExtraInfo());
                }
			} else if (NetworkInfo.State.CONNECTING.equals(info.getState())) {
				Logger.warn(TAG, "NETWORK_STATE_CHANGED_ACTION connecting " +info.getExtraInfo());
			} else if (NetworkInfo.State.CONNECTED.equals(info.getState())) {
				Logger.warn(TAG, "NETWORK_STATE_CHANGED_ACTION CONNECTED "+ info.getExtraInfo());
                if (listener != null) {
                    listener.onNetworkConnected(info.getExtraInfo());
                }
			}

		}else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent
                .getAction())) {
            // A missing extra reads as disabled, and either way the state is only logged.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_DISABLED);
            if (state == WifiManager.WIFI_STATE_DISABLED) {
                Logger.debug(TAG, "WIFI_STATE_DISABLED");
            } else if (state == WifiManager.WIFI_STATE_ENABLED) {
                Logger.debug(TAG, "WIFI_STATE_ENABLED");
            }
        }
    }

    /**
     * Only NETWORK_STATE_CHANGED_ACTION is added, so the RSSI and Wi-Fi-state branches run only
     * when the receiver is registered with some other filter.
     */
    public static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        return filter;
    }
}
