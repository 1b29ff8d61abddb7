/*
 * Image view that tints its icon and its background with the organization branding color, and each
 * part can be switched off; the background is drawn at an adjustable alpha. Every constructor lets
 * the superclass finish first. It then overwrites the defaults of true, true and 255 with any
 * values given in XML or the style. The setters only store new values, and refresh reads the
 * fields each time it runs, so a change shows on the next refresh.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.base.BrandableImageView;
import com.belrazo.common.framework.R;

public class BrandingWithAlphaBgImageView extends BrandableImageView {

    private boolean enableBrandingBg = true;
    private boolean enableBrandingIcon = true;
    /**
     * Passed to Drawable.setAlpha, which takes 0 (transparent) to 255 (opaque).
     */
    private int backgroundAlpha = 255;

    public BrandingWithAlphaBgImageView(Context context) {
        super(context);
        readStyledAttributes(context, null, 0);
    }

    public BrandingWithAlphaBgImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyledAttributes(context, attrs, 0);
    }

    public BrandingWithAlphaBgImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readStyledAttributes(context, attrs, defStyle);
    }

    private void readStyledAttributes(Context context, AttributeSet attrs, int defaultStyle) {

        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.BrandingWithAlphaBgImageView, defaultStyle, 0);
        // Only attributes actually set appear in this index list, so fields not given in XML keep
        // their initializers; the fallbacks below match those initializers.
        final int indexCount = a.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int index = a.getIndex(i);
            if (index == R.styleable.BrandingWithAlphaBgImageView_backgroundAlpha) {
                backgroundAlpha = a.getInt(index, 255);
            } else if (index == R.styleable.BrandingWithAlphaBgImageView_enableBrandingBg) {
                enableBrandingBg = a.getBoolean(index, true);
            } else if (index == R.styleable.BrandingWithAlphaBgImageView_enableBrandingIcon) {
                enableBrandingIcon = a.getBoolean(index, true);
            }
        }
        a.recycle();
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        // With icon branding off this returns null in place of the branding filter.
        if (enableBrandingIcon) {
            return OrgBranding.getInstance().getBrandingColorFilter();
        } else {
            return null;
        }
    }

    @Override
    protected void refresh() {
        super.refresh();
        // custom background tinting
        ColorFilter filter = new LightingColorFilter(Color.BLACK, OrgBranding.getInstance().getBrandingColor());
        Drawable background = getBackground();
        if (enableBrandingBg && background != null) {
            background.setColorFilter(filter);
            background.setAlpha(backgroundAlpha);
            this.setBackgroundDrawable(background);
        }
    }

    public void setEnableBrandingIcon(boolean enabled) {
        enableBrandingIcon = enabled;
    }

    public void setEnableBrandingBg(boolean enabled) {
        enableBrandingBg = enabled;
    }

    public void setBackgroundAlpha(int alpha) {
        backgroundAlpha = alpha;
    }
}
