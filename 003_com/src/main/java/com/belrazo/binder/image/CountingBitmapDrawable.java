package com.belrazo.binder.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.belrazo.binder.util.Logger;

/**
 * A {@link BitmapDrawable} that tracks its usage and how often it's being displayed.
 */

public class CountingBitmapDrawable extends BitmapDrawable {

    // The number of places that the image is being displayed.
    private int displayCount = 0;

    // The number of places that the image is being cached.
    private int cacheCount;

    // Set to true once the drawable has been displayed; recycling only happens after that.
    private boolean cached = false;

    /**
     * Sets whether this drawable is being displayed by an {@link android.widget.ImageView} or
     * equivalent.
     *
     * @param isDisplayed Whether the asset is being displayed or removed from display.
     */
    public void setDisplayed(boolean isDisplayed) {
        // Every change is followed by a recycle check, so the bitmap is recycled as soon as both
        // counts reach zero.
        synchronized (this) {
            if (isDisplayed) {
                ++displayCount;
                cached = true;
            } else {
                --displayCount;
            }
        }
        recycleIfUnused();
    }

    /**
     * If the drawable is not currently being displayed or cached, then recycle the image, if it's
     * valid.
     */
    private synchronized void recycleIfUnused() {
        // A drawable that was never displayed is never recycled, and a recycled bitmap is not
        // recycled twice. Once recycled, this drawable's bitmap cannot be drawn again.
        if (cacheCount <= 0 && displayCount <= 0 && cached && isBitmapValid()) {
            Logger.debug("CountingBitmapDrawable", "No longer being used or cached so recycling. " + toString());
            getBitmap().recycle();
        }
    }

    private synchronized boolean isBitmapValid() {
        Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }

}
