package com.belrazo.binder.ui.home;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.belrazo.binder.ui.app.ApplicationDelegate;

/**
 * Feeds a pager's fragments, page count, titles and tab classes from the main tabs object held by
 * the ApplicationDelegate singleton, so this adapter keeps no tab data of its own. The constructor
 * initializes that object before the pager can ask for any item, and each fragment the pager
 * instantiates is reported back to it.
 */
public class TabContentAdapter extends FragmentPagerAdapter {

    /**
     * Kept so getFragment can look up fragments that the superclass has already added.
     */
    private final FragmentManager fragmentManager;

    public TabContentAdapter(FragmentManager fm) {
        super(fm);
        this.fragmentManager = fm;
        // Runs before any getItem or getCount call, because the pager can only query the adapter
        // once it is constructed.
        ApplicationDelegate.getInstance().getMainTabsFactory().getMainTabs().initialize();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass reuses a fragment already in the manager and calls getItem only when none
        // exists, so onTabCreated below also fires for fragments restored after recreation.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        ApplicationDelegate.getInstance().getMainTabsFactory().getMainTabs().onTabCreated(position, fragment);
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        return ApplicationDelegate.getInstance().getMainTabsFactory().getMainTabs().getTabFragment(position);
    }

    @Override
    public int getCount() {
        return ApplicationDelegate.getInstance().getMainTabsFactory().getMainTabs().getTabCount();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return ApplicationDelegate.getInstance().getMainTabsFactory().getMainTabs().getTabTitle(position);
    }

    public Class<? extends Fragment> getTabClass(int position) {
        return ApplicationDelegate.getInstance().getMainTabsFactory().getMainTabs().getTabClass(position);
    }

    public Fragment getFragment(Class<? extends Fragment> clazz) {
        // Returns null when no fragment has been added under the tag that the tabs object gives
        // for that class.
        return fragmentManager.findFragmentByTag(ApplicationDelegate.getInstance().getMainTabsFactory().getMainTabs().getFragmentTag(clazz));
    }
}
