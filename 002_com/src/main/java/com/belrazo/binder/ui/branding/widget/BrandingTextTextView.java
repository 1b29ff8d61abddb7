/*
 * Replaces a text view's text with OrgBranding's branded string each time the view is attached to
 * a window, as long as the text is not empty.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;

public class BrandingTextTextView extends AppCompatTextView {

    public BrandingTextTextView(Context context) {
        super(context);
    }

    public BrandingTextTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingTextTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, so text already converted on an earlier attach is passed through
        // getBrandingString again.
        if (!TextUtils.isEmpty(getText())) {
            setText(OrgBranding.getInstance().getBrandingString(getText().toString()));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }
}
