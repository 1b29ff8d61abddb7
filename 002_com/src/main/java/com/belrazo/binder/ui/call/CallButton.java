/*
 * Composite call-control button: onFinishInflate looks up an icon, a label and a background child
 * by id, setText and setIcon forward resources to them, and setEnabled dims the icon and
 * background with a color filter. The fields are assigned only in onFinishInflate, so every setter
 * needs the inflated child layout to exist first.
 */
package com.belrazo.binder.ui.call;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.common.framework.R;

public class CallButton extends FrameLayout {
    /**
     * Static, so all instances share one value; each inflation reloads it from resources, and
     * setEnabled(false) uses the most recently loaded color.
     */
    private static int disabledColor;

    private ImageView iconView;
    private TextView textView;
    private View backgroundView;

    public CallButton(Context context) {
        super(context);
    }

    public CallButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CallButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        disabledColor = getContext().getResources().getColor(R.color.tel_meet_disabled_color);

        iconView = (ImageView)super.findViewById(R.id.image1);
        textView = (TextView)super.findViewById(R.id.text1);
        backgroundView = super.findViewById(R.id.background);
    }

    public void setText(@StringRes int resid) {
        textView.setText(resid);
    }

    public void setIcon(@DrawableRes int resid) {
        iconView.setImageResource(resid);
    }

    @Override
    public void setEnabled(boolean enabled) {
        Drawable background;
        // A missing background is skipped, but the icon is filtered in both branches regardless.
        if ((background = backgroundView.getBackground()) != null) {
            if (enabled) {
                // A null filter removes the tint and restores the drawable's own colors.
                background.setColorFilter(null);
            } else {
                // MULTIPLY scales each channel by the disabled color, darkening the drawable while
                // keeping its shape and transparency.
                background.setColorFilter(disabledColor, PorterDuff.Mode.MULTIPLY);
            }
        }
        if (enabled) {
            iconView.setColorFilter(null);
        } else {
            iconView.setColorFilter(disabledColor, PorterDuff.Mode.MULTIPLY);
        }

        textView.setEnabled(enabled);
        super.setEnabled(enabled);
    }
}
