/*
 * Builds the home pager's tab fragments once, at construction, choosing which tabs exist from
 * device type and feature flags and giving each created tab the next index. Those indices go into
 * static fields so other code can find a tab by name, and one sparse array backs getItem,
 * getFragment and getCount. instantiateItem and destroyItem keep that array in step with the
 * fragments the pager actually holds.
 */
package com.belrazo.binder.ui.home;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.calendar.CalendarFragment;
import com.belrazo.binder.ui.call.uc.logs.TabCallLogsFragment;
import com.belrazo.binder.ui.contacts.TabContactsFragment;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.portal.PortalFragment;
import com.belrazo.binder.ui.settings.TabSettingsFragment;
import com.belrazo.binder.ui.shelf.ShelfFragment;
import com.belrazo.binder.ui.util.AndroidUtils;

public class TabContentAdapter extends FragmentPagerAdapter {
    /**
     * Tab indices set by initTabs; being static, every adapter shares them, and a tab the latest
     * instance did not build keeps its earlier value, 0 until first set.
     */
    public static int TAB_TIMELINE;
    public static int TAB_CALL;
    public static int TAB_MEET;
    public static int TAB_CONTACTS;
    public static int TAB_CATEGORIES;
    public static int TAB_PORTAL;
    public static int TAB_SETTINGS;

    /**
     * Keyed by tab index; indices run from 0 without gaps, which lets getCount use the entry count
     * as the page count.
     */
    private SparseArray<Fragment> fragments = new SparseArray<Fragment>(5);

    public TabContentAdapter(FragmentManager fm) {
        super(fm);
        initTabs();
    }

    /**
     * Phone example with call off, categories on and portal off: Timeline 0, Categories 1,
     * Contacts 2, Meet 3, Settings 4, five tabs. Tablet with every flag on: Timeline 0, Categories
     * 1, Contacts 2, Portal 3, Call 4, Meet 5; tablets get no Settings tab.
     */
    private void initTabs() {
        boolean isTablet = AndroidUtils.isTablet(ApplicationDelegate.getContext());
        boolean enableCall = MyProfileInteractorImpl.getInstance().isSIPConfigured();
        boolean enableCategories = Flaggr.getInstance().isEnabled(R.bool.enable_categories);
        boolean enablePortal = Flaggr.getInstance().isEnabled(R.bool.enable_portal);
        int tabId = 0;
        if (isTablet) {
            // Timeline
            TAB_TIMELINE = tabId++;
            fragments.put(TAB_TIMELINE, BindersFragment.newInstance());
            // Shelf
            if (enableCategories) {
                TAB_CATEGORIES = tabId++;
                fragments.put(TAB_CATEGORIES, ShelfFragment.newInstance(false));
            }
            // Contacts
            TAB_CONTACTS = tabId++;
            fragments.put(TAB_CONTACTS, TabContactsFragment.newInstance());
            // Portal
            if (enablePortal) {
                TAB_PORTAL = tabId++;
                fragments.put(TAB_PORTAL, PortalFragment.newInstance());
            }
            if (enableCall) {
                // Call
                TAB_CALL = tabId++;
                fragments.put(TAB_CALL, TabCallLogsFragment.newInstance());
            }
            // Meet
            TAB_MEET = tabId++;
            fragments.put(TAB_MEET, CalendarFragment.newInstance());

        } else {
            // Timeline
            TAB_TIMELINE = tabId++;
            fragments.put(TAB_TIMELINE, BindersFragment.newInstance());
            // if call is enabled, put call item on the tabbar, otherwise put shelf on the tabbar
            if (enableCall) {
                // Call
                TAB_CALL = tabId++;
                fragments.put(TAB_CALL, TabCallLogsFragment.newInstance());
            } else if (enableCategories) {
                // Shelf
                TAB_CATEGORIES = tabId++;
                fragments.put(TAB_CATEGORIES, ShelfFragment.newInstance(false));
            }
            // Contacts
            TAB_CONTACTS = tabId++;
            fragments.put(TAB_CONTACTS, TabContactsFragment.newInstance());
            // Portal
            if (enablePortal) {
                TAB_PORTAL = tabId++;
                fragments.put(TAB_PORTAL, PortalFragment.newInstance());
            }
            TAB_MEET = tabId++;
            fragments.put(TAB_MEET, CalendarFragment.newInstance());
            TAB_SETTINGS = tabId++;
            fragments.put(TAB_SETTINGS, TabSettingsFragment.newInstance());
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super.instantiateItem can return a fragment the FragmentManager already holds, such as
        // one restored after recreation, instead of the one built in initTabs; storing it keeps
        // getFragment pointing at the live instance.
        Fragment f = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, f);
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is cleared but kept, so fragments.size(), which getCount() returns, stays.
        fragments.put(position, null);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Returns null for a page that has been destroyed and not yet re-instantiated, or for an index
     * with no tab.
     */
    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

}
