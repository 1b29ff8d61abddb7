/*
 * Handles the back key over a fragment stack: with two or more entries, a BackPressListener top
 * fragment may consume it, else the stack pops; otherwise the activity finishes, with no exit
 * animation on tablets.
 */
package com.belrazo.binder.activity;

import android.support.v4.app.Fragment;

import com.belrazo.binder.util.AndroidUtils;

public class BackStackActivity extends MXStackActivity {

	@Override
	public void onBackPressed() {
	    if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
	        Fragment fragment = getPrimaryFragment();
	        if (fragment instanceof BackPressListener) {
	            if (((BackPressListener)fragment).handleBack()) {
	                return;
	            }
	        }

	        pop();
		} else {
			finish();
			if (AndroidUtils.isTablet(this)) {
				super.overridePendingTransition(0, 0);
			}
		}
	}
}
