/*
 * Tints an image by its view state: activated, else enabled, else disabled. The color for each
 * state can come from XML attributes or from the setters, and each is stored as a
 * LightingColorFilter. A state with no filter of its own falls back to the matching filter from
 * OrgBranding. drawableStateChanged picks and applies the filter whenever the state changes,
 * unless colorFilterEnabled is off.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.common.framework.R;

public class BrandingStateImageView extends AppCompatImageView {

    /**
     * Null means no color was given for that state, so drawableStateChanged uses the OrgBranding
     * filter instead.
     */
    private ColorFilter defaultColorFilter = null;
    private ColorFilter activateColorFilter = null;
    private ColorFilter disableColorFilter = null;

    /**
     * When false, drawableStateChanged leaves whatever filter is currently set untouched.
     */
    private boolean colorFilterEnabled = true;

    public BrandingStateImageView(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public BrandingStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public BrandingStateImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        int defaultColor = 0;
        int activateDefaultColor = 0;
        int disableDefaultColor = 0;
        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BrandingStateImageView,
                defStyle, 0);

        int index = a.getIndexCount();
        // Only attributes present in the XML or style are visited. The getColor fallback of 0
        // matches the "unset" value checked below.
        for (int i = 0; i < index; i++) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.BrandingStateImageView_defaultColor) {
                defaultColor = a.getColor(attr, 0);
            } else if (attr == R.styleable.BrandingStateImageView_activateColor) {
                activateDefaultColor = a.getColor(attr, 0);
            } else if (attr == R.styleable.BrandingStateImageView_disableColor) {
                disableDefaultColor = a.getColor(attr, 0);
            }
        }
        a.recycle();
        // A color of 0 counts as unset, so an explicit transparent black in XML also falls back to
        // the branding filter. Multiplying by 0xFF000000 zeroes the source RGB, and adding the
        // color puts its RGB on every pixel while LightingColorFilter keeps each pixel's alpha.
        // The icon's shape therefore stays, drawn in one flat color.
        if (defaultColor != 0) {
            defaultColorFilter = new LightingColorFilter(0xFF000000, defaultColor);
        }
        if (activateDefaultColor != 0) {
            activateColorFilter = new LightingColorFilter(0xFF000000, activateDefaultColor);
        }
        if (disableDefaultColor != 0) {
            disableColorFilter = new LightingColorFilter(0xFF000000, disableDefaultColor);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Activated is checked first, so a view that is both activated and disabled gets the
        // activated filter.
        if (colorFilterEnabled) {
            if (super.isActivated()) {
                if (activateColorFilter != null) {
                    super.setColorFilter(activateColorFilter);
                } else {
                    super.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
                }
            } else if (super.isEnabled()) {
                if (defaultColorFilter != null) {
                    super.setColorFilter(defaultColorFilter);
                } else {
                    super.setColorFilter(OrgBranding.getInstance().getDefaultColorFilter());
                }
            } else {
                if (disableColorFilter != null) {
                    super.setColorFilter(disableColorFilter);
                } else {
                    super.setColorFilter(OrgBranding.getInstance().getDisabledColorFilter());
                }
            }
        }
    }

    /**
     * Sets the color filter used when this view is enabled.
     *
     * @param color The color applied in the enabled state.
     */
    public void setDefaultColor(int color) {
        // The setters do not reapply the filter, so the new one shows at the next drawable state
        // change. Unlike the XML path, a color of 0 here still builds a filter.
        defaultColorFilter = new LightingColorFilter(0xFF000000, color);
    }

    /**
     * Sets the color filter used when this view is activated.
     *
     * @param color The color applied in the activated state.
     */
    public void setActivateDefaultColor(int color) {
        activateColorFilter = new LightingColorFilter(0xFF000000, color);
    }

    /**
     * Sets the color filter used when this view is disabled.
     *
     * @param color The color applied in the disabled state.
     */
    public void setDisableDefaultColor(int color) {
        disableColorFilter = new LightingColorFilter(0xFF000000, color);
    }

    /**
     * Sets whether the state color filters are applied.
     *
     * @param enable The boolean value to indicate whether the color filter functionality is enabled
     *               or not.
     */
    public void setEnableColorFilter(boolean enable) {
        colorFilterEnabled = enable;
    }
}
