/*
 * Keeps the SDK's reported network type in step with device connectivity on API level N and later.
 * init stores the context, reports the current state once, then registers a receiver for
 * connectivity broadcasts. Each broadcast maps the NetUtil state to an MxBinderSdk network type
 * and hands it to NetworkNotifier. cleanup unregisters the receiver and clears the context so init
 * can run again.
 */
package com.belrazo.util;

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
 * The utility class for Android N network features
 */
public class MXNetworkHelper {
    private static final MXNetworkHelper INSTANCE = new MXNetworkHelper();
    private static final String TAG = MXNetworkHelper.class.getSimpleName();
    /**
     * A non-null value marks the helper as initialized and is the context the receiver was
     * registered on.
     */
    private Context mContext = null;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setNetworkType(context);
        }
    };

    public static MXNetworkHelper getInstance() {
        return INSTANCE;
    }

    public void init(@NonNull Context context) {
        Log.d(TAG, "init() ...");
        // An early return here keeps the receiver from being registered twice.
        if (mContext != null) {
            return; // already initialized
        }

        Log.d(TAG, "init() and Build.VERSION.SDK_INT is :" + Build.VERSION.SDK_INT);
        // Below N, mContext stays null, so nothing is registered and cleanup does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {  // Android N and above only
            return;
        }

        mContext = context;
        // Reports the current state at once instead of waiting for the first broadcast.
        setNetworkType(mContext);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    public void cleanup() {
        Log.d(TAG, "cleanup() ...");
        if (mContext != null) {
            mContext.unregisterReceiver(mReceiver);
            mContext = null;
        }
    }

    private void setNetworkType(@NonNull Context context) {
        NetUtil.NetState netType = NetUtil.isConnected(context);
        Log.d(TAG, "setNetworkType(), state is " + netType);
        // Any state other than NET_NO or NET_WIFI falls through to WAN.
        MxBinderSdk.NetworkType type = MxBinderSdk.NetworkType.WAN;
        switch (netType) {
            case NET_NO:
                type = MxBinderSdk.NetworkType.NONE;
                break;
            case NET_WIFI:
                type = MxBinderSdk.NetworkType.WIFI;
                break;
            default:
                break;
        }
        NetworkNotifier.getInstance().setNetworkType(type);
    }
}
