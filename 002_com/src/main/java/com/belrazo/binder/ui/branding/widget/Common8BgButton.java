/*
 * Fixed, unbranded style for a BrandableBgButton: a white rounded rectangle with black text when
 * normal, and a darkened white rectangle with white text when pressed. Each getter builds a new
 * GradientDrawable per call, so the two states never share one drawable.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.util.ColorUtils;
import com.belrazo.binder.ui.branding.widget.base.BrandableBgButton;
import com.belrazo.common.framework.R;

public class Common8BgButton extends BrandableBgButton {

    public Common8BgButton(Context context) {
        super(context);
    }

    public Common8BgButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Common8BgButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected Drawable getNormalBgDrawable() {
        GradientDrawable dw = new GradientDrawable();
        dw.setShape(GradientDrawable.RECTANGLE);
        dw.setColor(ApplicationDelegate.getColor(R.color.mxWhite));
        // getDimension returns the brandable_button_corner value in pixels, already scaled for
        // screen density; both states use it, so the shape stays the same on press.
        dw.setCornerRadius(getResources().getDimension(R.dimen.brandable_button_corner));
        return dw;
    }

    @Override
    protected Drawable getPressedBgDrawalbe() {
        GradientDrawable dw = new GradientDrawable();
        dw.setShape(GradientDrawable.RECTANGLE);
        // The pressed fill is the same white passed through ColorUtils.darker with a factor of
        // 0.15.
        dw.setColor(ColorUtils.darker(ApplicationDelegate.getColor(R.color.mxWhite),0.15f));
        dw.setCornerRadius(getResources().getDimension(R.dimen.brandable_button_corner));
        return dw;
    }

    @Override
    protected int getNormalFgColor() {
        return Color.BLACK;
    }
    @Override
    protected int getPressedFgColor() {
        return Color.WHITE;
    }
}
