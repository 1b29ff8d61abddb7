package com.belrazo.binder.h;

/**
 * The interface Action bar provider.
 */
public interface ActionBarProvider {
    /**
     * Action bar for action bar config.
     *
     * @param isTabFragment the is tab fragment
     * @return the action bar config
     */
    ActionBarConfig actionBarFor(boolean isTabFragment);
}
