/*
 * Adds a background call taking a path and rotation to PageView.
 */
package com.belrazo.binder.ui.page.pdf;

import com.belrazo.binder.ui.page.PageView;

public interface PdfPageView extends PageView {
    void showBackground(String path, int rotation);
}
