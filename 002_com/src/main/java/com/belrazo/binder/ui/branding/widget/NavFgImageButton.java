/*
 * Brandable image button for the navigation foreground. When navigation customizing is enabled in
 * OrgBranding it uses the navigation foreground filter; otherwise it falls back to the branding
 * foreground filter.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.base.BrandableImageButton;

public class NavFgImageButton extends BrandableImageButton {

    public NavFgImageButton(Context context) {
        super(context);
    }

    public NavFgImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavFgImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        if (OrgBranding.getInstance().isNavCustomizeEnabled()) {
            return OrgBranding.getInstance().getNavFgColorFilter();
        } else {
            // NavFgImageView falls back to the plain branding filter instead; this class uses the
            // foreground variant.
            return OrgBranding.getInstance().getBrandingForegroundColorFilter();
        }
    }

}
