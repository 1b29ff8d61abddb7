/*
 * Tints a SwitchCompat's thumb and track with branding colors each time it is attached to a
 * window. Optional onColor, offColor and disableColor come from XML. A nonzero onColor or offColor
 * overrides both parts. Otherwise the thumb falls back to OrgBranding's branding and default
 * colors, and the track to their light variants. Each part gets a ColorStateList that is handed to
 * AndroidUtils.tint.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.common.framework.R;

public class BrandingSwitch extends SwitchCompat {

    private int onColor = 0;
    private int offColor = 0;
    /**
     * Unlike onColor and offColor, this has no branding fallback. If the attribute is absent it
     * stays 0 and is used as-is in the disabled entry.
     */
    private int disableColor;

    public BrandingSwitch(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public BrandingSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public BrandingSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {

        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BrandingSwitch, defStyle,
                0);

        int index = a.getIndexCount();
        for (int i = 0; i < index; i++) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.BrandingSwitch_onColor) {
                onColor = a.getColor(attr, 0);
            } else if (attr == R.styleable.BrandingSwitch_offColor) {
                offColor = a.getColor(attr, 0);
            } else if (attr == R.styleable.BrandingSwitch_disableColor) {
                disableColor = a.getColor(attr, 0);
            }
        }
        a.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The branding colors are read on every attach, so a branding change is picked up the next
        // time the switch is attached.
        int activeColor = OrgBranding.getInstance().getBrandingColor();
        int thumbOnColor = onColor;
        if (thumbOnColor == 0) {
            thumbOnColor = activeColor;
        }
        int defaultColor = OrgBranding.getInstance().getDefaultColor();
        int thumbOffColor = offColor;
        if (thumbOffColor == 0) {
            thumbOffColor = defaultColor;
        }
        final int[] thumbColors = { thumbOnColor, disableColor, thumbOffColor };
        // The first matching state set wins and the empty set matches everything, so order
        // matters. A checked and enabled switch gets the on color, any disabled switch gets
        // disableColor even when checked, and the rest get the off color.
        final int[][] thumbStates = { { android.R.attr.state_checked, android.R.attr.state_enabled },
                { -android.R.attr.state_enabled }, {} };
        ColorStateList thumbColorList = new ColorStateList(thumbStates, thumbColors);
        AndroidUtils.tint(getThumbDrawable(), thumbColorList);

        activeColor = OrgBranding.getInstance().getLightBrandingColor();
        int trackOnColor = onColor;
        if (trackOnColor == 0) {
            trackOnColor = activeColor;
        }
        defaultColor = OrgBranding.getInstance().getLightDefaultColor();
        int trackOffColor = offColor;
        if (trackOffColor == 0) {
            trackOffColor = defaultColor;
        }
        final int[] trackColors = { trackOnColor, disableColor, trackOffColor };
        final int[][] trackStates = { { android.R.attr.state_checked, android.R.attr.state_enabled },
                { -android.R.attr.state_enabled }, {} };
        ColorStateList trackColorList = new ColorStateList(trackStates, trackColors);
        AndroidUtils.tint(getTrackDrawable(), trackColorList);
    }
}
