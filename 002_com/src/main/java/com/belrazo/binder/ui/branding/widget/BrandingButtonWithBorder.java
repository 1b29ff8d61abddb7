/*
 * Bordered variant of BrandingButton that builds and sets a new StateListDrawable whenever its
 * drawable state changes. Each entry is a rounded rectangle with a 1dp stroke. When pressed it
 * shows a branding-colored border on a mxGrey08 fill; when disabled, an all-mxBg1 box; otherwise,
 * a branding-colored border on a transparent fill. Colors are reread from OrgBranding and
 * resources on each rebuild.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.common.framework.R;

public class BrandingButtonWithBorder extends BrandingButton {

    public BrandingButtonWithBorder(Context context) {
        super(context);
    }

    public BrandingButtonWithBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingButtonWithBorder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    private void applyBackground() {
        // setBackground exists from API 16; older versions fall back to setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            setBackground(applyTextColor());
        } else {
            setBackgroundDrawable(applyTextColor());
        }
    }

    private GradientDrawable createBorderDrawable(int bgColor, int strokeColor) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setCornerRadius(getResources().getDimension(R.dimen.mx_button_corner));
        d.setColor(bgColor);
        // The stroke width is 1dp converted to pixels for the device density.
        d.setStroke(UIDevice.dip2px(getContext(), 1), strokeColor);
        return d;
    }

    private StateListDrawable applyTextColor() {
        StateListDrawable drawable = new StateListDrawable();

        drawable.addState(new int[]{android.R.attr.state_pressed},
                createBorderDrawable(ContextCompat.getColor(getContext(), R.color.mxGrey08),
                        OrgBranding.getInstance().getBrandingColor()));

        drawable.addState(new int[]{-android.R.attr.state_enabled},
                createBorderDrawable(ContextCompat.getColor(getContext(), R.color.mxBg1),
                        ContextCompat.getColor(getContext(), R.color.mxBg1)));

        // An empty state set matches every state, and StateListDrawable uses the first entry that
        // matches, so this default must stay last or it would hide the pressed and disabled
        // entries.
        drawable.addState(new int[]{},
                createBorderDrawable(Color.TRANSPARENT,
                        OrgBranding.getInstance().getBrandingColor()));

        return drawable;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        applyBackground();
    }
}
