/*
 * Colors a tab icon by selection: a selected icon gets the OrgBranding branding filter and any
 * other icon gets the light default filter, chosen again on each drawable state change.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;

public class BrandingTabIconView extends AppCompatImageView {

    public BrandingTabIconView(Context context) {
        super(context);
    }

    public BrandingTabIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingTabIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only selection is checked; enabled or pressed states do not change the filter.
        if (isSelected()) {
            setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
        } else {
            setColorFilter(OrgBranding.getInstance().getLightDefaultColorFilter());
        }
    }
}
