/*
 * Host set-up (tests only): a Robolectric shadow of the framework's TabHost that leaves the tab
 * host its own code. Robolectric's default TabHost shadow looks the TabWidget up in the activity's
 * window, so a tab host in a fragment's view, not yet attached when the fragment sets it up
 * (FragmentTabHost.setup, then getTabWidget, as the older invite screen does), reads no TabWidget;
 * a device's TabHost gives the one that setup() found among its children. Its tab specs keep their
 * own code too (the default shadow's specs keep no indicator for the real addTab). Set in
 * robolectric.properties.
 */
package com.belrazo.standin.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowOwnTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class ShadowOwnTabSpec {
    }
}
