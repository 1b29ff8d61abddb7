/*
 * Sends three in-process user-state broadcasts (none, online and offline) through
 * LocalBroadcastManager and builds the filter that receivers register with.
 */
package com.belrazo.binder.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class UserStateBroadcasts {

    public static void sendUserStateNone(Context context) {
        Intent intent = new Intent("com.belrazo.binder.service.user_state_none");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendUserStateOnline(Context context) {
        Intent intent = new Intent("com.belrazo.binder.service.user_state_online");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendUserStateOffline(Context context) {
        Intent intent = new Intent("com.belrazo.binder.service.user_state_offline");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The filter matches four actions, including user_logout, which none of these methods sends.
     */
    public static IntentFilter createUserStateFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belrazo.binder.service.user_state_none");
        filter.addAction("com.belrazo.binder.service.user_state_offline");
        filter.addAction("com.belrazo.binder.service.user_state_online");
        filter.addAction("com.belrazo.binder.service.user_logout");
        return filter;
    }
}
