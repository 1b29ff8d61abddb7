/*
 * Brandable text view for navigation text. Its color is the navigation foreground color when
 * navigation customizing is enabled, and otherwise the color captured at construction. Every
 * constructor reads that color once, so later branding changes do not alter the fallback.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.base.BrandableTextView;

public class NavFgTextView extends BrandableTextView {

    private int defaultTextColor;

    public NavFgTextView(Context context) {
        super(context);
        readStyledAttributes(context, null);
    }

    public NavFgTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyledAttributes(context, attrs);
    }

    public NavFgTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readStyledAttributes(context, attrs);
    }

    private void readStyledAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.textColor });
        // Uses android:textColor from the XML or theme; if none is set, it falls back to the
        // branding foreground color as it was at construction.
        defaultTextColor = a.getColor(0, OrgBranding.getInstance().getBrandingForegroundColor());
        a.recycle();
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        // Always the navigation filter, without the customizing check that getNormalTextColor
        // applies.
        return OrgBranding.getInstance().getNavFgColorFilter();
    }

    @Override
    protected int getNormalTextColor() {
        if (OrgBranding.getInstance().isNavCustomizeEnabled()) {
            return OrgBranding.getInstance().getNavFgColor();
        }
        return defaultTextColor;
    }

}
