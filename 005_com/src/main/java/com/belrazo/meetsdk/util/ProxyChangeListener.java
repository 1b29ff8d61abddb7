/*
 * Relays system proxy-change broadcasts to a Delegate: create stores the delegate, start registers
 * a receiver on the application context for Proxy.PROXY_CHANGE_ACTION, and stop removes it. The
 * receiver field doubles as the registered flag, so repeated start or stop calls do nothing, and a
 * stop followed by start registers again.
 */
package com.belrazo.meetsdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Proxy;

/**
 * This class listens to the proxy changes.
 */
public class ProxyChangeListener {
    private Context context;

    private ProxyChangeReceiver receiver;
    private Delegate delegate;

    private ProxyChangeListener(Context context) {
        this.context = context;
    }

    /**
     * A null delegate is allowed; broadcasts then still arrive but notify nothing.
     */
    public static ProxyChangeListener create(Context context, Delegate delegate) {
        ProxyChangeListener listener = new ProxyChangeListener(context);
        listener.delegate = delegate;
        return listener;
    }

    private void notifyProxyChanged() {
        if (delegate != null) {
            delegate.proxySettingsChanged();
        }
    }

    private void registerReceiver() {
        if (receiver != null) {
            return;
        }

        final IntentFilter filter = new IntentFilter();
        filter.addAction(Proxy.PROXY_CHANGE_ACTION);

        receiver = new ProxyChangeReceiver();
        // Registering on the application context ties the receiver to the process rather than to
        // the Context passed in, which may be an Activity.
        context.getApplicationContext().registerReceiver(receiver, filter);
    }

    private void unregisterReceiver() {
        if (receiver == null) {
            return;
        }

        // Must match the context the receiver was registered on
        context.getApplicationContext().unregisterReceiver(receiver);
        receiver = null;
    }

    public void start() {
        registerReceiver();
    }

    public void stop() {
        unregisterReceiver();
    }

    public interface Delegate {
        void proxySettingsChanged();
    }

    private class ProxyChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // onReceive runs on the main thread, so the delegate is called there.
            if (action.equals(Proxy.PROXY_CHANGE_ACTION)) {
                notifyProxyChanged();
            }
        }
    }
}
