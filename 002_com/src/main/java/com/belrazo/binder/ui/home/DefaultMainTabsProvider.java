/*
 * Decides which fragment classes fill the main tab bar and answers per-position queries for their
 * instances, icons, titles and tags. initialize must run before the other queries. It assigns
 * consecutive positions from 0: on tablets in a fixed order, with the portal, call log, embedded
 * app and categories tabs depending on feature checks, and on other devices from the phone tab
 * factory's primary tabs. Tags are unknown until the host reports each created fragment through
 * onTabCreated, after which getFragmentTag maps a class back to its tag.
 */
package com.belrazo.binder.ui.home;

import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

import com.belrazo.binder.R;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.calendar.CalendarFragment;
import com.belrazo.binder.ui.call.uc.logs.TabCallLogsFragment;
import com.belrazo.binder.ui.contacts.TabContactsFragment;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.highlights.HighLightsFragment;
import com.belrazo.binder.ui.portal.PortalFragment;
import com.belrazo.binder.ui.provider.MainTabsProvider;
import com.belrazo.binder.ui.settings.TabSettingsFragment;
import com.belrazo.binder.ui.shelf.ShelfFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.webapp.EmbeddedAppHomeFragment;
import com.belrazo.core.webapp.WebAppManagerFactory;

import java.util.List;

public class DefaultMainTabsProvider implements MainTabsProvider {

    /**
     * Both arrays are keyed by tab position; 5 is only an initial capacity, and the arrays grow
     * past it.
     */
    protected SparseArray<Class<? extends Fragment>> mFragmentClasses;
    protected SparseArray<String> mFragmentTags;

    public DefaultMainTabsProvider() {

        this.mFragmentClasses = new SparseArray<>(5);
        this.mFragmentTags = new SparseArray<>(5);
    }

    @Override
    public void initialize() {
        boolean isTablet = AndroidUtils.isTablet(ApplicationDelegate.getContext());
        boolean sipConfigured = MyProfileInteractorImpl.getInstance().isSIPConfigured();
        boolean enableCategories = Flaggr.getInstance().isEnabled(R.bool.enable_categories);
        boolean enablePortal = Flaggr.getInstance().isEnabled(R.bool.enable_portal);
        boolean enableEmbeddedApp = WebAppManagerFactory.getInstance().getEmbeddedAppManager().isEnabled();

        // Each included tab takes the next position, so positions stay contiguous; with only SIP
        // enabled a tablet gets binders 0, highlights 1, call logs 2, calendar 3 and contacts 4.
        int pos = 0;

        if (isTablet) {
            mFragmentClasses.put(pos++, BindersFragment.class);
            mFragmentClasses.put(pos++, HighLightsFragment.class);
            if(enablePortal)
                mFragmentClasses.put(pos++, PortalFragment.class);

            if (sipConfigured)
                mFragmentClasses.put(pos++, TabCallLogsFragment.class);
            if (enableEmbeddedApp)
                mFragmentClasses.put(pos++, EmbeddedAppHomeFragment.class);
            mFragmentClasses.put(pos++, CalendarFragment.class);
            if (enableCategories)
                mFragmentClasses.put(pos++, ShelfFragment.class);
            mFragmentClasses.put(pos++, TabContactsFragment.class);
        } else {
            // The phone path keeps the factory's order as it is and checks no feature flags here.
            PhoneTabsFactory.getInstance().initTabs();
            List<PhoneTabsFactory.TabInfo> tabInfos = PhoneTabsFactory.getInstance().getPrimaryTabs();

            for (PhoneTabsFactory.TabInfo ti : tabInfos) {
                mFragmentClasses.put(pos++, ti.getFragmentClass());
            }
        }
    }

    @Override
    public Fragment getTabFragment(int position) {

        Class<? extends Fragment> cls = mFragmentClasses.get(position);
        // The categories tab comes from its factory method with false instead of by reflection.
        // Other classes are instantiated by name, and an unknown position returns null.
        if (ShelfFragment.class == cls) {
            return ShelfFragment.newInstance(false);
        }
        if (cls != null)
            return Fragment.instantiate(ApplicationDelegate.getContext(), cls.getName());

        return null;
    }

    @Override
    public String getFragmentTag(Class<? extends Fragment> cls) {
        // Compares classes by identity and returns the tag at the first matching position. It
        // returns null when the class is absent or its fragment has not been reported yet.
        int c = mFragmentClasses.size();
        for (int i = 0; i < c; i++) {
            int k = mFragmentClasses.keyAt(i);
            if (mFragmentClasses.get(k) == cls)
                return mFragmentTags.get(k);
        }
        return null;
    }

    @Override
    public
    @LayoutRes
    int getTabView(int position) {
        // Every position uses the same custom tab layout.
        return R.layout.tab_custom;
    }

    @Override
    public
    @DrawableRes
    int getTabIcon(int position) {
        // An unmatched class yields 0, meaning no drawable. The portal and embedded app tabs share
        // one icon, and the tablet path never adds the settings class, so that branch can match
        // only phone tabs.
        Class<? extends Fragment> cls = mFragmentClasses.get(position);
        if (cls == BindersFragment.class)
            return R.drawable.tab_timeline;
        else if (cls == HighLightsFragment.class)
            return R.drawable.tab_flow;
        else if (cls == TabCallLogsFragment.class)
            return R.drawable.tab_call;
        else if (cls == EmbeddedAppHomeFragment.class)
            return R.drawable.tab_portal;
        else if (cls == TabContactsFragment.class)
            return R.drawable.tab_contacts;
        else if (cls == ShelfFragment.class)
            return R.drawable.tab_categories;
        else if (cls == PortalFragment.class)
           return R.drawable.tab_portal;
        else if (cls == CalendarFragment.class)
            return R.drawable.tab_calendar;
        else if (cls == TabSettingsFragment.class)
            return R.drawable.tab_more;
        else
            return 0;
    }

    @Override
    public Class<? extends Fragment> getTabClass(int position) {
        return mFragmentClasses.get(position);
    }

    @Override
    public CharSequence getTabTitle(int position) {
        // An unmatched class yields an empty title rather than null.
        Class<? extends Fragment> cls = mFragmentClasses.get(position);
        if (cls == BindersFragment.class)
            return ApplicationDelegate.getString(R.string.Timeline);
        else if (cls == HighLightsFragment.class)
            return ApplicationDelegate.getString(R.string.HighLights);
        else if (cls == TabCallLogsFragment.class)
            return ApplicationDelegate.getString(R.string.Call);
        else if (cls == EmbeddedAppHomeFragment.class)
            return ApplicationDelegate.getString(R.string.Embedded_App);
        else if (cls == TabContactsFragment.class)
            return ApplicationDelegate.getString(R.string.Contacts);
        else if (cls == ShelfFragment.class)
            return ApplicationDelegate.getString(R.string.Categories);
        else if (cls == PortalFragment.class)
            return ApplicationDelegate.getString(R.string.Portal);
        else if (cls == CalendarFragment.class)
            return ApplicationDelegate.getString(R.string.Meet);
        else if (cls == TabSettingsFragment.class)
            return ApplicationDelegate.getString(R.string._More);
        else
            return "";
    }

    @Override
    public int getTabCount() {
        // Positions run from 0 without gaps, so the size is also one past the last position.
        return mFragmentClasses.size();
    }

    @Override
    public void onTabCreated(int index, Fragment fragment) {
        // A null fragment is skipped, leaving no tag at that position.
        if (fragment != null)
            mFragmentTags.put(index, fragment.getTag());
    }
}
