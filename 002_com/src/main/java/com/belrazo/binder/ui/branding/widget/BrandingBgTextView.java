/*
 * Text view painted on a branding-colored rounded rectangle. Each attach to a window replaces the
 * background with a new GradientDrawable in the current OrgBranding color, using the
 * brandable_button_corner radius. Text color and color filter come from the branding foreground
 * values.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.base.BrandableTextView;
import com.belrazo.common.framework.R;

public class BrandingBgTextView extends BrandableTextView {

    public BrandingBgTextView(Context context) {
        super(context);
    }

    public BrandingBgTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingBgTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Runs after super, so the branded drawable replaces any background from layout, style or
        // code set before attach.
        setBackgroundDrawable(getNormalBgDrawable());
    }

    /**
     * Rebuilt on every call, so a branding color change shows on the next attach.
     */
    protected Drawable getNormalBgDrawable() {
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundDrawable.setColor(OrgBranding.getInstance().getBrandingColor());
        backgroundDrawable.setCornerRadius(getResources().getDimension(R.dimen.brandable_button_corner));

        return backgroundDrawable;
    }

    @Override
    protected int getNormalTextColor() {
        return OrgBranding.getInstance().getBrandingForegroundColor();
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return OrgBranding.getInstance().getBrandingForegroundColorFilter();
    }
}
