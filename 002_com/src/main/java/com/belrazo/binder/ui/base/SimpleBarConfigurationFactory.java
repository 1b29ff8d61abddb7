package com.belrazo.binder.ui.base;

/**
 * A fragment that gives its host the configuration of the action bar above it.
 */
public interface SimpleBarConfigurationFactory {

    /**
     * @param isRootView whether the fragment is the first one of its host
     */
    SimpleBarConfiguration getBarConfiguration(boolean isRootView);
}
