/*
 * Builds the ordered list of phone home-screen tabs from SIP profile state and feature flags, then
 * splits it into up to five primary tabs and an overflow remainder. One shared instance owns a
 * single mutable list. initTabs must run before the getters return anything, and each run rebuilds
 * the list from scratch. Each entry holds icons, a title, the fragment class to show, an optional
 * Starter that opens the section directly, and an order number used for sorting.
 */
package com.belrazo.binder.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.belrazo.binder.R;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.calendar.CalendarFragment;
import com.belrazo.binder.ui.call.uc.logs.TabCallLogsFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.contacts.TabContactsFragment;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.highlights.HighLightsFragment;
import com.belrazo.binder.ui.portal.PortalFragment;
import com.belrazo.binder.ui.settings.TabSettingsFragment;
import com.belrazo.binder.ui.shelf.ShelfFragment;
import com.belrazo.binder.ui.webapp.EmbeddedAppHomeFragment;
import com.belrazo.core.webapp.WebAppManagerFactory;

import java.util.ArrayList;
import java.util.List;

public class PhoneTabsFactory {
    /**
     * Created eagerly; because tabs is an instance field, every caller of getInstance shares one
     * list.
     */
    private static final PhoneTabsFactory sharedInstance = new PhoneTabsFactory();

    private static final Starter contactsStarter = new Starter() {
        @Override
        public void start(Context context, Bundle args) {
            // Only this starter forwards args; the calendar and categories starters ignore them
            // and pass fixed booleans.
            Navigator.navigateToContacts(context, args);
        }
    };

    private static final Starter calendarStarter = new Starter() {
        @Override
        public void start(Context context, Bundle args) {
            Navigator.navigateToCalendar(context, false);
        }
    };

    private static final Starter categoriesStarter = new Starter() {
        @Override
        public void start(Context context, Bundle args) {
            Navigator.navigateToCategories(context, true);
        }
    };

    private final List<TabInfo> tabs = new ArrayList<TabInfo>();

    private PhoneTabsFactory() {
    };

    public static PhoneTabsFactory getInstance() {
        return sharedInstance;
    }

    void initTabs() {
        // These conditions are read once per call, so later changes show up only after the next
        // initTabs.
        boolean sipConfigured = MyProfileInteractorImpl.getInstance().isSIPConfigured();
        boolean enableCategories = Flaggr.getInstance().isEnabled(R.bool.enable_categories);
        boolean enablePortal = Flaggr.getInstance().isEnabled(R.bool.enable_portal);
        boolean enableEmbeddedApp = WebAppManagerFactory.getInstance().getEmbeddedAppManager().isEnabled();

        // Clearing first keeps repeated calls from duplicating entries.
        tabs.clear();
        tabs.add(new TabInfo(R.drawable.tab_timeline, ApplicationDelegate.getString(R.string.Timeline), BindersFragment.class, null));
        tabs.add(new TabInfo(R.drawable.tab_flow, ApplicationDelegate.getString(R.string.HighLights), HighLightsFragment.class, null));
        if (sipConfigured) {
            tabs.add(new TabInfo(R.drawable.tab_call, ApplicationDelegate.getString(R.string.Call), TabCallLogsFragment.class, null));
        }

        if (enablePortal) {
            tabs.add(new TabInfo(R.drawable.tab_portal, ApplicationDelegate.getString(R.string.Portal), PortalFragment.class, null));
        }
        // The portal and embedded-app checks are independent, so both entries can be added, with
        // the same icon and title.
        if (enableEmbeddedApp) {
            tabs.add(new TabInfo(R.drawable.tab_portal, ApplicationDelegate.getString(R.string.Portal), EmbeddedAppHomeFragment.class, null));
        }
        tabs.add(new TabInfo(R.drawable.tab_contacts, ApplicationDelegate.getString(R.string.Contacts), TabContactsFragment.class, contactsStarter));
        // Only Meet and Categories set a menu icon and order number; every other entry defaults
        // both to 0.
        tabs.add(new TabInfo(R.drawable.tab_calendar, R.drawable.setting_meet,ApplicationDelegate.getString(R.string.Meet), CalendarFragment.class, calendarStarter,100));

        if (enableCategories) {
            tabs.add(new TabInfo(R.drawable.tab_categories, R.drawable.setting_categories, ApplicationDelegate.getString(R.string.Categories), ShelfFragment.class, categoriesStarter,200));
        }
        // Example: with SIP and the portal on and categories off, the list is Timeline,
        // HighLights, Call, Portal, Contacts, Meet (6 entries). More then goes in at index 4,
        // ahead of Contacts, and Contacts and Meet move to the remainder. With only Timeline,
        // HighLights, Contacts and Meet (4), More is appended as the fifth. In both cases More
        // ends up at index 4 or lower, so it is always a primary tab.
        if(tabs.size() >= 5){
            tabs.add(4,new TabInfo(R.drawable.tab_more, ApplicationDelegate.getString(R.string._More), TabSettingsFragment.class, null));
        }else {
            tabs.add(new TabInfo(R.drawable.tab_more, ApplicationDelegate.getString(R.string._More), TabSettingsFragment.class, null));
        }
    }

