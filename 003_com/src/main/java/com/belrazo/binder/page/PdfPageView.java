/*
 * A PDF page view that takes all its behaviour from ImageBackgroundView unchanged.
 */
package com.belrazo.binder.page;

import android.content.Context;

public class PdfPageView extends ImageBackgroundView {

	public PdfPageView(Context context) {
		super(context);
	}

}
