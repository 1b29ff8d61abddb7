/*
 * Handles back navigation for a fragment stack: a FileBrowserFragment navigates up first, then
 * pushed fragments are popped, and the activity finishes on the last one.
 */
package com.belrazo.binder.activity;

import android.support.v4.app.Fragment;

import com.belrazo.binder.browser2.FileBrowserFragment;
import com.belrazo.binder.util.AndroidUtils;

public class RootStackActivity extends MXStackActivity {

    // Lets a file browser fragment handle back before the stack is popped.
    @Override
    public void onBackPressed() {
        Fragment fragment = getPrimaryFragment();
        if (fragment instanceof FileBrowserFragment && ((FileBrowserFragment) fragment).canGoBack()) {
            ((FileBrowserFragment) fragment).goBack();
            return;
        }
        // With one entry left only the root remains, so back finishes the activity, skipping the
        // exit animation on tablets.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            pop();
        } else {
            finish();
            if (AndroidUtils.isTablet(this))
                super.overridePendingTransition(0, 0);
        }
    }
}
