/*
 * Describes the tabs of a main screen by index: their fragments, tags, layouts, icons, titles and
 * count, with a hook called once a tab fragment exists.
 */
package com.belrazo.binder.ui.provider;

import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.v4.app.Fragment;

public interface MainTabsProvider {

    void initialize();

    /**
     * Indexes are expected to run from zero up to getTabCount minus one.
     */
    Fragment getTabFragment(int tabIndex);

    String getFragmentTag(Class<? extends Fragment> tab);

    //获取Tab的布局
    @LayoutRes
    int getTabView(int index);

    //获取Tab上图标的R.drawable.xx
    @DrawableRes
    int getTabIcon(int index);

    Class<? extends Fragment> getTabClass(int tabIndex);

    CharSequence getTabTitle(int index);

    int getTabCount();

    /**
     * Lets the implementation react after the fragment for a given index has been created.
     */
    void onTabCreated(int tabIndex, Fragment fragment);
}
