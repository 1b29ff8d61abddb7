package com.belrazo.binder.connectivity;

import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.network.NetworkReceiver;

/**
 * The session's NetworkReceiver for a BinderSession: the same tracking of CONNECTIVITY_CHANGE
 * broadcasts, each update reported to the client.
 */
public class ConnectivityChecker extends NetworkReceiver {
    private BinderSession client = null;

    public ConnectivityChecker(BinderSession client) {
        super(null);
        this.client = client;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (null != client) {
            client.onNetworkStateChanged(isConnected());
        }
    }

    public boolean isReachable() {
        return isConnected();
    }
}
