/*
 * Abstract image view that recolors its image through a color filter chosen by its enabled state.
 * Subclasses give the normal filter, and the organization branding supplies the disabled one. The
 * filter is reapplied on every drawable state change.
 */
package com.belrazo.binder.ui.branding.widget.base;

import android.content.Context;
import android.graphics.ColorFilter;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;

/**
 * base class for any branding color filtered ImageView
 * N1/disable state
 */
public abstract class BrandableImageView extends AppCompatImageView {
	public BrandableImageView(Context context) {
		super(context);
	}

	public BrandableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BrandableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected abstract ColorFilter getNormalColorFilter();

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		refresh();
	}

	/**
	 * Subclasses can call this after their normal filter changes, rather than waiting for a state
	 * change.
	 */
	protected void refresh() {
		if (isEnabled()) {
			setColorFilter(getNormalColorFilter());
		} else {
			setColorFilter(OrgBranding.getInstance().getDisabledColorFilter());
		}
	}
}
