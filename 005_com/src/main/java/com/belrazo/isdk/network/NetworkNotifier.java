/*
 * Process-wide Observable holding the last reported network type, null until the first set.
 * setNetworkType notifies registered observers, passing the new type, only when it differs from
 * the stored one. Repeated equal values produce no callback.
 */
package com.belrazo.isdk.network;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.util.Log;

import java.util.Observable;

public class NetworkNotifier extends Observable {

    // singleton pattern
    private static final NetworkNotifier instance = new NetworkNotifier();

    private MxBinderSdk.NetworkType networkType = null;

    private NetworkNotifier() { }

    public static NetworkNotifier getInstance() {
        return instance;
    }

    public MxBinderSdk.NetworkType getNetworkType() {
        return networkType;
    }

    public void setNetworkType(MxBinderSdk.NetworkType newType) {
        Log.d("NetworkNotifier", "setNetworkType(), old type=" + networkType + ", new type=" + newType);
        // Compared by reference, which is exact for enum constants. Setting the same type twice,
        // or null twice, notifies nothing.
        if (networkType != newType) {
            networkType = newType;
            setChanged(); // this method & notifyObservers() both required
            super.notifyObservers(newType);
        }
    }

}
