/*
 * Draws a rounded rectangle in the organization's branding color as the button background, inset
 * by 3 dp on every side. The pressed state uses the same shape 15% darker, and text in both states
 * uses the branding foreground color. Each drawable is built fresh from the OrgBranding singleton
 * when requested, so it reflects the current color at that moment.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.util.ColorUtils;
import com.belrazo.binder.ui.branding.widget.base.BrandableBgButton;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.sdk.R;

public class BrandingBgButtonWithInset extends BrandableBgButton {
    public BrandingBgButtonWithInset(Context context) {
        super(context);
    }

    public BrandingBgButtonWithInset(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingBgButtonWithInset(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected Drawable getNormalBgDrawable() {
        GradientDrawable shapeDrawable = new GradientDrawable();
        shapeDrawable.setShape(GradientDrawable.RECTANGLE);
        shapeDrawable.setColor(OrgBranding.getInstance().getBrandingColor());
        shapeDrawable.setCornerRadius(getResources().getDimension(R.dimen.brandable_button_corner));
        // The inset shrinks the visible shape by 3 dp inside the view's bounds on each side, so
        // the touch area is larger than the drawn background.
        return new InsetDrawable(shapeDrawable, UIDevice.dip2px(getContext(), 3));
    }

    @Override
    protected Drawable getPressedBgDrawalbe() {
        GradientDrawable shapeDrawable = new GradientDrawable();
        shapeDrawable.setShape(GradientDrawable.RECTANGLE);
        // Only the fill differs from the normal drawable. The corner radius and inset are kept the
        // same so the shape does not shift when pressed.
        shapeDrawable.setColor(ColorUtils.darker(OrgBranding.getInstance().getBrandingColor(), 0.15f));
        shapeDrawable.setCornerRadius(getResources().getDimension(R.dimen.brandable_button_corner));
        return new InsetDrawable(shapeDrawable, UIDevice.dip2px(getContext(), 3));
    }

    @Override
    protected int getNormalFgColor() {
        return OrgBranding.getInstance().getBrandingForegroundColor();
    }

    @Override
    protected int getPressedFgColor() {
        // Pressed text color is deliberately the same as the normal one; only the background
        // changes on press.
        return OrgBranding.getInstance().getBrandingForegroundColor();
    }
}
