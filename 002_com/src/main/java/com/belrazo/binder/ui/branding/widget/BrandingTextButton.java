/*
 * Gives a button the branding text color and a pressed look derived from its current background,
 * set up once in each constructor. initBackground builds a second drawable from the background. It
 * then passes the original and the derived drawable to AndroidUtils.selectorBackgroundDrawable,
 * which supplies the final StateListDrawable.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.util.ColorUtils;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

public class BrandingTextButton extends AppCompatButton {

    public BrandingTextButton(Context context) {
        super(context);
        initBackground();
    }

    public BrandingTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBackground();
    }

    public BrandingTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBackground();
    }

    private void initBackground() {
        setTextColor(OrgBranding.getInstance().getBrandingColor());
        Drawable target = null;
        Drawable res = getBackground();
        // There are three cases for the derived drawable. No background gives plain light gray. A
        // ColorDrawable gives its color passed to ColorUtils.darker with 0.15. Any other drawable
        // gives a copy with light gray drawn over it.
        if (res == null) {

            Log.v("BrandingTextButton", "Background is null.");
            target = new ColorDrawable(getResources().getColor(R.color.lightgray));
        } else {
            if (res instanceof ColorDrawable) {
                Log.v("BrandingTextButton", "Background is ColorDrawable.");
                int color = ((ColorDrawable) res).getColor();
                int darkerColor = ColorUtils.darker(color, 0.15f);
                target = new ColorDrawable(darkerColor);
            } else {
                Log.v("BrandingTextButton", "Background is not ColorDrawable.");
                // The filter goes on a fresh drawable from the constant state rather than on res
                // itself. SRC_ATOP paints the gray only where the copy already has pixels, so its
                // shape stays.
                target = res.getConstantState().newDrawable();
                target.setColorFilter(
                        getResources().getColor(R.color.lightgray),
                        PorterDuff.Mode.SRC_ATOP);
            }
        }

        StateListDrawable bg = AndroidUtils.selectorBackgroundDrawable(res, target);
        if (Build.VERSION.SDK_INT >= 16) {
            setBackground(bg);
        }
    }
}
