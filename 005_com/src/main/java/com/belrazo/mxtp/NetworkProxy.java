package com.belrazo.mxtp;

/**
 * The device's network proxy as the transport library connects through it: host, port, which
 * protocols it serves, and the credentials when it asks for them.
 */
public class NetworkProxy {
    public String proxy;
    public int port;
    public boolean authorization;
    public String name;
    public String pass;
    public boolean socket5Enabled;
    public boolean httpsEnabled;
    public boolean httpEnabled;
}
