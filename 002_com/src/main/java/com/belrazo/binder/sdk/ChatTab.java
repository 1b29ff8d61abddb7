/*
 * Holds an int title resource ID and the Fragment for one chat tab, with no validation; until set,
 * they are 0 and null.
 */
package com.belrazo.binder.sdk;

import android.support.v4.app.Fragment;

public class ChatTab {
    private int titleResId;
    private Fragment fragment;

    public int getTitleResId() {
        return titleResId;
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }
}
