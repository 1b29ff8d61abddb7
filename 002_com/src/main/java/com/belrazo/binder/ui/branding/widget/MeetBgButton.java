/*
 * Background button in the organization's meet color: a rounded rectangle filled with that color
 * when normal and with a darkened copy of it when pressed, with white text in both states. The
 * meet color is read from OrgBranding on each getter call, so every newly built drawable reflects
 * the current branding.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.util.ColorUtils;
import com.belrazo.binder.ui.branding.widget.base.BrandableBgButton;
import com.belrazo.common.framework.R;

public class MeetBgButton extends BrandableBgButton {

    public MeetBgButton(Context context) {
        super(context);
    }

    public MeetBgButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeetBgButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected Drawable getNormalBgDrawable() {
        GradientDrawable dw = new GradientDrawable();
        dw.setShape(GradientDrawable.RECTANGLE);
        dw.setColor(OrgBranding.getInstance().getMeetColor());
        dw.setCornerRadius(getResources().getDimension(R.dimen.brandable_button_corner));
        return dw;
    }

    @Override
    protected Drawable getPressedBgDrawalbe() {
        GradientDrawable dw = new GradientDrawable();
        dw.setShape(GradientDrawable.RECTANGLE);
        // Darkens the meet color by passing it with factor 0.15 to ColorUtils.darker; the corner
        // radius matches the normal state.
        dw.setColor(ColorUtils.darker(OrgBranding.getInstance().getMeetColor(),0.15f));
        dw.setCornerRadius(getResources().getDimension(R.dimen.brandable_button_corner));
        return dw;
    }

    @Override
    protected int getNormalFgColor() {
        // Same white in both states, so only the background changes on press.
        return Color.WHITE;
    }
    @Override
    protected int getPressedFgColor() {
        return Color.WHITE;
    }
}
