/*
 * Radio button whose text color and compound drawables follow its checked state using organization
 * branding colors. On attach and after each setChecked call it sets a cached checked/unchecked
 * text color list and tints every non-null compound drawable slot. On attach it also replaces
 * non-empty text with the branding string looked up from that text.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;

public class BrandingRadioButton extends AppCompatRadioButton {

    /**
     * Built once on first use and then reused, so the colors it holds are read only at that
     * moment.
     */
    private ColorStateList textColors;

    public BrandingRadioButton(Context context) {
        super(context);
    }

    public BrandingRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateTextColor();
        updateDrawableFilters();
        // Empty or null text is left alone, so no branding lookup is made for it.
        if (!TextUtils.isEmpty(getText())) {
            setText(OrgBranding.getInstance().getBrandingString(getText().toString()));
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        updateTextColor();
        updateDrawableFilters();
    }

    private void updateTextColor() {
        if (textColors == null) {
            textColors = createTextColorList(
                    ApplicationDelegate.getColor(R.color.clr_slide_text),
                    OrgBranding.getInstance().getBrandingColor()
            );
        }
        super.setTextColor(textColors);
    }

    private void updateDrawableFilters() {
        Drawable[] drawables = super.getCompoundDrawables();
        if (drawables == null) {
            return;
        }
        // Checked buttons get the branding filter and unchecked ones the disabled filter. Each of
        // the four slots (left, top, right, bottom) is handled the same way, and a null slot is
        // skipped.
        ColorFilter filter = OrgBranding.getInstance().getBrandingColorFilter();
        ColorFilter uncheckedFilter = OrgBranding.getInstance().getDisabledColorFilter();
        if (drawables != null && drawables.length > 0) {
            if (drawables[0] != null) {
                drawables[0].setColorFilter(super.isChecked() ? filter : uncheckedFilter);
            }
        }
        if (drawables != null && drawables.length > 1) {
            if (drawables[1] != null) {
                drawables[1].setColorFilter(super.isChecked() ? filter : uncheckedFilter);
            }
        }
        if (drawables != null && drawables.length > 2) {
            if (drawables[2] != null) {
                drawables[2].setColorFilter(super.isChecked() ? filter : uncheckedFilter);
            }
        }
        if (drawables != null && drawables.length > 3) {
            if (drawables[3] != null) {
                drawables[3].setColorFilter(super.isChecked() ? filter : uncheckedFilter);
            }
        }
    }

    /**
     * Pairs states[i] with colors[i]: a view without the checked state matches the first entry and
     * gets normal, while a checked one gets the branding color.
     */
    private ColorStateList createTextColorList(@ColorInt int normal, @ColorInt int checked) {
        int[] colors = new int[]{ normal, checked };
        int[][] states = new int[2][];
        states[0] = new int[] { -android.R.attr.state_checked };
        states[1] = new int[] { android.R.attr.state_checked };
        return new ColorStateList(states, colors);
    }
}
