package com.belrazo.binder.ui.base;

/**
 * A fragment that gives its host the configuration of the bottom bar below it.
 */
public interface SimpleBottomBarConfigurationFactory {

    /**
     * @param isRootView whether the fragment is the first one of its host
     */
    SimpleBottomBarConfiguration getBottomBarConfiguration(boolean isRootView);
}
