package com.belrazo.binder.websocket;

/**
 * The system's HTTP proxy, as the session last found it, through which websockets connect.
 */
public class ProxyConfig {
    public static boolean enabled = false;
    public static String host = null;
    public static int port = 0;
    public static String username = null;
    public static String password = null;

    public static synchronized void setProxy(String proxyHost, int proxyPort) {
        host = proxyHost;
        port = proxyPort;
    }

    public static synchronized void setEnabled(boolean proxyEnabled) {
        enabled = proxyEnabled;
    }

    public static synchronized void saveCredentials(String userName, String userPassword) {
        username = userName;
        password = userPassword;
    }
}
