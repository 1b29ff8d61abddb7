package com.belrazo.binder.ui.app;

import com.belrazo.binder.ui.provider.MainTabsProvider;

/**
 * Hands out the provider of the home screen's tabs.
 *
 * @see MainTabsProvider
 */
public interface MainTabsFactory {
    MainTabsProvider getMainTabs();
}
