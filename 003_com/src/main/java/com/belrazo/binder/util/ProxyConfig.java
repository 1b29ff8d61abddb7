/*
 * Plain holder for the proxy host, port, login and enabled flag, filled in by ProxyManager.
 */
package com.belrazo.binder.util;

public class ProxyConfig {

    public String host;
    public String userName;
    public int port;
    public String password;
    public boolean enabled;
}
