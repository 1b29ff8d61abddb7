/*
 * Gives a button a set of branded looks that callers switch between at runtime. Each style method
 * sets a text color and a background taken from the OrgBranding singleton. The filled styles build
 * a pressed/normal StateListDrawable from a shape resource, while the border styles and deactivate
 * use fixed drawable resources. activate and deactivate are the on/off pair, and activate uses the
 * meet style.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.common.framework.R;

public class BrandingStateButton extends AppCompatButton {

    public BrandingStateButton(Context context) {
        super(context);
    }

    public BrandingStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingStateButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Fills the shape with the given color. The pressed copy uses alpha 150 of 255, about 59%
     * opacity, so a press shows as a lighter shade.
     */
    private StateListDrawable createStateDrawable(@DrawableRes int resid, int color) {
        // Entries are matched in order, so the pressed-and-enabled entry must come before the
        // enabled-only one or a press would never show. A disabled button matches neither entry,
        // so no drawable is chosen for it.
        StateListDrawable stateListDrawable = new StateListDrawable();
        // mutate gives this copy its own state, so setColor here does not recolor other users of
        // the same resource. The cast needs the resource to be a shape (GradientDrawable). The
        // second getDrawable call gives the pressed copy its own instance.
        GradientDrawable normalDrawable = (GradientDrawable) getResources().getDrawable(resid).mutate();
        normalDrawable.setColor(color);
        GradientDrawable pressDrawable = (GradientDrawable) getResources().getDrawable(resid).mutate();
        pressDrawable.setColor(color);
        pressDrawable.setAlpha(150);
        stateListDrawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled },
                pressDrawable);
        stateListDrawable.addState(new int[] { android.R.attr.state_enabled }, normalDrawable);
        return stateListDrawable;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void activate() {
        setMeetStyle();
    }

    public void setMeetStyle() {
        setTextColor(OrgBranding.getInstance().getMeetForegroundColor());
        // Built on each style call, so every style shows its own colors.
        super.setBackgroundDrawable(createStateDrawable(R.drawable.bg_meet_button_normal,
                OrgBranding.getInstance().getMeetColor()));
    }

    public void setNormalStyle() {
        setTextColor(OrgBranding.getInstance().getBrandingForegroundColor());
        super.setBackgroundDrawable(createStateDrawable(R.drawable.bg_primary_button_normal,
                OrgBranding.getInstance().getBrandingColor()));
    }

    /**
     * This is the inverse of setNormalStyle: the foreground color fills the shape and the branding
     * color goes to the text.
     */
    public void setBrandingFgStyle() {
        setTextColor(OrgBranding.getInstance().getBrandingColor());
        super.setBackgroundDrawable(createStateDrawable(R.drawable.bg_primary_button_normal,
                OrgBranding.getInstance().getBrandingForegroundColor()));
    }

    /**
     * Only the text takes the branding color here; the border look comes entirely from the fixed
     * resource.
     */
    public void setNormalBorderStyle() {
        setTextColor(OrgBranding.getInstance().getBrandingColor());
        super.setBackgroundResource(R.drawable.bg_primary_border_button_normal);
    }

    public void setBrandingFgBorderStyle() {
        setTextColor(OrgBranding.getInstance().getBrandingForegroundColor());
        super.setBackgroundResource(R.drawable.bg_white_border_button_normal);
    }

    public void deactivate() {
        setTextColor(getResources().getColor(R.color.mxCommon2));
        setBackgroundResource(R.drawable.stateful_secondary_button);
    }
}
