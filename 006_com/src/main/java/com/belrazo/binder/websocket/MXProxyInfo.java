/*
 * Plain holder for proxy type flags, host, port and login credentials.
 */
package com.belrazo.binder.websocket;

public class MXProxyInfo {
    public boolean httpEnabled;
    public boolean socksEnabled;
    public String proxyHost;
    public int proxyPort;
    public String proxyUserName;
    public String proxyPassword;
}
