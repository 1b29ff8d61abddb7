/*
 * Maps the current connectivity state to a network type on each received broadcast and hands it to
 * the shared NetworkNotifier instance.
 */
package com.belrazo.isdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.util.NetUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's contents are not read; the state comes from NetUtil instead.
        NetUtil.NetState state = NetUtil.isConnected(context);

        switch (state) {
            case NET_NO:
                NetworkNotifier.getInstance().setNetworkType(MxBinderSdk.NetworkType.NONE);
                break;
            case NET_WIFI:
                NetworkNotifier.getInstance().setNetworkType(MxBinderSdk.NetworkType.WIFI);
                break;
            // Every NetState other than NET_NO and NET_WIFI is reported as WAN.
            default:
                NetworkNotifier.getInstance().setNetworkType(MxBinderSdk.NetworkType.WAN);
                break;
        }

    }
}
