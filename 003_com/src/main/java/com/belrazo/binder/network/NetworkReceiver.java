/*
 * Tracks whether any mobile, Wi-Fi or Ethernet network is connected and tells a BinderSession when
 * connectivity broadcasts arrive. register takes a snapshot before subscribing, so isConnected is
 * correct even before the first broadcast. Each broadcast re-reads the state and passes the
 * combined flag to the listener.
 */
package com.belrazo.binder.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.util.TagLogger;

public class NetworkReceiver extends BroadcastReceiver {
    private static final TagLogger LOG = TagLogger.forClass(NetworkReceiver.class);
    /**
     * May be null, in which case broadcasts still update the state but nobody is told.
     */
    private BinderSession listener = null;
    private boolean connected = false;
    private boolean wifiConnected = false;
    
    public NetworkReceiver(BinderSession listener) {
        this.listener = listener;
    }
    
    /**
     * With a null context nothing is registered and the receiver reports connected for good, since
     * no broadcast will ever update it.
     */
    public void register(Context context) {
        if (null != context) {
            refreshState(context);
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            context.registerReceiver(this, filter);
        } else {
            connected = true;//always connected
        }
    }
    
    public void unregister(Context context) {
        if (null != context) {
            // Must be paired with a register call that had a context, since Android throws when
            // unregistering a receiver that was never registered.
            context.unregisterReceiver(this);
        }
    }
    
    public void refreshState(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        
        NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo ethernetInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        NetworkInfo active = connectivity.getActiveNetworkInfo();
        
        boolean mobileConnected = false;
        if (mobileInfo != null) {
            mobileConnected = mobileInfo.isConnected();
        }
        
        // This local shadows the field of the same name; the field is set from it at the end.
        boolean wifiConnected = false;
        if (wifiInfo != null) {
            wifiConnected = wifiInfo.isConnected();
        }
        
        boolean ethernetConnected = false;
        if (ethernetInfo != null) {
            ethernetConnected = ethernetInfo.isConnected();
        }
        
        String activeInfo = null;
        if (active != null) {
            activeInfo = active.getTypeName();
        }
        
        LOG.warn("mobile=" + mobileConnected + ", wifi=" + wifiConnected + ", ethernet="
                + ethernetConnected + ", active=" + activeInfo);
        
        // True if any one of the three types is connected, whichever network is active; the active
        // type is only logged.
        connected = mobileConnected || wifiConnected || ethernetConnected;
        this.wifiConnected = wifiConnected;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        LOG.debug("network connectivity update message");
        refreshState(context);

        if (null != listener) {
        	// Called on every broadcast, even when the combined state did not change.
        	listener.onNetworkStateChanged(connected);
        }
    }
    
    public boolean isConnected() {
        return connected;
    }
}
