/*
 * Floating action button whose background tint follows the enabled state. On every attach it
 * builds a two-entry ColorStateList: DISABLED_BACKGROUND_COLOR when disabled and the current
 * OrgBranding color when enabled.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;

public class BrandingBgFloatingActionButton extends FloatingActionButton {

    protected final static int DISABLED_BACKGROUND_COLOR = 0xfff0f2f5;

    public BrandingBgFloatingActionButton(Context context) {
        super(context);
    }

    public BrandingBgFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingBgFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        init();
    }

    protected void init() {
        int primaryColor = OrgBranding.getInstance().getBrandingColor();
        int[][] states = new int[2][];
        // The minus sign makes this entry match when state_enabled is absent, that is, when the
        // button is disabled; entries are matched in order.
        states[0] = new int[] {-android.R.attr.state_enabled };
        states[1] = new int[] { android.R.attr.state_enabled };
        this.setBackgroundTintList(
                new ColorStateList(states, new int[] {DISABLED_BACKGROUND_COLOR, primaryColor}));
    }
}
