/*
 * Abstract image button that recolors its image with a color filter. Each time its drawable state
 * changes, it applies the subclass's normal filter when enabled and the disabled filter otherwise.
 */
package com.belrazo.binder.ui.branding.widget.base;

import android.content.Context;
import android.graphics.ColorFilter;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;

public abstract class BrandableImageButton extends AppCompatImageButton {
    public BrandableImageButton(Context context) {
        super(context);
    }

    public BrandableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandableImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected abstract ColorFilter getNormalColorFilter();

    /**
     * Defaults to the organization branding disabled filter; subclasses may override it.
     */
    protected ColorFilter getDisabledColorFilter() {
        return OrgBranding.getInstance().getDisabledColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // This runs on every drawable state change, including press, so the filter is set again
        // each time.
        if (isEnabled()) {
            setColorFilter(getNormalColorFilter());
        } else {
            setColorFilter(getDisabledColorFilter());
        }
    }
}
