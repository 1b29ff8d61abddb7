package com.belrazo.isdk;

/**
 * This is the configuration object of the network proxy.
 */
public class BinderSdkProxyConfig {
    /**
     * whether support http or not, alongside httpsEnabled and socket5Enabled
     */
    public boolean httpEnabled;
    /** whether support https or not */
    public boolean httpsEnabled;

    /** whether support socket5 proxy or not */
    public boolean socket5Enabled;

    /** proxy ip address or domain address */
    public String proxy;

    /** proxy port */
    public int port;
    /** proxy use account and passwd or not */
    public boolean authentication;

    /** proxy account */
    public String name;
    /** proxy password */
    public String pass;

    /** indicate whether proxy auto config successed or not  */
    public boolean isSuccessed;

    /** the proxy try counts for startup network */
    public int tryCounts;

    @Override
    public String toString() {
        return "httpEnabled=[" + httpEnabled + "], socket5Enabled=[" + socket5Enabled +
                "], httpsEnabled=[" + httpsEnabled + "], isSuccessed=[" + isSuccessed +
                "], tryCounts=[" + tryCounts + "], proxy=[" + proxy +
                "], port=[" + port + "], authentication=[" + authentication +
                "], name=[" + (name == null ? null : "******") +  "], pass=[" + (pass == null ? null : "******") + "]";
    }
}
