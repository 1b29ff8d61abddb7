/*
 * Makes a TextView's text bold while keeping its current font family.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class MXTypefaceUtils {

    public static void applyBoldFont(Context context, TextView textView) {
        textView.setTypeface(null, Typeface.BOLD);
    }
}
