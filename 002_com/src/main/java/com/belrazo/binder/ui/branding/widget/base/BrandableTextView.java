/*
 * Abstract text view whose text color and compound drawable filters follow its enabled state.
 * Subclasses give the enabled text color and filter. When disabled, the text uses mxGrey40 and the
 * drawables use the organization branding disabled filter. Both are applied on attach and on every
 * setEnabled call, and the text is passed through the branding strings once on attach.
 */
package com.belrazo.binder.ui.branding.widget.base;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.common.framework.R;

/**
 * base class for any branding font color TextView
 * N1/disable state
 */
public abstract class BrandableTextView extends AppCompatTextView {
	public BrandableTextView(Context context) {
		super(context);
	}

	public BrandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BrandableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected abstract int getNormalTextColor();

	protected abstract ColorFilter getNormalColorFilter();
	
	/**
	 * Sets a single color, not a state list, so it must be called again whenever the enabled state
	 * changes.
	 */
	private void refreshTextColor() {
		if (isEnabled()) {
			super.setTextColor(getNormalTextColor());
		} else {
			super.setTextColor(getResources().getColor(R.color.mxGrey40));
		}
	}

	private void applyCompoundColorFilters() {
		Drawable[] drawables = super.getCompoundDrawables();
		if (drawables == null) {
			return;
		}

		// The filter is chosen once and applied to all four compound drawables, in left, top,
		// right, bottom order.
		ColorFilter cf;
		if (isEnabled()) {
			cf = getNormalColorFilter();
		} else {
			cf = OrgBranding.getInstance().getDisabledColorFilter();
		}

		// Apply the color filter if the drawable isn't null
		if (drawables != null && drawables.length > 0 && drawables[0] != null) {
			drawables[0].setColorFilter(cf);
		}
		if (drawables != null && drawables.length > 1 && drawables[1] != null) {
			drawables[1].setColorFilter(cf);
		}
		if (drawables != null && drawables.length > 2 && drawables[2] != null) {
			drawables[2].setColorFilter(cf);
		}
		if (drawables != null && drawables.length > 3 && drawables[3] != null) {
			drawables[3].setColorFilter(cf);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		refreshTextColor();
		applyCompoundColorFilters();

		// Runs after the colors are applied and only on attach, so text set later is not branded
		// here.
		if (!TextUtils.isEmpty(getText())) {
			setText(OrgBranding.getInstance().getBrandingString(getText().toString()));
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// Both refreshes are repeated here because neither text color nor filters respond to state
		// changes by themselves.
		refreshTextColor();
		applyCompoundColorFilters();
	}
}
