/*
 * Platform progress bar that tints its indeterminate drawable with the organisation branding color
 * filter when it is constructed.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;

public class ProgressBar extends android.widget.ProgressBar {
    public ProgressBar(Context context) {
        super(context);
        applyBrandingColor();
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBrandingColor();
    }

    public ProgressBar(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        applyBrandingColor();
    }

    private void applyBrandingColor() {
        // The check runs once per constructor, so a bar that is determinate when built is never
        // tinted, even if made indeterminate later.
        if(super.isIndeterminate()) {
            super.getIndeterminateDrawable().setColorFilter(
                    OrgBranding.getInstance().getBrandingColorFilter());
        }
    }
}
