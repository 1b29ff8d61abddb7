/*
 * Abstract base for buttons whose text and compound drawables share one color state list.
 * Subclasses give the enabled text color, and getDisabledTextColor can be overridden. The list is
 * built once, lazily, from the constructor and set as the text color. On every drawable state
 * change the same list tints each compound drawable. Button text is passed through the
 * organization branding strings once, when the view is attached.
 */
package com.belrazo.binder.ui.branding.widget.base;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.common.framework.R;

/**
 * base class for any branding font color button
 * N1/disable state
 */
public abstract class BrandableButton extends AppCompatButton {

	/**
	 * Built on first use and kept afterwards, so later changes to the color getters are not picked
	 * up.
	 */
	private ColorStateList colorStateList;

	public BrandableButton(Context context) {
		super(context);
		applyTextColor();
	}

	public BrandableButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTextColor();
	}

	public BrandableButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyTextColor();
	}

	/**
	 * Called from the constructors through applyTextColor, before a subclass's own fields are
	 * initialized. An implementation must not rely on its instance fields.
	 */
	protected abstract int getNormalTextColor();

	protected abstract ColorFilter getNormalColorFilter();

	protected int getDisabledTextColor() {
		return ContextCompat.getColor(getContext(), R.color.mxGrey20);
	}

	private void applyTextColor() {
		super.setTextColor(getColorStateList());
	}

	private ColorStateList getColorStateList() {
		if (colorStateList == null) {
			int[] colors = new int[2];
			colors[0] = getNormalTextColor();
			colors[1] = getDisabledTextColor();
			// ColorStateList takes the first matching entry. The empty second state matches
			// anything, so an enabled view gets colors[0] and all others get colors[1].
			int[][] states = new int[2][];
			states[0] = new int[] { android.R.attr.state_enabled };
			states[1] = new int[] {};
			colorStateList = new ColorStateList(states, colors);
		}
		return colorStateList;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (!TextUtils.isEmpty(getText())) {
			setText(OrgBranding.getInstance().getBrandingString(getText().toString()));
		}

	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Compound drawables come in left, top, right, bottom order, and each one present is
		// tinted with the text color list so icons follow the enabled state.
		Drawable[] drawables = super.getCompoundDrawables();
		if (drawables != null) {
			if (drawables != null && drawables.length > 0 && drawables[0] != null) {
				AndroidUtils.tint(drawables[0], getColorStateList());
			}
			if (drawables != null && drawables.length > 1 && drawables[1] != null) {
				AndroidUtils.tint(drawables[1], getColorStateList());
			}
			if (drawables != null && drawables.length > 2 && drawables[2] != null) {
				AndroidUtils.tint(drawables[2], getColorStateList());
			}
			if (drawables != null && drawables.length > 3 && drawables[3] != null) {
				AndroidUtils.tint(drawables[3], getColorStateList());
			}
		}
	}
}
