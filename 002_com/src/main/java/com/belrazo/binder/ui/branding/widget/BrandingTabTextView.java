/*
 * Shows a tab label whose text and color follow the branding. On each attach, non-empty text is
 * passed through OrgBranding.getBrandingString. A selected/unselected ColorStateList is then
 * applied, with the branding color for selected tabs and clr_slide_text otherwise.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.ColorInt;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.common.framework.R;

public class BrandingTabTextView extends AppCompatTextView {
    /**
     * Built on the first attach and reused afterwards, so later attaches keep the branding color
     * read the first time.
     */
    private ColorStateList textColorList;

    public BrandingTabTextView(Context context) {
        super(context);
    }

    public BrandingTabTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingTabTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void applyTextColor() {
        if (textColorList == null) {
            int activatedColor = OrgBranding.getInstance().getBrandingColor();
            textColorList = createTextColorList(ApplicationDelegate.getColor(R.color.clr_slide_text), activatedColor);
        }
        super.setTextColor(textColorList);
    }

    private ColorStateList createTextColorList(@ColorInt int normalColor, @ColorInt int selectColor) {
        final int[] stateSelectedEnabled = new int[]{android.R.attr.state_selected};
        // The two sets cover selected and not selected, so every state matches exactly one entry.
        final int[] stateEnabled = new int[]{-android.R.attr.state_selected};

        final int[] colorSelector = new int[]{
                normalColor,
                selectColor
        };
        final int[][] states = new int[][]{
                stateEnabled, stateSelectedEnabled
        };
        return new ColorStateList(states, colorSelector);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, so text already branded on an earlier attach is passed through
        // getBrandingString again.
        if (!TextUtils.isEmpty(getText())) {
            setText(OrgBranding.getInstance().getBrandingString(getText().toString()));
        }
        applyTextColor();
    }
}
