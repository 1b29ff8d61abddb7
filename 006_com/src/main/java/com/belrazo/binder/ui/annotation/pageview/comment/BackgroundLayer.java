/*
 * Displays the page bitmap and turns gestures into zoom and pan on the inherited ZoomImageView
 * matrices. Pinch zoom is clamped to at least 1, double tap steps the zoom 2, 4, then back to 1,
 * and panning is limited so the image edges stay within the view. The page is fitted into the view
 * through baseMatrix2, which is rebuilt on layout, on setPageSize and before a new bitmap is set.
 * Each getDisplayMatrix call combines baseMatrix2 with the inherited suppMatrix and sends the
 * result to the registered matrix listeners.
 */
package com.belrazo.binder.ui.annotation.pageview.comment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.belrazo.binder.todo.AnnotationListener;
import com.belrazo.binder.ui.annotation.pageview.zoom.ZoomImageView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class BackgroundLayer extends ZoomImageView implements AnnotationListener {

    /**
     * Page size in page units, kept so fitToView can be rerun whenever the view size or bitmap
     * changes.
     */
    private float pageWidth;
    private float pageHeight;

    /**
     * Every listener is called on each getDisplayMatrix call, not only when the matrix actually
     * changes.
     */
    private List<Layer.OnMatrixChangedListener> matrixListeners = new ArrayList<Layer.OnMatrixChangedListener>();
    /**
     * Last zoom level requested; onDoubleTap reads it to choose the next step and onScale
     * overwrites it.
     */
    public float scale;

    public BackgroundLayer(Context context) {
        super(context);
    }

    @Override
    public boolean onScale(float scaleFactor, float focusX, float focusY, float deltaFactor) {
        // With no bitmap loaded, false reports the gesture as not handled and nothing is changed.
        if (bitmap.getBitmap() == null)
            return false;
        Log.d("BackgroundILayer", "scaleTo() called with: scaleFactor = [" + scaleFactor + "], focusX = [" + focusX
                + "], focusY = [" + focusY + "], deltaFactor = [" + deltaFactor + "]");
        // Zoom below 1 is raised to 1, so pinching out cannot shrink the page below its fitted
        // size: 0.6 becomes 1.0, while 3.2 is kept.
        if (scaleFactor >= 1.0)
            scale = scaleFactor;
        else
            scale = 1.0f;
        super.zoomTo(scale, focusX, focusY);
        return true;
    }

    @Override
    public boolean onScroll(float dx, float dy) {
        if (bitmap.getBitmap() == null)
            return false;
        Log.d("BackgroundILayer", "scrollBy() called with: dx = [" + dx + "], dy = [" + dy + "]");
        translateBy(dx, dy);
        return true;
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        if (bitmap.getBitmap() == null)
            return false;
        // Steps the zoom: a scale of 1.5 becomes 2, 2 or 3 becomes 4, and 4 or more wraps back to
        // 1; the result goes through onScale, which applies the same lower clamp.
        if (scale < 2.0f)
            scale = 2.0f;
        else if (scale < 4.0f)
            scale = 4.0f;
        else
            scale = 1.0f;

        onScale(scale, x, y, 0);
        return true;
    }

    @Override
    public boolean onRotate(int degree) {
        return false;
    }

    @Override
    public boolean onLongPress(float x, float y) {
        return false;
    }

    @Override
    public void onTouchDown() {

    }

    @Override
    public void onTouchUp() {

    }

    /**
     * Fits the page into the view before laying out
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The fit depends on getWidth and getHeight, so it is redone here before the superclass
        // lays out with the new size.
        fitToView(pageWidth, pageHeight, baseMatrix2);
        super.onLayout(changed, left, top, right, bottom);
    }

    public void setPageSize(float w, float h) {
        pageWidth = w;
        pageHeight = h;
        // If the view is not laid out yet, its width and height are 0 here, and the fit is redone
        // in onLayout.
        fitToView(pageWidth, pageHeight, baseMatrix2);
    }


    /**
     * Builds a uniform scale from the smaller of the width and height ratios, each capped at
     * maxFitScale, then centres the page. Example, assuming the cap is not reached: a 1000x800
     * view and a 500x1000 page give ratios 2 and 0.8, so the scale is 0.8 and the page becomes
     * 400x800, translated by (300, 0).
     */
    private void fitToView(float width, float height, Matrix matrix) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        matrix.reset();

        float widthScale = Math.min(viewWidth / width, maxFitScale);
        float heightScale = Math.min(viewHeight / height, maxFitScale);
        float scale = Math.min(widthScale, heightScale);

        matrix.postScale(scale, scale);
        matrix.postTranslate((viewWidth - width * scale) / 2F, (viewHeight - height * scale) / 2F);
    }

    @Override
    protected void translateBy(float dx, float dy) {
        // The current translation and scale come from drawMatrix, and the displayed image size is
        // the bitmap size times that scale.
        float displayTranslateX = getMatrixValue(drawMatrix, Matrix.MTRANS_X);
        float displayTranslateY = getMatrixValue(drawMatrix, Matrix.MTRANS_Y);

        final float scale = getMatrixValue(drawMatrix, Matrix.MSCALE_X);
        final float currentImageWidth = bitmap.getWidth() * scale;
        final float currentImageHeight = bitmap.getHeight() * scale;

        // The bounds for dx: the smallest value keeps the image's right edge from moving past the
        // view's right edge, and the largest keeps its left edge from moving past 0. Example: view
        // 1000, image 1500, translateX -200 gives a range of -300 to 200, so a dx of -500 becomes
        // -300.
        float leftToRightRight = viewWidth - currentImageWidth - displayTranslateX;
        float rightToLeftLeft = -displayTranslateX;

        // When the image is no wider than the view, horizontal panning is turned off completely.
        if (viewWidth >= currentImageWidth) {
            dx = 0;
        } else {
            if (dx < leftToRightRight)
                dx = leftToRightRight;
            if (dx > rightToLeftLeft)
                dx = rightToLeftLeft;
        }

        // calculate vertical translate
        float topToBottomTop = viewHeight - currentImageHeight - displayTranslateY;
        // Same clamp on the vertical axis: dy must keep the bottom edge at or below the view
        // bottom and the top edge at or above 0.
        float bottomToTopBottom = -displayTranslateY;

        if (viewHeight >= currentImageHeight) {
            dy = 0;
        } else {
            if (dy < topToBottomTop)
                dy = topToBottomTop;
            if (dy > bottomToTopBottom)
                dy = bottomToTopBottom;
        }
        super.translateBy(dx, dy);
    }


    /**
     * baseMatrix2 holds the page fit; suppMatrix2 is a scratch matrix that each getDisplayMatrix
     * call overwrites and then hands to the listeners.
     */
    private Matrix baseMatrix2 = new Matrix();
    private Matrix suppMatrix2 = new Matrix();

    /**
     * Get displayed image matrix
     */
    @Override
    protected Matrix getDisplayMatrix() {

        // The superclass call runs for its side effects and its return value is discarded;
        // drawMatrix is what this method returns.
        super.getDisplayMatrix();

        // combine the base matrix2 with the supp matrix
        suppMatrix2.set(baseMatrix2);
        // Builds baseMatrix2 followed by suppMatrix, which maps page coordinates to view
        // coordinates. The same instance is reused on the next call, so a listener that keeps it
        // will see it change.
        suppMatrix2.postConcat(suppMatrix);
        // notify the matrix listeners
        for (Layer.OnMatrixChangedListener listener : matrixListeners) {
            listener.onMatrixChanged(suppMatrix2);
        }
        return drawMatrix;
    }

    public void addMatrixListener(Layer.OnMatrixChangedListener listener) {
        matrixListeners.add(listener);
    }

    public boolean isZoomed() {
        // The 1.01 threshold lets a scale that is only a rounding error above 1 still count as not
        // zoomed.
        float curScale = getMatrixScale(suppMatrix);
        if (curScale > 1.01)
            return true;
        return false;
    }

    @Override
    protected float computeMaxScale() {
        return 8.0f;
    }

    @Override
    public void setBitmapRotated(Bitmap bitmap, boolean resetSupp, int degrees) {
        // The fit is refreshed before the superclass applies the new bitmap, so the base matrix
        // matches the current page size.
        fitToView(pageWidth, pageHeight, baseMatrix2);
        super.setBitmapRotated(bitmap, resetSupp, degrees);
    }

}
