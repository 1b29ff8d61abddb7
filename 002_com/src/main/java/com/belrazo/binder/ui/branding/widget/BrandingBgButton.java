/*
 * Button with branding-colored rounded-rectangle backgrounds. Each getter builds a new
 * GradientDrawable on every call. The normal state uses the OrgBranding color, and the pressed
 * state uses ColorUtils.darker of that color with factor 0.15f. Both use the
 * brandable_button_corner radius. Text uses the branding foreground color in both states, so
 * pressing changes only the background.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.util.ColorUtils;
import com.belrazo.binder.ui.branding.widget.base.BrandableBgButton;
import com.belrazo.common.framework.R;

public class BrandingBgButton extends BrandableBgButton {
    public BrandingBgButton(Context context) {
        super(context);
    }

    public BrandingBgButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingBgButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected Drawable getNormalBgDrawable() {
        // A fresh drawable per call means the normal and pressed backgrounds never share one
        // mutable object and each picks up the branding color current at that call.
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundDrawable.setColor(OrgBranding.getInstance().getBrandingColor());
        backgroundDrawable.setCornerRadius(getResources().getDimension(R.dimen.brandable_button_corner));

        return backgroundDrawable;
    }

    @Override
    protected Drawable getPressedBgDrawalbe() {
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        // Only the fill differs from the normal drawable; shape and radius match, so the outline
        // stays the same when pressed.
        backgroundDrawable.setColor(ColorUtils.darker(OrgBranding.getInstance().getBrandingColor(), 0.15f));
        backgroundDrawable.setCornerRadius(getResources().getDimension(R.dimen.brandable_button_corner));

        return backgroundDrawable;
    }

    @Override
    protected int getNormalFgColor() {
        return OrgBranding.getInstance().getBrandingForegroundColor();
    }

    @Override
    protected int getPressedFgColor() {
        return OrgBranding.getInstance().getBrandingForegroundColor();
    }
}
