/*
 * Image view tinted with the branding foreground filter: refresh reapplies the filter from
 * OrgBranding to the image and dims it when disabled.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.base.BrandableImageView;

public class BrandingFgImageView extends BrandableImageView {

    public BrandingFgImageView(Context context) {
        super(context);
    }

    public BrandingFgImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingFgImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return OrgBranding.getInstance().getBrandingForegroundColorFilter();
    }

    @Override
    protected void refresh() {
        setColorFilter(getNormalColorFilter());
        if (isEnabled()) {
            // ImageView.setAlpha(int) takes 0 to 255, so an enabled image is fully opaque and 150
            // leaves a disabled image about 59 percent opaque.
            setAlpha(255);
        } else {
            setAlpha(150);
        }
    }
}
