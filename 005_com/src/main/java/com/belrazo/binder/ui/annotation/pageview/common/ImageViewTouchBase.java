package com.belrazo.binder.ui.annotation.pageview.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belrazo.binder.ui.annotation.pageview.zoom.RotatableBitmap;

/**
 * An image view that shows one bitmap fitted into the view (the base matrix) and zoomed and
 * panned by the user (the supplementary matrix). The display matrix is the base matrix followed
 * by the supplementary one.
 */
public abstract class ImageViewTouchBase extends ImageView {
    private Matrix mBaseMatrix = new Matrix();
    protected Matrix mSuppMatrix = new Matrix();
    protected final Matrix mDisplayMatrix = new Matrix();
    private final float[] mMatrixValues = new float[9];
    protected final RotatableBitmap mBitmapDisplayed = new RotatableBitmap(null);
    protected int mThisWidth = -1;
    protected int mThisHeight = -1;
    /**
     * The fit scale never goes above this, so a small bitmap is not blown up more than 3 times.
     */
    protected float mMaxScale = 3.0f;
    private float mMaxZoom;
    /**
     * A bitmap set before the view has a size is applied on the next layout.
     */
    private Runnable mOnLayoutRunnable = null;

    public ImageViewTouchBase(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mThisWidth = right - left;
        mThisHeight = bottom - top;
        Runnable r = mOnLayoutRunnable;
        if (r != null) {
            mOnLayoutRunnable = null;
            r.run();
        }
        if (mBitmapDisplayed.getBitmap() != null) {
            getProperBaseMatrix(mBitmapDisplayed, mBaseMatrix);
            setImageMatrix(getImageViewMatrix());
        }
    }

    public void clear() {
        setImageBitmapResetBase(null, true);
    }

    public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
        setImageBitmapResetBase(bitmap, resetSupp, 0);
    }

    /**
     * Shows the bitmap turned by rotation degrees. resetSupp drops the user's zoom and pan.
     */
    public void setImageBitmapResetBase(final Bitmap bitmap, final boolean resetSupp, final int rotation) {
        if (getWidth() <= 0) {
            mOnLayoutRunnable = new Runnable() {
                @Override
                public void run() {
                    setImageBitmapResetBase(bitmap, resetSupp, rotation);
                }
            };
            return;
        }

        super.setImageBitmap(bitmap);
        Drawable d = getDrawable();
        if (d != null) {
            d.setDither(true);
        }
        mBitmapDisplayed.setBitmap(bitmap);
        mBitmapDisplayed.setRotation(rotation);
        if (bitmap != null) {
            getProperBaseMatrix(mBitmapDisplayed, mBaseMatrix);
        } else {
            mBaseMatrix.reset();
        }
        if (resetSupp) {
            mSuppMatrix.reset();
        }
        setImageMatrix(getImageViewMatrix());
        mMaxZoom = maxZoom();
    }

    public void resetSuppMatrix() {
        mSuppMatrix.reset();
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * Fits the bitmap into the view, centred, keeping its aspect ratio.
     */
    private void getProperBaseMatrix(RotatableBitmap bitmap, Matrix matrix) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float w = bitmap.getDisplayWidth();
        float h = bitmap.getDisplayHeight();
        matrix.reset();
        float scale = Math.min(Math.min(viewWidth / w, mMaxScale), Math.min(viewHeight / h, mMaxScale));
        matrix.postConcat(bitmap.getRotateMatrix());
        matrix.postScale(scale, scale);
        matrix.postTranslate((viewWidth - w * scale) / 2F, (viewHeight - h * scale) / 2F);
    }

    /**
     * The returned matrix is only valid until the next call.
     */
    protected Matrix getImageViewMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        return mDisplayMatrix;
    }

    protected float getValue(Matrix matrix, int whichValue) {
        matrix.getValues(mMatrixValues);
        return mMatrixValues[whichValue];
    }

    protected float getScale(Matrix matrix) {
        return getValue(matrix, Matrix.MSCALE_X);
    }

    /**
     * The largest user zoom: four times the zoom at which one bitmap pixel fills one view pixel.
     */
    protected float maxZoom() {
        if (mBitmapDisplayed.getBitmap() == null) {
            return 1F;
        }
        float fw = (float) mBitmapDisplayed.getDisplayWidth() / (float) mThisWidth;
        float fh = (float) mBitmapDisplayed.getDisplayHeight() / (float) mThisHeight;
        return Math.max(fw, fh) * 4;
    }

    /**
     * Zooms to scale about the given point, then moves the bitmap back so no gap opens at an edge
     * and a bitmap smaller than the view stays centred.
     */
    protected void zoomTo(float scale, float centerX, float centerY) {
        if (scale > mMaxZoom) {
            scale = mMaxZoom;
        }
        float oldScale = getScale(mSuppMatrix);
        float deltaScale = scale / oldScale;
        mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
        center();
    }

    private void center() {
        if (mBitmapDisplayed.getBitmap() == null) {
            return;
        }
        RectF rect = new RectF(0, 0, mBitmapDisplayed.getBitmap().getWidth(),
                mBitmapDisplayed.getBitmap().getHeight());
        getImageViewMatrix().mapRect(rect);
        float height = rect.height();
        float width = rect.width();
        float deltaX = 0;
        float deltaY = 0;

        int viewHeight = getHeight();
        if (height < viewHeight) {
            deltaY = (viewHeight - height) / 2 - rect.top;
        } else if (rect.top > 0) {
            deltaY = -rect.top;
        } else if (rect.bottom < viewHeight) {
            deltaY = viewHeight - rect.bottom;
        }

        int viewWidth = getWidth();
        if (width < viewWidth) {
            deltaX = (viewWidth - width) / 2 - rect.left;
        } else if (rect.left > 0) {
            deltaX = -rect.left;
        } else if (rect.right < viewWidth) {
            deltaX = viewWidth - rect.right;
        }
        mSuppMatrix.postTranslate(deltaX, deltaY);
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * Moves the bitmap without any clamping.
     */
    protected void panBy(float dx, float dy) {
        mSuppMatrix.postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }
}
