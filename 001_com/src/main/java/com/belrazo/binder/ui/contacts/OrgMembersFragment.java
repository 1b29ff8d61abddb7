/*
 * Shows an organization member directory built on BizDirectoryFragment with pending members
 * excluded. Closing tears down the adaptive UI instead of popping the fragment, and an action bar
 * supplied from outside gets its left button relabeled as the user moves between directory levels.
 */
package com.belrazo.binder.ui.contacts;

import android.os.Bundle;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;

public class OrgMembersFragment extends BizDirectoryFragment {
    private static final String logTag = OrgMembersFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter.setExcludePendingMember(true);
    }

    public void setActionBar(ActionBarView actionbar) {
        mActionbar = actionbar;
    }

    @Override
    public void popFragment() {
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    @Override
    protected void updateTitle(String title, boolean isRoot) {
        super.updateTitle(title, isRoot);
        // mActionbar stays null until setActionBar is called, and until then only the base title
        // update runs.
        if (mActionbar != null) {
            // At the root level the left button offers Cancel, while deeper levels show a Back
            // button.
            if (isRoot) {
                mActionbar.showLeftButtonAsNormal(R.string.Cancel);
            } else {
                mActionbar.showDefaultBackButton(R.string.Back);
            }
        }
    }

}
