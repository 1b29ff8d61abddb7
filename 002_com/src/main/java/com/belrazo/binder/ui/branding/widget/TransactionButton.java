/*
 * A button whose background and text colors come from a style string, turning it into rounded
 * rectangle drawables and color selectors. A style is first resolved into a cached background and
 * foreground color pair by initColors. refresh then builds the normal, pressed or disabled
 * drawables and text colors from that pair. refresh runs when the view is attached, when it is
 * enabled or disabled, and after setUIStyle. Any text on the button is also run through the
 * organization branding strings.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.util.ColorUtils;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.common.framework.R;

public class TransactionButton extends AppCompatButton {

    /**
     * The field initializer runs before each constructor body, so the first initColors call sees
     * "normal". Assigning this public field directly does not recompute colors; setUIStyle does.
     */
    public String mUIStyle = "normal";

    /**
     * Cached by initColors and read by the drawable and foreground getters, so they go stale until
     * initColors runs again.
     */
    private int backgroundColor;
    private int foregroundColor;

    public TransactionButton(Context context) {
        super(context);
        initColors();
    }

    public TransactionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColors();
    }

    public TransactionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initColors();
    }

    /**
     * An empty style and "normal" both give a white background with grey text, and "branding"
     * takes both colors from the organization branding.
     */
    private void initColors() {
        if (TextUtils.isEmpty(mUIStyle)) {
            backgroundColor = ApplicationDelegate.getColor(R.color.white);
            foregroundColor = ApplicationDelegate.getColor(R.color.mxGrey60);
        } else if (TextUtils.equals(mUIStyle, "branding")) {
            backgroundColor = OrgBranding.getInstance().getBrandingColor();
            foregroundColor = OrgBranding.getInstance().getBrandingForegroundColor();
        } else if (TextUtils.equals(mUIStyle, "normal")) {
            backgroundColor = ApplicationDelegate.getColor(R.color.white);
            foregroundColor = ApplicationDelegate.getColor(R.color.mxGrey60);
        } else {
            // any other style is treated as a color string
            try {
                // For example "#FF0000" gives a red background with white text, while a string
                // Color.parseColor cannot read, such as "null", throws IllegalArgumentException
                // and falls back to the normal colors.
                backgroundColor = Color.parseColor(mUIStyle);
                foregroundColor = ApplicationDelegate.getColor(R.color.white);
            } catch (IllegalArgumentException ex) {
                backgroundColor = ApplicationDelegate.getColor(R.color.white);
                foregroundColor = ApplicationDelegate.getColor(R.color.mxGrey60);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refresh();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        refresh();
    }

    /**
     * Only the styles that end up white (empty, "normal" and "null") get a 1dp grey outline, since
     * a white fill would otherwise not stand out. Branding and parsed color styles have no border.
     */
    protected Drawable getNormalBgDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);

        // append a border
        if (TextUtils.isEmpty(mUIStyle)
                || TextUtils.equals(mUIStyle, "normal")
                || TextUtils.equals(mUIStyle, "null")) {
            drawable.setStroke(UIDevice.dip2px(getContext(), 1.0f),
                    ContextCompat.getColor(getContext(), R.color.mxGrey08));
        }
        drawable.setColor(backgroundColor);
        drawable.setCornerRadius(getResources().getDimension(R.dimen.brandable_button_corner));
        return drawable;
    }

    /**
     * The pressed fill is the cached background darkened by ColorUtils.darker with factor 0.15. It
     * has no stroke, so the outline of the normal style disappears while pressed.
     */
    protected Drawable getPressedBgDrawalbe() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(ColorUtils.darker(backgroundColor, 0.15f));
        drawable.setCornerRadius(getResources().getDimension(R.dimen.brandable_button_corner));
        return drawable;
    }

    protected int getNormalFgColor() {
        return foregroundColor;
    }

    /**
     * Returns the same color as the normal state, so pressing changes only the background.
     */
    protected int getPressedFgColor() {
        return foregroundColor;
    }

    /**
     * The disabled look is the same grey fill and border whatever the style.
     */
    protected Drawable getDisabledBgDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setStroke(UIDevice.dip2px(getContext(), 1.0f),
                ContextCompat.getColor(getContext(), R.color.mxGrey08));
        drawable.setColor(ContextCompat.getColor(getContext(), R.color.mxCommon7));
        drawable.setCornerRadius(getResources().getDimension(R.dimen.brandable_button_corner));
        return drawable;
    }

    /**
     * initColors must run before refresh, because refresh builds its drawables from the cached
     * colors.
     */
    public void setUIStyle(String style) {
        mUIStyle = style;
        initColors();
        refresh();
    }

    protected void refresh() {
        // The text is replaced by its branded string on every refresh, so whatever the branding
        // lookup returns is fed back into it on the next call.
        if (!TextUtils.isEmpty(getText())) {
            setText(OrgBranding.getInstance().getBrandingString(getText().toString()));
        }

        // setBackground only exists from API 16 (Jelly Bean), so older devices use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            if (isEnabled()) {
                setBackgroundDrawable(
                        AndroidUtils.selectorBackgroundDrawable(getNormalBgDrawable(), getPressedBgDrawalbe()));
            } else {
                setBackgroundDrawable(getDisabledBgDrawable());
            }
        } else {
            if (isEnabled()) {
                setBackground(
                        AndroidUtils.selectorBackgroundDrawable(getNormalBgDrawable(), getPressedBgDrawalbe()));
            } else {
                setBackground(getDisabledBgDrawable());
            }
        }

        if (isEnabled()) {
            setTextColor(AndroidUtils.selectorText(getContext(), getNormalFgColor(), getPressedFgColor()));
        } else {
            // The disabled text is mxGrey40 in both selector states.
            setTextColor(AndroidUtils.selectorText(getContext(),
                    ApplicationDelegate.getColor(R.color.mxGrey40),
                    ApplicationDelegate.getColor(R.color.mxGrey40)));
        }
    }
}
