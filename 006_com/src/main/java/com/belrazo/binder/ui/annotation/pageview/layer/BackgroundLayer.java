/*
 * Shows the page image and handles zoom and pan for the page. It also keeps a second matrix, base
 * times supplementary, for vector content drawn over the page. Zoom is held between 1 and 8, and
 * panning is clamped so the image edges never move inside the view. Every display-matrix rebuild
 * pushes the vector matrix to the registered MatrixListeners.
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

public class BackgroundLayer extends ImageViewTouchBase implements IBackgroundLayer {

    private static final String TAG = "BackgroundILayer";
    private float mPageWidth;
    private float mPageHeight;
    private List<MatrixListener> mMatrixListeners = new ArrayList<>();
    /**
     * Public so PageViewBase can copy it back. It stays 0 until the first scaleTo or doubleTap.
     */
    public float mScale;

    public BackgroundLayer(Context context) {
        super(context);
    }

    public BackgroundLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean scaleTo(float scaleFactor, float focusX, float focusY, float deltaFactor) {
        // Returning false without a bitmap lets PageViewBase offer the gesture to the next layer.
        if (mBitmapDisplayed == null || mBitmapDisplayed.getBitmap() == null) {
            return false;
        }
        Log.d(TAG, "scaleTo() called with: " + "scaleFactor = [" + scaleFactor + "], focusX = [" + focusX + "], focusY = [" + focusY + "], deltaFactor = [" + deltaFactor + "]");

        // Pinching below 1 is clamped: a factor of 0.7 zooms to 1.
        if (scaleFactor >= 1) {
            mScale = scaleFactor;
        } else {
            mScale = 1;
        }

        zoomTo(mScale, focusX, focusY);
        return true;
    }

    @Override
    public boolean scrollBy(float dx, float dy) {
        if (mBitmapDisplayed == null || mBitmapDisplayed.getBitmap() == null) {
            return false;
        }
        Log.d(TAG, "scrollBy() called with: " + "dx = [" + dx + "], dy = [" + dy + "]");
        panBy(dx, dy);
        return true;
    }

    @Override
    public boolean doubleTap(float x, float y) {
        if (mBitmapDisplayed == null || mBitmapDisplayed.getBitmap() == null) {
            return false;
        }
        // Steps through a cycle of zoom levels, 1 to 2 to 4 and back to 1. A scale of 1.5 becomes
        // 2, 3 becomes 4, and 4 or more resets to 1.
        if (mScale < 2) {
            mScale = 2;
        } else if (mScale < 4) {
            mScale = 4;
        } else {
            mScale = 1;
        }
        scaleTo(mScale, x, y, 0);
        return true;
    }

    @Override
    public boolean rotate(int rotation) {
        // Returns false for rotation and taps, so those gestures fall through to later layers.
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(float x, float y) {
        return false;
    }

    @Override
    public void onScaleBegin() {

    }

    @Override
    public void onScaleEnd() {

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The base matrix depends on getWidth and getHeight, so it is rebuilt each time layout may
        // have changed them.
        getProperBaseMatrix(mPageWidth, mPageHeight, mSvgBaseMatrix);
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void setPageSize(float width, float height) {
        mPageWidth = width;
        mPageHeight = height;
        getProperBaseMatrix(mPageWidth, mPageHeight, mSvgBaseMatrix);
    }

    protected void getProperBaseMatrix(float w, float h, Matrix matrix) {

        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float widthScale, heightScale, scale;

        matrix.reset();

        // Fits the page inside the view without going over mMaxScale, then centres it. For
        // example, a view of 1000×800 and a page of 500×500 give scales 2 and 1.6, so 1.6 is used
        // with a translation of (100, 0). Before setPageSize the page sizes are 0, and the float
        // divisions give infinity or NaN rather than throwing.
        widthScale = Math.min(viewWidth / w, mMaxScale);
        heightScale = Math.min(viewHeight / h, mMaxScale);

        scale = Math.min(widthScale, heightScale);

        matrix.postScale(scale, scale);
        matrix.postTranslate((viewWidth - (w * scale)) / 2F, (viewHeight - (h * scale)) / 2F);

    }

    @Override
    protected void panBy(float dx, float dy) {
        float translateX = getValue(mDisplayMatrix, Matrix.MTRANS_X);
        float translateY = getValue(mDisplayMatrix, Matrix.MTRANS_Y);
        float scale = getValue(mDisplayMatrix, Matrix.MSCALE_X);
        float currentImageWidth = mBitmapDisplayed.getWidth() * scale;
        float currentImageHeight = mBitmapDisplayed.getHeight() * scale;

        // If the image fits the view, the pan is dropped. Otherwise the pan is bounded. For
        // example, with a view of 1000, an image of 1500 and translateX -200, dx is limited to
        // -300..200, which keeps translateX within -500..0.
        if (mThisWidth >= currentImageWidth) {
            dx = 0;
        } else {
            float min = mThisWidth - currentImageWidth - translateX;
            float max = -translateX;
            if (dx < min) {
                dx = min;
            }
            if (dx > max) {
                dx = max;
            }
        }

        if (mThisHeight >= currentImageHeight) {
            dy = 0;
        } else {
            float min = mThisHeight - currentImageHeight - translateY;
            float max = -translateY;
            if (dy < min) {
                dy = min;
            }
            if (dy > max) {
                dy = max;
            }
        }
        super.panBy(dx, dy);
    }

    //Svg related matrix

    private Matrix mSvgBaseMatrix = new Matrix();
    /**
     * mSvgDisplayMatrix is reused on every rebuild, so a listener that needs the value later must
     * copy it.
     */
    private Matrix mSvgDisplayMatrix = new Matrix();

    @Override
    protected Matrix getImageViewMatrix() {
        super.getImageViewMatrix();
        mSvgDisplayMatrix.set(mSvgBaseMatrix);
        // postConcat applies the page-fit base matrix first and the user zoom and pan in
        // mSuppMatrix after it.
        mSvgDisplayMatrix.postConcat(mSuppMatrix);
        for (MatrixListener listener : mMatrixListeners) {
            listener.onDisplayMatrixChanged(mSvgDisplayMatrix);
        }
        // Returns the field mDisplayMatrix, not the value of the super call.
        return mDisplayMatrix;
    }


    @Override
    public void addMatrixListener(MatrixListener listener) {
        mMatrixListeners.add(listener);
    }

    @Override
    public boolean isScaled() {
        // Scales up to 1.01 count as unscaled, so slight float drift after zooming back to 1 is
        // ignored.
        return getScale(mSuppMatrix) > 1.01;
    }

    @Override
    protected float maxZoom() {
        return 8;
    }

    @Override
    public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp, int imageRotation) {
        // The vector base matrix is refreshed before the new bitmap is set.
        getProperBaseMatrix(mPageWidth, mPageHeight, mSvgBaseMatrix);
        super.setImageBitmapResetBase(bitmap, resetSupp, imageRotation);
    }
}
