/*
 * Connects proxy broadcasts to the UI and to credential storage. An error broadcast opens a login
 * dialog that names the proxy host. A credentials-done broadcast saves the given user name and
 * password to the client and to ProxyManager. The ProxyManager instance may not exist yet, and
 * each step checks for that.
 */
package com.belrazo.binder.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.widget.LoginDialog;

import java.net.InetSocketAddress;

public  class HttpProxyReceiver extends BroadcastReceiver {

    /**
     * Created on the first error and then reused, so repeated errors show the same dialog again.
     */
    private LoginDialog dialog;
    private static final String TAG = HttpProxyReceiver.class.getSimpleName();

    private Context context;

    /**
     * This context, not the one passed to onReceive, is the one used to build the dialog.
     */
    public HttpProxyReceiver(Context c) {
        context = c;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.belrazo.binder.service.http_proxy_error".equals(action)) {
            showProxyError();
        } else if ("com.belrazo.binder.service.http_proxy_userpass_done".equals(action)) {
            String userName = intent.getStringExtra("http_proxy_user_name");
            String password = intent.getStringExtra("http_proxy_password");
            String srcClassName = intent.getStringExtra("http_proxy_cls_name");
            setProxyCredentials(srcClassName, userName, password);
        }
    }

    public void showProxyError() {
        Log.d(TAG, "onHttpProxyError");
        String userName = "";
        if (ProxyManager.getInstance()!=null) {
            userName = ProxyManager.getInstance().getUserName();
        }
        // Without a ProxyManager instance or a detected address, the comment carries no host name.
        InetSocketAddress proxyAddress = ProxyManager.getInstance() != null
                ? ProxyManager.getInstance().getProxyAddress() : null;
        String comment = "Provider UserName/Password for proxy:";
        if (proxyAddress != null) {
            comment += proxyAddress.getHostName();
        }
        if (dialog == null) {
            dialog = new LoginDialog(context);
        }
        dialog.setTitleAndComment("HTTP Proxy Setting", comment);
        dialog.show();
    }

    public void setProxyCredentials(String srcClassName, String userName, String password) {
        Log.w(TAG, "onHttpProxyUserPassDone set proxy userName/Password srcClassName="+srcClassName);

        // The client store is always updated, but ProxyManager only when an instance exists.
        ApplicationDelegate.getClient().saveProxyCredential(userName, password);
        if (ProxyManager.getInstance()!=null) {
            ProxyManager.getInstance().setCredentials(userName, password);
        }
    }
}
