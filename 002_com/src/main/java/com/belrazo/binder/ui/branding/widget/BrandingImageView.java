/*
 * Image view whose normal color filter is the main branding color filter, read from OrgBranding on
 * each call; all other behavior comes from BrandableImageView.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.base.BrandableImageView;

public class BrandingImageView extends BrandableImageView {

    public BrandingImageView(Context context) {
        super(context);
    }

    public BrandingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This is the same filter BrandingImageButton uses, where the Fg variants use the foreground
     * filter.
     */
    @Override
    protected ColorFilter getNormalColorFilter() {
        return OrgBranding.getInstance().getBrandingColorFilter();
    }
}
