/*
 * Shows a page background bitmap that can be zoomed and panned through gesture callbacks. scaleTo
 * and doubleTap set mScale and call zoomTo, while scrollBy goes through panBy, which limits the
 * shift so a scaled image's edges stay at or beyond the view's edges. A base matrix fits the page
 * size into the view; it is rebuilt on layout, on page size change and on a new bitmap. Each
 * getImageViewMatrix call joins that base with the supplementary matrix and hands the result to
 * registered listeners.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;

import com.belrazo.binder.ui.annotation.pageview.common.ImageViewTouchBase;

import java.util.ArrayList;
import java.util.List;

/**
 * BackgroundILayer / 实现背景图的缩放/移动逻辑
 */
public class BackgroundLayer extends ImageViewTouchBase implements IBackgroundLayer {
    private float pageWidth;

    private float pageHeight;

    /**
     * Fits and centres the page in the view; it is joined with mSuppMatrix when the display matrix
     * is read.
     */
    private Matrix baseMatrix = new Matrix();

    private Matrix combinedMatrix = new Matrix();

    /**
     * Called on every getImageViewMatrix, not only when the matrix actually changes.
     */
    private List<ILayer.MatrixListener> matrixListeners = new ArrayList<>();

    /**
     * Last requested zoom level, never below 1; doubleTap reads it to choose the next step.
     */
    public float mScale;

    public BackgroundLayer(Context context) {
        super(context);
    }

    public BackgroundLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean scaleTo(float lastK, float focusX, float focusY, float k) {
        if (mBitmapDisplayed != null && mBitmapDisplayed.getBitmap() != null) {
            Log.d("BackgroundILayer", "scaleTo() called with: scaleFactor = [" + lastK + "], " +
                    "focusX = [" + focusX + "], focusY = [" + focusY + "], deltaFactor = [" + k + "]");

            // Zooming out below the fitted size is refused, so lastK 0.8 gives mScale 1; k is only
            // logged.
            if (lastK >= 1.0) {
                mScale = lastK;
            } else {
                mScale = 1.0F;
            }
            zoomTo(mScale, focusX, focusY);
            return true;
        }
        return false;
    }

    @Override
    public boolean scrollBy(float dx, float dy) {
        if (mBitmapDisplayed != null && mBitmapDisplayed.getBitmap() != null) {
            Log.d("BackgroundILayer", "scrollBy() called with: dx = [" + dx + "], dy = [" + dy +
                    "]");
            panBy(dx, dy);
            return true;
        }
        return false;
    }

    @Override
    public boolean doubleTap(float focusX, float focusY) {
        boolean handled = false;
        if (mBitmapDisplayed != null && mBitmapDisplayed.getBitmap() != null) {
            // Double taps cycle 1, 2, 4, then back to 1; for example mScale 3 becomes 4 and mScale
            // 4 becomes 1.
            if (mScale < 2F) {
                mScale = 2F;
            } else if (mScale < 4.0F) {
                mScale = 4.0F;
            } else {
                mScale = 1.0F;
            }

            // Goes through scaleTo so the same bitmap check and lower clamp apply.
            scaleTo(mScale, focusX, focusY, 0F);
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean rotate(int degrees) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(float x, float y) {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Update base matrix since layout size changes
        getProperBaseMatrix(pageWidth, pageHeight, baseMatrix);
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onScaleBegin() {

    }

    @Override
    public void onScaleEnd() {

    }

    @Override
    public void setPageSize(float pageWidth, float pageHeight) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        // Update base matrix whenever page size changes
        getProperBaseMatrix(this.pageWidth, this.pageHeight, baseMatrix);
    }

    protected void getProperBaseMatrix(float width, float height, Matrix matrix) {
        float w = getWidth();
        float h = getHeight();
        matrix.reset();
        // Takes the smaller of the width and height ratios, each capped at mMaxScale; a 1000x800
        // view and 500x1000 page give min(2, 0.8) = 0.8 if mMaxScale is at least 0.8, then offsets
        // (1000-400)/2 = 300 and (800-800)/2 = 0.
        float scale = Math.min(Math.min(w / width, mMaxScale), Math.min(h / height, mMaxScale));
        matrix.postScale(scale, scale);
        matrix.postTranslate((w - (width * scale)) / 2F, (h - (height * scale)) / 2F);
    }

    @Override
    protected void panBy(float dx, float dy) {
        float transX = getValue(mDisplayMatrix, Matrix.MTRANS_X);
        float transY = getValue(mDisplayMatrix, Matrix.MTRANS_Y);
        float scaleX = getValue(mDisplayMatrix, Matrix.MSCALE_X);
        float maxX = scaleX * mBitmapDisplayed.getDisplayWidth();
        // An image no wider than the view cannot move sideways.
        if (mThisWidth >= maxX) {
            dx = 0.0F;
        } else {
            // Keeps transX+dx between mThisWidth-maxX and 0; with view 1000, maxX 1500 and transX
            // -200 the range is -300 to 200, so dx 500 becomes 200.
            float maxLeft = mThisWidth - maxX - transX;
            float maxRight = -transX;
            if (dx < maxLeft) {
                dx = maxLeft;
            }
            if (dx > maxRight) {
                dx = maxRight;
            }
        }

        // The vertical extent uses the X scale factor too.
        float maxY = scaleX * mBitmapDisplayed.getDisplayHeight();
        if (mThisHeight >= maxY) {
            dy = 0.0F;
        } else {
            float maxUp = mThisHeight - maxY - transY;
            float maxDown = -transY;
            if (dy < maxUp) {
                dy = maxUp;
            }
            if (dy > maxDown) {
                dy = maxDown;
            }
        }
        super.panBy(dx, dy);
    }

    @Override
    protected Matrix getImageViewMatrix() {
        super.getImageViewMatrix();
        combinedMatrix.set(baseMatrix);
        // The same combinedMatrix instance goes to every listener and is overwritten on the next
        // call, while the method still returns mDisplayMatrix.
        combinedMatrix.postConcat(mSuppMatrix);
        for (ILayer.MatrixListener listener : matrixListeners) {
            listener.onDisplayMatrixChanged(combinedMatrix);
        }
        return mDisplayMatrix;
    }

    @Override
    public void addMatrixListener(ILayer.MatrixListener listener) {
        matrixListeners.add(listener);
    }

    @Override
    public boolean isScaled() {
        // The 1.01 margin counts scales within float noise of 1 as unscaled.
        return getScale(mSuppMatrix) > 1.01;
    }

    @Override
    protected float maxZoom() {
        // Caps zoom at 8, above the double-tap top step of 4.
        return 8F;
    }

    @Override
    public void setImageBitmapResetBase(final Bitmap bitmap,
                                        final boolean resetSupp, int degrees) {
        // The base matrix is rebuilt before the base class installs the new bitmap.
        getProperBaseMatrix(pageWidth, pageHeight, baseMatrix);
        super.setImageBitmapResetBase(bitmap, resetSupp, degrees);
    }
}
