/*
 * Radio button that recolors the second layer of each layered compound drawable to follow its
 * checked state: the branding color filter when checked, the default filter otherwise. The tint is
 * reapplied when the view attaches and after every setChecked call, so it tracks state changes
 * made in code or by the user.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;

public class BrandingLayerRadioButton extends AppCompatRadioButton {
    public BrandingLayerRadioButton(Context context) {
        super(context);
    }

    public BrandingLayerRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingLayerRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        tintLayers();
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        tintLayers();
    }

    private void tintLayers() {
        for (Drawable d : super.getCompoundDrawables()) {
            if (d instanceof LayerDrawable) {
                LayerDrawable ld = (LayerDrawable)d;
                // Only layer index 1 is tinted; layered drawables with fewer than two layers,
                // other drawable types and empty slots are left as they are.
                if (ld.getNumberOfLayers() >= 2) {
                    ld.getDrawable(1).setColorFilter(isChecked() ? OrgBranding.getInstance().getBrandingColorFilter()
                            : OrgBranding.getInstance().getDefaultColorFilter());
                }
            }
        }
    }
}
