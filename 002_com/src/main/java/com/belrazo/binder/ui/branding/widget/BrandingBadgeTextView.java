/*
 * Text view drawn as a badge: its fill color is read from OrgBranding when the view is built and
 * can be replaced through the setter. Each time the view attaches to a window, that color is
 * painted into the background GradientDrawable and the text is set to white.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ColorInt;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;

public class BrandingBadgeTextView extends AppCompatTextView {

    /**
     * Fill color written into the background on attach; it is set by every constructor and by the
     * setter.
     */
    private int badgeColor;

    public BrandingBadgeTextView(Context context) {
        super(context);
        applyBrandingColor();
    }

    public BrandingBadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBrandingColor();
    }

    public BrandingBadgeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBrandingColor();
    }

    private void applyBrandingColor() {
        OrgBranding branding = OrgBranding.getInstance();
        badgeColor = branding.getBrandingColor();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setTextColor(Color.WHITE);
        // The cast expects the background from layout or style to be a GradientDrawable; a color
        // passed to the setter shows only on the next attach.
        GradientDrawable drawable = (GradientDrawable) getBackground();
        drawable.setColor(badgeColor);
    }

    public void setGradientDrawableBackgroundColor(@ColorInt int color) {
        badgeColor = color;
    }
}
