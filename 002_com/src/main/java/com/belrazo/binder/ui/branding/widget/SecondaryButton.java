/*
 * Grey, unbranded style for a BrandableBgButton: a light grey rounded rectangle when normal and a
 * darker grey one when pressed, with the same dark grey text in both states. Each getter builds a
 * new drawable per call.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.widget.base.BrandableBgButton;
import com.belrazo.common.framework.R;

public class SecondaryButton extends BrandableBgButton {

    public SecondaryButton(Context context) {
        super(context);
    }

    public SecondaryButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SecondaryButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected Drawable getNormalBgDrawable() {
        GradientDrawable dw = new GradientDrawable();
        dw.setShape(GradientDrawable.RECTANGLE);
        // Colors are ARGB with full alpha: 0xFFCCCCCC is light grey here, and 0xFF999999 is used
        // when pressed.
        dw.setColor(0xFFCCCCCC);
        dw.setCornerRadius(getResources().getDimension(R.dimen.brandable_button_corner));
        return dw;
    }

    @Override
    protected Drawable getPressedBgDrawalbe() {
        GradientDrawable dw = new GradientDrawable();
        dw.setShape(GradientDrawable.RECTANGLE);
        dw.setColor(0xFF999999);
        // This radius is a literal 3 pixels, not the density-scaled brandable_button_corner used
        // for the normal state.
        dw.setCornerRadius(3);
        return dw;
    }

    @Override
    protected int getNormalFgColor() {
        return 0xFF333333;
    }
    @Override
    protected int getPressedFgColor() {
        return 0xFF333333;
    }
}
