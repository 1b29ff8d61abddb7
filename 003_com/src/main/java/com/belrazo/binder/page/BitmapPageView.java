/*
 * Gives a page a plain white bitmap as its background image, sized from the page model, and frees
 * that bitmap when the page is released. loadBackgroundImage recycles any earlier bitmap before
 * allocating a new one, so at most one bitmap is held; releasePage recycles it, clears the image
 * view and resets the current page.
 */
package com.belrazo.binder.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.belrazo.binder.util.PageUtils;
import com.belrazo.binder.util.ViewRecycler;

public class BitmapPageView extends BasePageView {

    protected Bitmap bitmap;

    public BitmapPageView(Context context) {
        super(context);
    }

    @Override
    protected void loadBackgroundImage(boolean forceRecreateImage) {
        // A zero width means the size has not been resolved yet, so it is read from the model
        // once; a model with no size leaves it at zero.
        if (pageSize.width == 0 && this.pageModel != null) {
            pageSize = PageUtils.getPageSize(this.pageModel);
        }
        // With no usable size nothing is allocated and the image view keeps its previous bitmap.
        if (pageSize.width > 0) {
            try {
                ViewRecycler.recycleBitmap(bitmap);
                // Cleared before allocating so that, if createBitmap throws, the field does not
                // point at the recycled bitmap.
                bitmap = null;
                // RGB_565 takes two bytes per pixel, so a 1000 by 1400 page needs 2,800,000 bytes.
                bitmap = Bitmap.createBitmap((int) pageSize.width, (int) pageSize.height, Bitmap.Config.RGB_565);
                bitmap.eraseColor(Color.WHITE);
                pageImageView.getImageView().setImageBitmap(bitmap);
            } catch (OutOfMemoryError ignored) {
                // the old bitmap is already recycled, so the view must not keep drawing it
                pageImageView.getImageView().setImageBitmap(null);
                // reclaim memory after the failed allocation
                System.gc();
            }
        }
    }

    @Override
    protected void releasePage() {
        ViewRecycler.recycleBitmap(bitmap);
        bitmap = null;
        ViewRecycler.clearImage(pageImageView.getImageView());
        clearCurrentPage();
    }
}
