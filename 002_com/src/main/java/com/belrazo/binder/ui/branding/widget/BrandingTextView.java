/*
 * Supplies branding defaults to BrandableTextView. Its normal text color is the branding color
 * until setTextColor(int) is called, after which that color is kept. Its normal color filter is
 * always the branding filter.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.base.BrandableTextView;

public class BrandingTextView extends BrandableTextView {
    /**
     * Set once any int color is given and never cleared, so later branding colors no longer
     * replace it.
     */
    private boolean textColorSet;
    private int textColor;

    public BrandingTextView(Context context) {
        super(context);
    }

    public BrandingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getNormalTextColor() {
        return textColorSet ? textColor : OrgBranding.getInstance().getBrandingColor();
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        textColorSet = true;
        textColor = color;
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return OrgBranding.getInstance().getBrandingColorFilter();
    }
}
