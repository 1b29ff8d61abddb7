/*
 * Callbacks that a page layer implements for scale, scroll, double tap, rotate and long press,
 * where true means the layer handled the gesture. Also defines a listener that receives the
 * page-to-view matrix.
 */
package com.belrazo.binder.ui.annotation.pageview.comment;

import android.graphics.Matrix;

public interface Layer {
    public boolean onScale(float scaleFactor, float focusX, float focusY, float deltaFactor);

    public boolean onScroll(float dx, float dy);

    public boolean onDoubleTap(float x, float y);

    public boolean onRotate(int degree);

    public boolean onLongPress(float x, float y);

    public void onTouchDown();

    public void onTouchUp();

    public void setPageSize(float w, float h);

    /**
     * BackgroundLayer calls this with a matrix it reuses on every call.
     */
    public interface OnMatrixChangedListener {
        void onMatrixChanged(Matrix mCurrent);
    }
}
