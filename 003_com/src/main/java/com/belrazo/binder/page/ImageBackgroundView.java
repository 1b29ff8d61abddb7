/*
 * Page view that shows a page's background as a decoded bitmap in the inherited image layer.
 * loadBackgroundImage picks a path from the page model and decodes it, only when that path differs
 * from the one already shown. A normal load is sampled to the maximum page size; a full-image
 * request on an image page decodes the original at full resolution. releasePage frees the bitmap
 * and forgets the path, so the next load decodes again.
 */
package com.belrazo.binder.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.image.ImageResizer;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.ViewRecycler;

public class ImageBackgroundView extends BasePageView {
    private static final String TAG = ImageBackgroundView.class.getSimpleName();

    /**
     * Bitmap, path of background image
     */
    private String backgroundImagePath;
    /**
     * Owned by this view; it is recycled before a new decode and on release.
     */
    private Bitmap backgroundBitmap;

    /**
     * getBackgroundImageScale reports this field, which nothing in this class changes from 1.0.
     */
    private float backgroundImageScale = 1.0f;

    public ImageBackgroundView(Context context) {
        super(context);
    }

    @Override
    protected void loadBackgroundImage(boolean requestFullImage) {

        if (pageModel == null) {
            return;
        }
        // Default path; on a full-image request for an image page it is replaced below by the
        // original image, when one is available.
        String bgImagePath = pageModel.getBackgroundOrLoad();

        if (requestFullImage) {
            // For image pages, load the full-resolution image.
            if (pageModel.getPageType() == BinderTypes.PageType.PAGE_TYPE_IMAGE) {
                String uri = pageModel.loadOriginalImage(false);
                if (uri != null) {
                    bgImagePath = uri;
                }
            }
        }

        // The path is compared, not the pixels. The path is recorded before decoding; a decode
        // that runs out of memory clears it so the same path is tried again on the next load.
        if (TextUtils.equals(backgroundImagePath, bgImagePath)) {
            return;
        }
        backgroundImagePath = bgImagePath;

        // A null or empty path is recorded as current but leaves the existing bitmap and image
        // untouched.
        if (!TextUtils.isEmpty(bgImagePath)) {
            try {
                // The old bitmap is released and collection requested before decoding, so both
                // bitmaps do not have to fit in memory at once.
                ViewRecycler.recycleBitmap(backgroundBitmap);
                backgroundBitmap = null;
                System.gc();
                if (requestFullImage) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = false;
                    backgroundBitmap = BitmapFactory.decodeFile(bgImagePath, opts);
                } else {
                    // Scaled-down decode bounded by the largest page size.
                    backgroundBitmap = ImageResizer.decodeSampledBitmap(bgImagePath,
                            (int) maxPageSize.width, (int) maxPageSize.height);
                }
                Logger.warn(TAG, "showBackground decodeFile=" + bgImagePath + " width="
                        + maxPageSize.width);
                pageImageView.getImageView().setImageBitmap(backgroundBitmap);
                Logger.debug(TAG, "showBackground background is set!!! path=" + bgImagePath);
            } catch (OutOfMemoryError e) {
                Logger.error(TAG, "showBackground OutOfMemoryError e=" + e.getMessage() + " stack="
                        + e.toString());
                // After a failed decode the image view is cleared, since the old bitmap was
                // already recycled above.
                pageImageView.getImageView().setImageBitmap(null);
                backgroundImagePath = null;
                System.gc();
            }
        }
    }

    @Override
    public float getBackgroundImageScale() {
        return backgroundImageScale;
    }

    @Override
    protected void releasePage() {
        Logger.debug(TAG, "cleanUp this=" + this + " mBackgroundImagePath=" + backgroundImagePath);
        ViewRecycler.recycleBitmap(backgroundBitmap);
        backgroundBitmap = null;
        ViewRecycler.clearImage(pageImageView.getImageView());

        // Clearing the path makes the next loadBackgroundImage decode again, even for the same
        // path.
        backgroundImagePath = null;

        clearCurrentPage();

        if (null != textWindow) {
            textWindow.closeTextWindow();
        }
    }
}
