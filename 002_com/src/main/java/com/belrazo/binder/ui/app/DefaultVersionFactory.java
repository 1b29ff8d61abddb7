/*
 * Returns fixed version details, and each call builds a new provider whose version code matches
 * the server provider's.
 */
package com.belrazo.binder.ui.app;

public class DefaultVersionFactory implements AppVersionFactory {
    @Override
    public VersionProvider getVersionProvider() {
        return new VersionProvider() {
            @Override
            public String getVersionName() {
                return "5.0.1";
            }

            @Override
            public int getVersionCode() {
                return 180201;
            }
        };
    }
}
