package com.belrazo.binder.ui.annotation.pageview.layer;

import android.graphics.Matrix;

/**
 * Shared contract for every layer over a page. Each boolean gesture method reports whether the
 * layer consumed the gesture, so a layer that ignores a gesture returns false.
 */
public interface ILayer {
    /**
     * define layer types
     */
    interface LayerType {
        /**
         * Layer type ids run from 0 to 4 and must stay distinct. A new type needs an unused value.
         */
        int BACK_LAYER = 0;
        int SVG_LAYER = 1;
        int DRAW_LAYER = 2;
        int MOVABLE_LAYER = 3;
        int POSITION_COMMENTS_LAYER = 4;
    }

    interface MatrixListener {
        /**
         * Notify the matrix of the base view changed
         */
        void onDisplayMatrixChanged(Matrix displayMatrix);
    }

    /**
     * Scale the view at the given point and factor
     *
     * @param scaleFactor
     * @param focusX
     * @param focusY
     * @param factor
     */
    boolean scaleTo(float scaleFactor, float focusX, float focusY, float factor);

    /**
     * Scroll the view by the given distance
     */
    boolean scrollBy(float distanceX, float distanceY);

    /**
     * Double tap to handle zoom operation
     */
    boolean doubleTap(float x, float y);

    /**
     * Rotate the view by the given degrees
     */
    boolean rotate(int degrees);

    /************************ ScaleDetectGestureDetector Callback ********************/
    void onScaleBegin();

    /**
     * Paired with onScaleBegin. Implementations may leave both empty.
     */
    void onScaleEnd();

    /**
     * Set the page width and height when the layer attached
     *
     * @param width
     * @param height
     */
    void setPageSize(float width, float height);

    /**
     * @param x
     * @param y
     * @return true if already handled, false if not handled totally by this callback
     */
    boolean onSingleTapConfirmed(float x, float y);
}
