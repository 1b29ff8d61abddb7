package com.belrazo.binder.ui.home;

import com.belrazo.binder.ui.app.MainTabsFactory;
import com.belrazo.binder.ui.provider.MainTabsProvider;

/**
 * The default home tabs: one DefaultMainTabsProvider, made on first use and kept, so that the
 * tabs it has set up stay the same for every caller.
 */
public class DefaultMainTabsFactory implements MainTabsFactory {

    private MainTabsProvider mainTabs;

    @Override
    public MainTabsProvider getMainTabs() {
        if (mainTabs == null) {
            mainTabs = new DefaultMainTabsProvider();
        }
        return mainTabs;
    }
}
