/*
 * Image button whose normal color filter is the branding foreground filter from OrgBranding,
 * rather than the main branding color filter that BrandingImageButton uses; all other behavior
 * comes from BrandableImageButton.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.base.BrandableImageButton;

public class BrandingFgImageButton extends BrandableImageButton {

    public BrandingFgImageButton(Context context) {
        super(context);
    }

    public BrandingFgImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingFgImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return OrgBranding.getInstance().getBrandingForegroundColorFilter();
    }
}
