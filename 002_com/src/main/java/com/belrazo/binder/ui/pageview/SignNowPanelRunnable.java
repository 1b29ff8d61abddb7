/*
 * Shows the sign-now interface on the fragment's handler after SignNowCallback has loaded the sign
 * file. It starts signing on the primary page fragment with true, where ShowSignRunnable passes
 * false. It shows the sign panel and title, updates pagination, hides the action panel and shows
 * the right action-bar button.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.common.framework.R;

class SignNowPanelRunnable implements Runnable {

    final SignNowCallback callback;

    SignNowPanelRunnable(SignNowCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Display sign panel
        PagerFragmentImpl fragment = callback.fragment;

        // A detached fragment has no activity, so the panel is not touched then.
        if (fragment.getActivity() != null) {
            fragment.getPrimaryFragment().startSign(true);
            fragment.actionPanel
                    .showSignPanel(true);
            fragment.actionPanel.setTitle(ApplicationDelegate.getString(R.string.Sign_Document));

            fragment.updatePagination();

            fragment.actionPanel.hideActionPanel();
            fragment.actionPanel.showActionBarRightButton(true, false);

        }
    }
}
