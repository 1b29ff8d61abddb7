package com.belrazo.binder.ui.util;

import android.content.Context;

import com.belrazo.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The device's own IP address, as the activity log reports it.
 */
public class IpGetUtil {
    private static final String TAG = "IpGetUtil";

    /**
     * The first IPv4 address of the device's network interfaces that is not a loopback one, or
     * null when the device has none.
     */
    public static String getIPAddress(Context context) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "getIPAddress failed", e);
        }
        return null;
    }
}
