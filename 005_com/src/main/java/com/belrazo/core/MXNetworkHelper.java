/*
 * Keeps one shared instance that, once initialized on API 24 or later, reports the device's
 * network type to NetworkNotifier right away and again on every connectivity broadcast. The
 * context field also marks whether the receiver is registered: init sets it and registers, and
 * cleanup unregisters and clears it so init can run again.
 */
package com.belrazo.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.annotation.NonNull;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.network.NetworkNotifier;
import com.belrazo.isdk.util.NetUtil;

/**
 * Listens for CONNECTIVITY_CHANGE broadcasts and passes the current
 * network type on to the {@link NetworkNotifier}.
 */
public class MXNetworkHelper {

    private static final MXNetworkHelper instance = new MXNetworkHelper();
    private Context context = null;

    public static MXNetworkHelper getInstance() {
        return instance;
    }

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            updateNetworkType(c);
        }
    };

    public void init(@NonNull Context c) {
        // Later init calls are ignored while a context is held, so the receiver is never
        // registered twice.
        if (context != null) return;

        // Only handled on Android N (API 24) and above.
        if (Build.VERSION.SDK_INT < 24) {
            // Below API 24 the context stays null, so cleanup also does nothing.
            return;
        }

        context = c;
        // Reports the current state now rather than waiting for the first broadcast.
        updateNetworkType(context);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, intentFilter);
    }

    public void cleanup() {
        if (context != null) {
            context.unregisterReceiver(networkReceiver);
            context = null;
        }
    }

    private void updateNetworkType(@NonNull Context c) {
        NetUtil.NetState netState = NetUtil.isConnected(c);
        // Any NetState other than NET_NO or NET_WIFI keeps this WAN default.
        MxBinderSdk.NetworkType networkType = MxBinderSdk.NetworkType.WAN;
        switch (netState) {
            case NET_NO:
                networkType = MxBinderSdk.NetworkType.NONE;
                break;
            case NET_WIFI:
                networkType = MxBinderSdk.NetworkType.WIFI;
                break;
        }
        NetworkNotifier.getInstance().setNetworkType(networkType);
    }
}
