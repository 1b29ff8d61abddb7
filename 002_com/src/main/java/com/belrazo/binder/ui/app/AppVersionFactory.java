package com.belrazo.binder.ui.app;

/**
 * Hands out the provider of the version name and code shown to the user.
 *
 * @see VersionProvider
 */
public interface AppVersionFactory {
    VersionProvider getVersionProvider();
}
