/*
 * Returns a new provider on each call with a fixed version name and code; the code equals the one
 * the server provider reports.
 */
package com.belrazo.binder.ui.app;

public class DefaultVersionFactory implements AppVersionFactory {


    @Override
    public VersionProvider getVersionProvider() {
        return new VersionProvider() {

            @Override
            public String getVersionName() {
                return "4.4.4";
            }

            @Override
            public int getVersionCode() {
                return 180929;
            }
        };
    }
}
