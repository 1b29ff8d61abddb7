package com.belrazo.isdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the current connection from the ConnectivityManager.
 */
public class NetUtil {

    public enum NetState {
        /** no active connection */
        NET_NO,
        /** connected over Wi-Fi */
        NET_WIFI,
        /** connected over any other network (mobile, ethernet, ...) */
        NET_MOBILE
    }

    public static NetState isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetState.NET_NO;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetState.NET_WIFI;
        }
        return NetState.NET_MOBILE;
    }
}
