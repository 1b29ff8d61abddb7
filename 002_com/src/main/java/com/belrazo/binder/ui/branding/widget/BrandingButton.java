/*
 * Button whose text color and color filter both come from the main OrgBranding color, unlike the
 * Fg variants, which use the branding foreground color.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.base.BrandableButton;

public class BrandingButton extends BrandableButton {

    public BrandingButton(Context context) {
        super(context);
    }

    public BrandingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getNormalTextColor() {
        return OrgBranding.getInstance().getBrandingColor();
    }

    /**
     * Same branding color as the text, expressed as a filter for drawables.
     */
    @Override
    protected ColorFilter getNormalColorFilter() {
        return OrgBranding.getInstance().getBrandingColorFilter();
    }
}
