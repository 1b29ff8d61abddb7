package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.belrazo.binder.ui.drawable.RecyclingBitmapDrawable;

/**
 * Tells RecyclingBitmapDrawables when this view starts or stops showing them.
 */
public class RecyclingImageView extends AppCompatImageView {

	public RecyclingImageView(final Context context) {
		super(context);
	}

	public RecyclingImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public RecyclingImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Notifies the drawable, if it is a RecyclingBitmapDrawable or a LayerDrawable
	 * containing such drawables, whether it is being displayed.
	 *
	 * @param drawable The drawable to notify
	 * @param isDisplayed Whether or not the drawable is being displayed
	 */
	private static void setDrawableDisplayed(final Drawable drawable, final boolean isDisplayed) {
		// Null and other drawable types fail both checks and are ignored.
		if (drawable instanceof RecyclingBitmapDrawable) {
			// The drawable is a RecyclingBitmapDrawable, so notify it
			((RecyclingBitmapDrawable) drawable).setIsDisplayed(isDisplayed);
		} else if (drawable instanceof LayerDrawable) {
			// The drawable is a LayerDrawable, so recurse on each layer
			LayerDrawable layerDrawable = (LayerDrawable) drawable;
			// Layers can themselves be LayerDrawables, so the recursion also reaches nested ones.
			for (int i = 0, z = layerDrawable.getNumberOfLayers(); i < z; i++) {
				setDrawableDisplayed(layerDrawable.getDrawable(i), isDisplayed);
			}
		}
	}

	/**
	 * Clearing the drawable marks the old one as no longer displayed before the view leaves the
	 * window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		// This has been detached from Window, so clear the drawable
		setImageDrawable(null);
		super.onDetachedFromWindow();
	}

	@Override
	public void setImageDrawable(final Drawable drawable) {
		// Keep hold of previous Drawable
		final Drawable previousDrawable = getDrawable();
		
		// The previous drawable must be read before this call replaces it. The new drawable is
		// marked before the old is unmarked, so re-setting the same drawable is never left
		// undisplayed in between.
		super.setImageDrawable(drawable);

		// Notify new Drawable that it is being displayed
		setDrawableDisplayed(drawable, true);

		// Notify old Drawable that it is no longer being displayed
		setDrawableDisplayed(previousDrawable, false);
	}
}
