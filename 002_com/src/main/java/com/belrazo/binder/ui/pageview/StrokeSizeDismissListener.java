/*
 * Dismiss listener for the stroke-size popup that defers the panel's cleanup by posting a
 * StrokeSizeDismissTask to the panel's idle handler.
 */
package com.belrazo.binder.ui.pageview;

import android.widget.PopupWindow;

class StrokeSizeDismissListener implements PopupWindow.OnDismissListener {

    final AbsActionPanel panel;

    StrokeSizeDismissListener(final AbsActionPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onDismiss() {
        panel.mIdleHandler.post(new StrokeSizeDismissTask(this));
    }
}
