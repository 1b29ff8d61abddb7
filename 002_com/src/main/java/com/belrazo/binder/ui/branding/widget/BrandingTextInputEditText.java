package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;

/**
 * The edit field of a BrandingTextInputLayout; selected text is highlighted in the branding
 * colour.
 */
public class BrandingTextInputEditText extends TextInputEditText {

    public BrandingTextInputEditText(Context context) {
        super(context);
        setHighlightColor(OrgBranding.getInstance().getBrandingColor());
    }

    public BrandingTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHighlightColor(OrgBranding.getInstance().getBrandingColor());
    }

    public BrandingTextInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHighlightColor(OrgBranding.getInstance().getBrandingColor());
    }
}
