/*
 * Back first unwinds folders inside a top FileBrowserFragment that is at least two levels deep.
 * Otherwise it pops the top fragment while more than one remains. At the last entry the activity
 * finishes, and tablets skip the exit transition.
 */
package com.belrazo.binder.ui.common;

import android.support.v4.app.Fragment;

import com.belrazo.binder.ui.util.AndroidUtils;

public class MXFileBrowserActivity extends MXStackActivity {

    @Override
    public void onBackPressed() {

        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            Fragment fg = getTopFragment();
            if (fg instanceof FileBrowserFragment) {
                FileBrowserFragment fileBrowserFragment = (FileBrowserFragment) fg;
                if (fileBrowserFragment.isOnTop()) {
                    ((FileBrowserFragment) fg).onBack();
                } else {
                    pop();
                }
            } else {
                pop();
            }
        } else {
            finish();
            if (AndroidUtils.isTablet(this)) {
                overridePendingTransition(0,0);
            }
        }
    }

}
