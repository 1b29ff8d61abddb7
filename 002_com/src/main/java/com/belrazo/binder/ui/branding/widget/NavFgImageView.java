/*
 * Brandable image view that uses the navigation foreground filter when navigation customizing is
 * enabled, and the plain branding color filter otherwise. The check runs on each call, so toggling
 * the setting takes effect the next time the filter is read.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.base.BrandableImageView;

public class NavFgImageView extends BrandableImageView {

    public NavFgImageView(Context context) {
        super(context);
    }

    public NavFgImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavFgImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        if (OrgBranding.getInstance().isNavCustomizeEnabled()) {
            return OrgBranding.getInstance().getNavFgColorFilter();
        } else {
            return OrgBranding.getInstance().getBrandingColorFilter();
        }
    }

}
