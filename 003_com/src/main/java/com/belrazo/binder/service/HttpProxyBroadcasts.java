/*
 * Sends and matches two in-process broadcasts through LocalBroadcastManager: one signals an HTTP
 * proxy error and the other carries proxy credentials. Receivers register with createProxyFilter,
 * which matches both actions.
 */
package com.belrazo.binder.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class HttpProxyBroadcasts {
    public static void sendProxyError(Context context) {
        Intent intent = new Intent("com.belrazo.binder.service.http_proxy_error");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Credentials travel as intent extras together with the runtime class name of the given
     * context; a local broadcast does not leave the app's process.
     */
    public static void sendProxyCredentials(Context context, String name, String password) {
        Intent intent = new Intent("com.belrazo.binder.service.http_proxy_userpass_done");
        intent.putExtra("http_proxy_user_name", name);
        intent.putExtra("http_proxy_password", password);
        intent.putExtra("http_proxy_cls_name", context.getClass().getName());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static IntentFilter createProxyFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belrazo.binder.service.http_proxy_error");
        filter.addAction("com.belrazo.binder.service.http_proxy_userpass_done");
        return filter;
    }
}
