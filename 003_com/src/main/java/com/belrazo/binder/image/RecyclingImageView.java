package com.belrazo.binder.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An {@link android.widget.ImageView} that detects when it is added to or removed from the
 * view hierarchy so that an attached bitmap can be recycled if it is no longer in use.
 */
public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // This has been detached from Window so clear the drawable.
        setImageDrawable(null);

        super.onDetachedFromWindow();
    }

    /*Overrides ImageView#setImageDrawable(), setting the drawable, notifying the new drawable
    that it is being displayed and the old one that it no longer is.
      @param drawable The drawable to display.*/
    @Override
    public void setImageDrawable(Drawable drawable) {
        // Keep hold of previous Drawable.
        final Drawable previousDrawable = getDrawable();

        // Call super to set new Drawable.
        super.setImageDrawable(drawable);

        // Notify new Drawable that it is being displayed.
        updateDrawableCount(drawable, true);

        // Notify old Drawable that it is no longer being displayed.
        updateDrawableCount(previousDrawable, false);
    }

    /**
     * Null and non-counting drawables are ignored. setImageDrawable counts the new drawable before
     * releasing the old one, so setting the same drawable again never lets its count reach zero in
     * between.
     */
    private static void updateDrawableCount(Drawable drawable, boolean displayed) {
        if (drawable instanceof CountingBitmapDrawable) {
            ((CountingBitmapDrawable) drawable).setDisplayed(displayed);
        } else if (drawable instanceof LayerDrawable) {
            // Use recursion to descend into nested LayerDrawables.
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            // Each layer is counted separately, so a bitmap in several layers gets one count per
            // layer.
            int n = layerDrawable.getNumberOfLayers();
            for (int i = 0; i < n; i++) {
                updateDrawableCount(layerDrawable.getDrawable(i), displayed);
            }
        }
    }
}
