package com.belrazo.binder.ui.app;

/**
 * The server settings: the domain URL for web requests, the web socket URL, the user agent, the
 * version code, cross data center support, the resource servers and the email domain.
 */
public interface BizServerProvider {
    String getDomainUrl();

    String getWssUrl();

    String getUserAgent();

    int getVersionCode();

    boolean isCrossDCEnabled();

    String getResourceServerCN();

    String getResourceServerUS();

    String getDomainEmail();
}
