/*
 * Supplies fixed server endpoints, a user agent, a version code, a cross-data-centre flag and an
 * email domain through one lazily created provider instance.
 */
package com.belrazo.binder.ui.app;

public class DefaultBizServerFactory implements BizServerFactory {

    private class BizServerProviderImpl implements BizServerProvider {
        @Override
        public String getDomainUrl() {
            return "https://www.sampleco.example";
        }

        @Override
        public String getWssUrl() {
            return "wss://wss.sampleco.example:443";
        }

        @Override
        public String getUserAgent() {
            return "SampleCo Android";
        }

        @Override
        public int getVersionCode() {
            return 180929;
        }

        @Override
        public boolean isCrossDCEnabled() {
            return true;
        }

        @Override
        public String getResourceServerCN() {
            return "https://rscn.sampleco.example";
        }

        @Override
        public String getResourceServerUS() {
            return "https://rsc.sampleco.example";
        }

        @Override
        public String getDomainEmail() {
            return "sampleco.example";
        }
    }

    /**
     * Created on the first getProvider call and reused afterwards.
     */
    private BizServerProviderImpl provider;

    @Override
    public BizServerProvider getProvider() {
        // The null test runs twice. The outer test skips the lock once the provider exists, and
        // the inner test inside the lock stops two threads that both saw null from each creating
        // an instance. The lock is the nested class object, so every factory shares it.
        if (provider == null) {
            synchronized (BizServerProviderImpl.class) {
                if (provider == null) {
                    provider = new BizServerProviderImpl();
                }
            }
        }
        return provider;
    }
}
