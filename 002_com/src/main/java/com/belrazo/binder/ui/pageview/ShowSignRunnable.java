/*
 * Switches the pager fragment into signing mode. It starts signing on the primary page fragment
 * without the sign-now flag. Then it shows the sign panel, hides the right action-bar button,
 * refreshes pagination, sets the sign title and hides the action panel. Finally it posts
 * NextSignRunnable to move to the first element.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

class ShowSignRunnable implements Runnable {

    final PagerFragmentImpl fragment;

    ShowSignRunnable(PagerFragmentImpl fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // With no activity, the fragment is detached, so the method stops before touching any
        // views.
        if (fragment.getActivity() == null) {
            Log.w("PageView", "showSign: activity destroyed!");
            return;
        }

        PageFragment pf = fragment.getPrimaryFragment();
        // A missing primary fragment is only logged; the panel set-up and next-element step still
        // run.
        if (pf == null) {
            Log.i("PageView", "showSign: cannot get primary fragment!");
        } else {
            pf.startSign(false);
        }
        fragment.actionPanel
                .showSignPanel(true);
        fragment.actionPanel.showActionBarRightButton(false);
        fragment.updatePagination();
        fragment.actionPanel.setTitle(ApplicationDelegate.getString(R.string.Sign_Document));

        fragment.actionPanel.hideActionPanel();
        // Move on to the next sign element after a short delay
        fragment.handler2.postDelayed(new NextSignRunnable(this), 50L);
    }
}
