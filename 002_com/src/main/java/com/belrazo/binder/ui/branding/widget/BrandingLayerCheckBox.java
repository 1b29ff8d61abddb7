/*
 * Check box that recolors parts of its layered compound drawables once per attach to a window,
 * after the superclass attach. Drawables set while already attached keep their old colors until
 * the next attach, and non-layered drawables are never changed.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;

/**
 * Tints the second layer of layered compound drawables with the default branding color filter.
 */
public class BrandingLayerCheckBox extends AppCompatCheckBox {

    public BrandingLayerCheckBox(Context context) {
        super(context);
    }

    public BrandingLayerCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingLayerCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void tintLayerDrawables() {
        // Returns the left, top, right and bottom drawables; unset slots are null, which the
        // instanceof check skips.
        Drawable[] drawables = super.getCompoundDrawables();
        for (Drawable drawable : drawables) {
            if (drawable instanceof LayerDrawable) {
                LayerDrawable layerDrawable = ((LayerDrawable)drawable);
                // Layer index 1 is the second layer, so a LayerDrawable with a single layer is
                // left alone.
                if (layerDrawable.getNumberOfLayers() >= 2) {
                    Drawable d = layerDrawable.getDrawable(1);
                    d.setColorFilter(OrgBranding.getInstance().getDefaultColorFilter());
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        tintLayerDrawables();
    }
}
