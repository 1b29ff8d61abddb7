package com.belrazo.binder.ui.app;

/**
 * The version name and version code.
 */
public interface VersionProvider {
    String getVersionName();

    int getVersionCode();
}
