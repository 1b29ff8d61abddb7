/*
 * Derives server, websocket, resource and email addresses for the binder UI from either a bare
 * domain or explicit https and wss URLs given at construction. The factory lazily builds one
 * provider, which reads the factory's fields on each call. A non-empty domain always takes
 * precedence over the URLs.
 */
package com.belrazo.sdk.common;

import android.net.Uri;

import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.ui.app.BizServerFactory;
import com.belrazo.binder.ui.app.BizServerProvider;

import org.apache.commons.lang3.StringUtils;

public class SDKBizServerFactory implements BizServerFactory {

    /**
     * Each constructor sets either domain alone or url with wssUrl, leaving the other fields null.
     */
    private final String domain;
    private final String url;
    private final String wssUrl;
    private BizServerProviderImpl provider;

    public SDKBizServerFactory(String domain) {
        this.domain = domain;
        this.url = null;
        this.wssUrl = null;
    }

    public SDKBizServerFactory(String url, String wssUrl) {
        this.domain = null;
        this.url = url;
        this.wssUrl = wssUrl;
    }

    @Override
    public BizServerProvider getProvider() {
        // Double-checked creation, so a factory builds its provider once; the lock is the inner
        // class object, shared by all factories.
        if (provider == null) {
            synchronized (BizServerProviderImpl.class) {
                if (provider == null) {
                    provider = new BizServerProviderImpl();
                }
            }
        }

        return provider;
    }

    private class BizServerProviderImpl implements BizServerProvider {
        final SDKBizServerFactory factory = SDKBizServerFactory.this;

        @Override
        public String getDomainUrl() {
            if (!StringUtils.isEmpty(factory.domain)) {
                return factory.domain.startsWith("https://") ? factory.domain : "https://" + factory.domain;
            } else {
                return factory.url;
            }
        }

        @Override
        public String getWssUrl() {
            if (!StringUtils.isEmpty(factory.domain)) {
                return factory.domain.startsWith("https://") ? factory.domain.replaceFirst("https://", "wss://") : "wss://" + factory.domain;
            } else {
                return factory.wssUrl;
            }
        }

        @Override
        public String getUserAgent() {
            return "Sample SDK";
        }

        @Override
        public int getVersionCode() {
            return 191023;
        }

        @Override
        public boolean isCrossDCEnabled() {
            return false;
        }

        @Override
        public String getResourceServerCN() {
            // The host is chosen by whether the domain or the url ends with the checked suffix. A
            // match on either selects the first address, and an empty or absent value counts as no
            // match.
            if ((!StringUtils.isEmpty(factory.domain) && factory.domain.endsWith("partner.example")) ||
                    (!StringUtils.isEmpty(factory.url) && factory.url.endsWith("partner.example"))) {
                return "https://rscn.partner.example";
            } else {
                return "https://rscn.vendor.example";
            }
        }

        @Override
        public String getResourceServerUS() {
            if ((!StringUtils.isEmpty(factory.domain) && factory.domain.endsWith("partner.example")) ||
                    (!StringUtils.isEmpty(factory.url) && factory.url.endsWith("partner.example"))) {
                return "https://rsc.partner.example";
            } else {
                return "https://rsc.vendor.example";
            }
        }

        /**
         * The email domain for binder user
         */
        @Override
        public String getDomainEmail() {
            if (!StringUtils.isEmpty(factory.domain)) {
                return StringUtils.removeStart(factory.domain, "https://");
            } else if (!StringUtils.isEmpty(factory.url)) {
                Uri uri = Uri.parse(factory.url);
                if (!StringUtils.isEmpty(uri.getHost())) {
                    return uri.getHost();
                }
            }
            return SDKConstant.BINDER_EMAIL_DOMAIN;
        }
    }

}
