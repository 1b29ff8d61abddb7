/*
 * Abstract base for buttons whose background and text color change with the enabled and pressed
 * states. Subclasses supply the normal and pressed background drawables and the two text colors.
 * refresh combines them into selectors when enabled, or switches to a rounded disabled fill and a
 * fixed disabled text color otherwise. It runs on attach and on each setEnabled call, and also
 * passes the text through the organization branding strings.
 */
package com.belrazo.binder.ui.branding.widget.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.common.framework.R;

/**
 * A branding button with
 * brandable/selector/disable background color
 * N1 /N2/disable fore ground
 */
public abstract class BrandableBgButton extends AppCompatButton {

	/**
	 * Initialized after the superclass constructor returns, so getContext() is available here. It
	 * defaults to mxBg1 and is replaced through setDefaultDisableColor.
	 */
	private int disabledBackgroundColor = ContextCompat.getColor(getContext(), R.color.mxBg1);

	public BrandableBgButton(Context context) {
		super(context);
	}

	public BrandableBgButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BrandableBgButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected abstract Drawable getNormalBgDrawable();

	protected abstract Drawable getPressedBgDrawalbe();

	protected abstract int getNormalFgColor();

	protected abstract int getPressedFgColor();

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

	protected void refresh() {
		if (!TextUtils.isEmpty(getText())) {
			setText(OrgBranding.getInstance().getBrandingString(getText().toString()));
		}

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
			// A single color is used here rather than a selector, so a disabled button shows no
			// pressed feedback in its text.
			setTextColor(ContextCompat.getColor(ApplicationDelegate.getContext(), R.color.button_text_disabled));
		}
	}

	protected Drawable getDisabledBgDrawable() {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(disabledBackgroundColor);
		drawable.setCornerRadius(getResources().getDimension(R.dimen.brandable_button_corner));
		return drawable;
	}

	/**
	 * This does not refresh by itself, so the new color shows only after the next attach or
	 * setEnabled call.
	 */
	public void setDefaultDisableColor(int color) {
		disabledBackgroundColor = color;
	}
}
