/*
 * Restores the page controls once the stroke-size popup closes: it posts to the view's handler,
 * shows the selected-colour swatch again, closes the palette through setAnnotationMode(false) and
 * asks the listener to clear its selection, reading the view's package-private fields directly.
 */
package com.belrazo.binder.widget;

import android.view.View;
import android.widget.PopupWindow;

class PageDetailViewDismissListener implements PopupWindow.OnDismissListener {
    final PageDetailView pageDetailView;

    PageDetailViewDismissListener(PageDetailView pageDetailView) {
        this.pageDetailView = pageDetailView;
    }

    @Override
    public void onDismiss() {
        this.pageDetailView.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pageDetailView.selectedColorButton != null) {
                            pageDetailView.selectedColorButton.setVisibility(View.VISIBLE);
                        }
                        pageDetailView.setAnnotationMode(false);
                        if (pageDetailView.listener != null) {
                            pageDetailView.listener.clearSelection();
                        }
                    }
                });
    }
}
