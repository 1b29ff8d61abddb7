/*
 * Supplies one lazily created provider of fixed server settings: domain, WebSocket and resource
 * URLs, user agent, version code, email domain and a cross-DC flag.
 */
package com.belrazo.binder.ui.app;

/**
 * @see BizServerProvider
 */
public class DefaultBizServerFactory implements BizServerFactory {

    private DefaultBizServerProvider bizServerProvider;

    @Override
    public BizServerProvider getProvider() {
        // The first check skips locking once the provider exists, and the second check, inside the
        // lock, stops two threads that both saw null from each creating one.
        if (bizServerProvider == null) {
            // The lock is the class object, so every factory instance shares it even though each
            // instance keeps its own field.
            synchronized (DefaultBizServerProvider.class) {
                if (bizServerProvider == null) {
                    bizServerProvider = new DefaultBizServerProvider();
                }
            }
        }

        return bizServerProvider;
    }

    private class DefaultBizServerProvider implements BizServerProvider {

        @Override
        public String getDomainUrl() {
            return "https://www.appvendor.example";
        }

        @Override
        public String getWssUrl() {
            return "wss://wss.appvendor.example:443";
        }

        @Override
        public String getUserAgent() {
            return "AppVendor Android";
        }

        @Override
        public int getVersionCode() {
            return 180201;
        }

        @Override
        public boolean isCrossDCEnabled() {
            return true;
        }

        @Override
        public String getResourceServerCN() {
            return "https://rscn.appvendor.example";
        }

        @Override
        public String getResourceServerUS() {
            return "https://rsc.appvendor.example";
        }

        @Override
        public String getDomainEmail() {
            return "appvendor.example";
        }
    }
}
