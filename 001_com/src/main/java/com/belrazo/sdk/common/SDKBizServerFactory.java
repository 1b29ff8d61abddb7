/*
 * Supplies server endpoints to the binder layer from either a single base domain or an explicit
 * HTTPS and WSS URL pair. The two constructors are exclusive, because each nulls the fields the
 * other sets. A lazily created inner provider reads the factory's final fields, so its answers
 * follow whichever constructor was used. A non-empty base domain wins and gets a scheme prefix;
 * otherwise the explicit URLs are returned exactly as given.
 */
package com.belrazo.sdk.common;

import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.ui.app.BizServerFactory;
import com.belrazo.binder.ui.app.BizServerProvider;

import org.apache.commons.lang3.StringUtils;

public class SDKBizServerFactory implements BizServerFactory {
    private final String httpsDomain;
    private final String wssDomain;
    private final String baseDomain;
    private DomainProvider provider;

    public SDKBizServerFactory(String baseDomain){
        this.baseDomain = baseDomain;
        this.httpsDomain = null;
        this.wssDomain = null;
    }

    public SDKBizServerFactory(String httpsDomain, String wssDomain){
        this.baseDomain = null;
        this.httpsDomain = httpsDomain;
        this.wssDomain = wssDomain;
    }

    private class DomainProvider implements BizServerProvider {

        @Override
        public String getDomainUrl() {
            if (!StringUtils.isEmpty(baseDomain)) {
                return "https://" + baseDomain;
            } else {
                return httpsDomain;
            }
        }

        @Override
        public String getWssUrl() {
            if (!StringUtils.isEmpty(baseDomain)) {
                return "wss://" + baseDomain;
            } else {
                return wssDomain;
            }
        }

        @Override
        public String getUserAgent() {
            return "Chat SDK";
        }

        @Override
        public int getVersionCode() {
            return 180929;
        }


        @Override
        public boolean isCrossDCEnabled() {
            return false;
        }

        @Override
        public String getResourceServerCN() {
            // The first server is chosen when either the base domain or the HTTPS URL ends with
            // the fixed suffix tested here. A null or empty value skips its own test, and the
            // default server is returned otherwise.
            if ((!StringUtils.isEmpty(baseDomain) && baseDomain.endsWith("teamhub.example"))
                    || (!StringUtils.isEmpty(httpsDomain) && httpsDomain.endsWith("teamhub.example"))) {
                return "https://rscn.teamhub.example";
            }
            return "https://rscn.chatsdk.example";
        }

        @Override
        public String getResourceServerUS() {
            // Same suffix test as getResourceServerCN, choosing between the other pair of servers.
            if ((!StringUtils.isEmpty(baseDomain) && baseDomain.endsWith("teamhub.example"))
                    || (!StringUtils.isEmpty(httpsDomain) && httpsDomain.endsWith("teamhub.example"))) {
                return "https://rsc.teamhub.example";
            }
            return "https://rsc.chatsdk.example";
        }

        @Override
        public String getDomainEmail() {
            return SDKConstant.BINDER_EMAIL_DOMAIN;
        }
    }

    @Override
    public BizServerProvider getProvider() {
        // Built once on first use. The second null check inside the lock stops two racing callers
        // from each creating a provider.
        if (provider == null) {
            synchronized (DomainProvider.class) {
                if (provider == null) {
                    provider = new DomainProvider();
                }
            }
        }
        return provider;
    }
}
