/*
 * Supplies a version provider with a fixed version name and code, building a new anonymous
 * provider on every call; the code equals the one SDKBizServerFactory's provider reports.
 */
package com.belrazo.sdk.common;

import com.belrazo.binder.ui.app.AppVersionFactory;
import com.belrazo.binder.ui.app.VersionProvider;

public class SDKVersionFactoryImpl implements AppVersionFactory {
    @Override
    public VersionProvider getVersionProvider() {
        return new VersionProvider() {
            @Override
            public String getVersionName() {
                return "6.5.4";
            }

            @Override
            public int getVersionCode() {
                return 191023;
            }
        };
    }
}
