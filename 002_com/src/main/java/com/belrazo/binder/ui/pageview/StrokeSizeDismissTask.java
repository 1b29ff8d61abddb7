/*
 * Runs on the panel's idle handler after the stroke-size popup closes: it shows the third
 * secondary panel again, leaves palette mode with applyAnnotationMode(false), and then tells the
 * listener the window closed.
 */
package com.belrazo.binder.ui.pageview;

import android.view.View;

class StrokeSizeDismissTask implements Runnable {

    final StrokeSizeDismissListener listener;

    StrokeSizeDismissTask(StrokeSizeDismissListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (null != listener.panel.mSecondaryPanel3) {
            listener.panel.mSecondaryPanel3.setVisibility(View.VISIBLE);
        }
        listener.panel.applyAnnotationMode(false);
        if (null != listener.panel.mOnActionPanelEventListener) {
            listener.panel.mOnActionPanelEventListener.onStrokeSizeWindowClosed();
        }
    }
}