    /**
     * Returns the live list, not a copy, and initTabs clears and refills this same list.
     */
    public List<TabInfo> getTabs() {
        return tabs;
    }

    /**
     * Returns a copy, so changes by the caller do not touch the shared list.
     */
    List<TabInfo> getPrimaryTabs() {
        if (tabs.size() > 5) {
            return new ArrayList<TabInfo>(tabs.subList(0, 5));
        } else {
            return new ArrayList<TabInfo>(tabs);
        }
    }


    /**
     * Returns the entries from index 5 onward as a copy, or an empty list (never null) when there
     * are five or fewer.
     */
    public List<TabInfo> getRemainTabs() {
        int size = tabs.size();
        List<TabInfo> remainTabs = null;
        if (size > 5) {
            remainTabs = new ArrayList<TabInfo>(tabs.subList(5, size));
        } else {
            remainTabs = new ArrayList<TabInfo>(0);
        }
        return remainTabs;
    }


    public interface Starter {
        void start(Context context, Bundle args);
    }


    /**
     * Non-static inner class, so each instance is bound to the factory instance that created it.
     */
    public class TabInfo implements Comparable<TabInfo> {

        @DrawableRes
        private int icon;

        @DrawableRes
        private int menuIcon;

        private CharSequence title;

        private Class<? extends Fragment> fragmentClass;

        private Starter starter;

        private int orderNum;

        TabInfo(@DrawableRes int icon, @NonNull CharSequence title, Class<? extends Fragment> fragmentClass, Starter starter) {
            // Delegates with menuIcon 0, which then sets orderNum 0 through the next constructor.
            this(icon,0,title,fragmentClass,starter);
        }

         TabInfo(@DrawableRes int icon,@DrawableRes int menuIcon,@NonNull CharSequence title, Class<? extends Fragment> fragmentClass, Starter starter) {
             this(icon,menuIcon,title,fragmentClass,starter,0);
         }

         TabInfo(@DrawableRes int icon,@DrawableRes int menuIcon,@NonNull CharSequence title, Class<? extends Fragment> fragmentClass, Starter starter,int orderNum) {
            this.icon = icon;
            this.menuIcon = menuIcon;
            this.title = title;
            this.fragmentClass = fragmentClass;
            this.starter = starter;
            this.orderNum = orderNum;
        }

        public Class<? extends Fragment> getFragmentClass() {
            return fragmentClass;
        }

        public int getIcon() {
            return icon;
        }

        public int getMenuIcon() {
            return menuIcon;
        }

        public CharSequence getTitle() {
            return title;
        }

        public Starter getStarter() {
            return starter;
        }

        public int getOrderNum() {
            return orderNum;
        }

        @Override
        public int compareTo(@NonNull TabInfo tabInfo) {
            // Sorts in descending orderNum. For example, Categories (200) comes before Meet (100),
            // which comes before the 0-valued tabs. The small values used here cannot overflow the
            // subtraction.
            return tabInfo.orderNum - this.orderNum;
        }
    }
}
