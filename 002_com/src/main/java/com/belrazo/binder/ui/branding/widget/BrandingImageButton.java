/*
 * Image button tinted with the OrgBranding color filter when enabled, with an optional disabled
 * tint read from the disableColor attribute at construction. A nonzero color from that attribute
 * is turned into a LightingColorFilter kept for the life of the view. Otherwise the disabled
 * filter falls back to the base class.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.base.BrandableImageButton;
import com.belrazo.common.framework.R;

public class BrandingImageButton extends BrandableImageButton {

    private LightingColorFilter disabledColorFilter;

    public BrandingImageButton(Context context) {
        super(context);

        readDisabledColor(context, null, 0);
    }

    public BrandingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        readDisabledColor(context, attrs, 0);
    }

    public BrandingImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readDisabledColor(context, attrs, defStyleAttr);
    }

    private void readDisabledColor(Context context, AttributeSet attrs, int defStyleAttr) {
        int disabledColor = 0;
        // attrs is null for the code-only constructor, so only theme and defStyleAttr values are
        // read; the array is recycled after the loop.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BrandingImageButton, defStyleAttr, 0);
        int N = array.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = array.getIndex(i);
            if (attr == R.styleable.BrandingImageButton_disableColor) {
                disabledColor = array.getColor(attr, 0);
            }
        }
        array.recycle();

        // Zero doubles as "not set", so an explicit fully transparent color is treated as absent.
        if (disabledColor != 0) {
            // The multiply color has zero red, green and blue, so each output channel is just the
            // added color: a pixel of RGB (200, 100, 50) with disabledColor RGB (10, 20, 30)
            // becomes (10, 20, 30), while alpha is kept.
            disabledColorFilter = new LightingColorFilter(0xff000000, disabledColor);
        }

    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return OrgBranding.getInstance().getBrandingColorFilter();
    }

    @Override
    protected ColorFilter getDisabledColorFilter() {
        if (disabledColorFilter == null) {
            return super.getDisabledColorFilter();
        }
        return disabledColorFilter;
    }
}
