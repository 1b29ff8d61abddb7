/*
 * Image view whose branding tint goes onto its background drawable rather than its image: the
 * normal color filter comes from the shared OrgBranding instance, and refresh applies that filter
 * to whatever background is set at that moment.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.base.BrandableImageView;

public class BrandingBackgroundImageView extends BrandableImageView {

    public BrandingBackgroundImageView(Context context) {
        super(context);
    }

    public BrandingBackgroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingBackgroundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return OrgBranding.getInstance().getBrandingColorFilter();
    }

    /**
     * Get and tint the background by branding color.
     */
    @Override
    protected void refresh() {
        // A view with no background is left untouched, and a background set later gets the filter
        // only on the next refresh.
        Drawable bg = getBackground();
        if (bg != null) {
            bg.setColorFilter(getNormalColorFilter());
        }
    }
}
