/*
 * Compound call-screen button built from a background view, an icon and a label found among its
 * inflated children; setEnabled tints the background and icon with a shared disabled color and
 * disables the label. The children are looked up in onFinishInflate, so setText, setIcon and
 * setEnabled rely on the button coming from a layout that contains those ids.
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

import com.belrazo.binder.R;

public class CallButton extends FrameLayout {
    private View backgroundView;
    private ImageView icon;
    private TextView label;
    /**
     * Static, so every CallButton shares one value, and each inflation reloads it from the same
     * color resource.
     */
    private static int disabledColor;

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
        // Reads the color and the child views once inflation has finished; before this point, all
        // three view fields are null.
        disabledColor = getContext().getResources().getColor(R.color.tel_meet_disabled_color);
        icon = (ImageView) super.findViewById(R.id.image1);
        label = (TextView) super.findViewById(R.id.text1);
        backgroundView = super.findViewById(R.id.background);
    }

    public void setText(@StringRes int textResId) {
        label.setText(textResId);
    }

    public void setIcon(@DrawableRes int iconResId) {
        icon.setImageResource(iconResId);
    }


    @Override
    public void setEnabled(boolean enabled) {
        // A background with no drawable is skipped, while the icon and label are still updated.
        Drawable background = backgroundView.getBackground();
        if (background != null) {
            if (enabled) {
                background.setColorFilter(null);
            } else {
                // MULTIPLY blends the drawable toward disabledColor. Passing a null filter when
                // enabling removes the tint and restores the original colors.
                background.setColorFilter(disabledColor, PorterDuff.Mode.MULTIPLY);
            }
        }

        if (enabled) {
            icon.setColorFilter(null);
        } else {
            icon.setColorFilter(disabledColor, PorterDuff.Mode.MULTIPLY);
        }
        label.setEnabled(enabled);
        // The button's own enabled state is set after its children are tinted, so the whole button
        // matches the new state.
        super.setEnabled(enabled);
    }
}
