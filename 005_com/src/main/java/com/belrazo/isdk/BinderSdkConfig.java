package com.belrazo.isdk;

import android.content.Context;

/**
* This is the configuration object of connecting to the cloud.
*/
public class BinderSdkConfig {
    /** The application name. */
    public String appName;
    /** The application package name. */
    public String appPackageName;
    /** The application context. */
    public Context appContext;
    /** The cache path. */
    public String cachePath;
    /** The domain address to create web socket connection. */
    public String domainWss;
    /** The domain URL to send web requests. */
    public String domainUrl;
    /** Whether SDK will support multiple accounts.*/
    public boolean enableMultipleAccountSupport;
    /** The domain email. */
    public String domainEmail;
    /** Whether the server spans data centers. */
    public boolean isCrossDCEnable;
    /** The resource server URL in China. */
    public String domainResourceURL_CN;
    /** The resource server URL in the US. */
    public String domainResourceURL_US;
    /** Whether push notifications over the long connection are off. */
    public boolean isLongConnectionPushNotificationOff;
    /** Whether the core skips the subscription data (events) of this connection. */
    public boolean isSubscriptionDataOff;

    /** The language. */
    public String language;
    /** The native library path. */
    public String nativeLibraryDir;

    /** whether current connection has proxy. */
    public boolean hasProxy;
    /** The proxy configurations. */
    public BinderSdkProxyConfig proxyConfig;
    /** The certificate configurations. */
    public BinderSdkCertConfig certConfig;

    /**
     * Null proxy and cert configs print as n/a, and the cert config masks its own values. The
     * language field is not included.
     */
    @Override
    public String toString() {
        return "appName=[" + appName +  "], cachePath=[" + cachePath + "], nativeLibraryDir=[" + nativeLibraryDir +  "], domainWss=[" + domainWss +  "], domainUrl=[" + domainUrl +
                "], enableMultipleAccountSupport=[" + enableMultipleAccountSupport +
                "], domainEmail=[" + domainEmail +  "], hasProxy=[" + hasProxy + "], proxyConfig=[" + ((proxyConfig == null) ? "n/a" : proxyConfig.toString()) +
                "], certConfig=[" + ((certConfig == null) ? "n/a" : certConfig.toString()) + "], ";
    }
}
