/*
 * Shows PDF pages with ImagePageView's behaviour, adding nothing.
 */
package com.belrazo.binder.page;

import android.content.Context;

public class PdfPageView extends ImagePageView {

    public PdfPageView(Context context) {
        super(context);
    }
}
