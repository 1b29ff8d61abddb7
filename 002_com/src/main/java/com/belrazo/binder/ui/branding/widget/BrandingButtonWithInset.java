/*
 * Gives BrandingButton an outlined background: a rounded rectangle with a 1 dp border, inset by 3
 * dp. Its fill and border colors change for the pressed and disabled states. Each time the
 * drawable state changes, a new StateListDrawable is built from the current OrgBranding color and
 * set as the background, so a changed branding color shows up on the next state change.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.sdk.R;

public class BrandingButtonWithInset extends BrandingButton {

    public BrandingButtonWithInset(Context context) {
        super(context);
    }

    public BrandingButtonWithInset(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingButtonWithInset(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Rebuilds the background after the superclass handles the state change, so the new
        // StateListDrawable reflects the current branding color and any background the superclass
        // set is replaced.
        updateBackground();
    }

    private void updateBackground() {
        // setBackground is only available from API 16; older versions need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(createStateDrawable());
        } else {
            setBackgroundDrawable(createStateDrawable());
        }
    }

    private Drawable createButtonDrawable(int bgColor, int borderColor) {
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setShape(GradientDrawable.RECTANGLE);
        normalDrawable.setCornerRadius(getResources().getDimension(R.dimen.mx_button_corner));
        normalDrawable.setColor(bgColor);
        normalDrawable.setStroke(UIDevice.dip2px(getContext(), 1), borderColor);
        // The border is drawn inside the inset shape, so the visible outline sits 3 dp in from the
        // view's edges.
        return new InsetDrawable(normalDrawable, UIDevice.dip2px(getContext(), 3));
    }

    private StateListDrawable createStateDrawable() {
        StateListDrawable res = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match, so the order matters. A view
        // that is both pressed and disabled shows the pressed look.
        res.addState(new int[]{android.R.attr.state_pressed},
                createButtonDrawable(ContextCompat.getColor(getContext(), R.color.mxGrey08), OrgBranding.getInstance().getBrandingColor()));
        res.addState(new int[]{-android.R.attr.state_enabled},
                createButtonDrawable(ContextCompat.getColor(getContext(), R.color.mxBg1), ContextCompat.getColor(getContext(), R.color.mxBg1)));

        // The empty state set matches every state, so it must come last. Otherwise it would hide
        // the pressed and disabled entries.
        res.addState(new int[]{}, createButtonDrawable(Color.TRANSPARENT, OrgBranding.getInstance().getBrandingColor()));
        return res;
    }

}
