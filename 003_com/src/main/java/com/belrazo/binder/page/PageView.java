/*
 * Base view that fits a page onto its canvas and converts rectangles between page and display
 * coordinates. The page size, visible area and matrices come from an OnCanvasEventListener
 * supplied by the container. fitPage scales and centres the page inside the area below the visible
 * rect's top. The two map methods use the container's display matrix, one through its inverse in
 * place and one forward on a copy.
 */
package com.belrazo.binder.page;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.belrazo.binder.util.Size;

public class PageView extends View {
    protected float scale;
    /**
     * Must be set before drawPage or fitPage runs; both call it without a null check.
     */
    protected OnCanvasEventListener listener;
    protected Size pageSize;
    /**
     * Inverse Matrix with displayMatrix
     */
    private Matrix inverseMatrix;

    /**
     * set page size.
     */
    public void setPageSize(Size pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * set zoom scale factor
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setOnCanvasEventListener(OnCanvasEventListener onCanvasEventListener) {
        this.listener = onCanvasEventListener;
    }

    public interface OnCanvasEventListener {
        boolean isReady();

        Size getPageSize();

        boolean isLoaded();

        Matrix getCurrentDisplayMatrix();

        void fillVisibleRect(Rect rect);

        Matrix getCurrentDrawMatrix();
    }

    public PageView(Context context) {
        super(context);
    }

    /**
     * Scales uniformly by the smaller zoom and centres the page along the other axis, starting
     * below rect.top. Example: a 1000x800 canvas, top 0, page 500x800: widthZoom is 2 and
     * heightZoom is 1. diff = (2-1)*500/2 = 250, so the page is drawn at scale 1 shifted 250px
     * right, centred horizontally.
     */
    protected void fitPage(Canvas canvas, float pageWidth, float pageHeight) {
        float canvasHeight = canvas.getHeight();
        float canvasWidth = canvas.getWidth();
        Rect rect = new Rect();
        listener.fillVisibleRect(rect);

        float widthZoom = canvasWidth / pageWidth;
        float heightZoom = (canvasHeight - rect.top) / pageHeight;
        if (widthZoom > heightZoom) {
            float diff = (widthZoom - heightZoom) * pageWidth / 2;
            // Translate to center the page.
            canvas.translate(diff, rect.top);
            canvas.scale(heightZoom, heightZoom);
        } else {
            float diff = (heightZoom - widthZoom) * pageHeight / 2;
            // Translate to center the page.
            canvas.translate(0, rect.top + diff);
            canvas.scale(widthZoom, widthZoom);
        }
    }

    protected void drawPage(Canvas canvas) {
        Size pageSize = listener.getPageSize();
        fitPage(canvas, pageSize.width, pageSize.height);
    }

    /**
     * get Display Matrix from container .
     */
    public Matrix getDisplayMatrix() {
        if (listener == null) {
            return null;
        }
        return listener.getCurrentDisplayMatrix();
    }

    public Matrix getDrawMatrix() {
        if (listener == null) {
            return null;
        }
        return listener.getCurrentDrawMatrix();
    }

    /**
     * Maps the rect through the inverse of the display matrix; the given rect is changed in place.
     */
    public Rect mapToDisplayRect(RectF rect) {
        // With no listener there is no matrix, and the rect is returned only rounded.
        Matrix displayMatrix = getDisplayMatrix();

        Rect returnVal = new Rect();
        rect.round(returnVal);
        if (displayMatrix == null) {
            return returnVal;
        }
        inverseMatrix = new Matrix();
        // If the matrix cannot be inverted, the rect is left as it was and its rounded form is
        // returned.
        if ((displayMatrix.invert(inverseMatrix)) && (inverseMatrix.mapRect(rect))) {
            rect.round(returnVal);
        }

        return returnVal;
    }

    /**
     * Maps forward through the display matrix on a copy, leaving the argument unchanged. roundOut
     * grows the result to whole pixels so it covers the mapped area.
     */
    public Rect mapToDisplayRectOut(RectF rect) {
        RectF mapRect = new RectF(rect);
        Rect returnVal = new Rect();
        Matrix displayMatrix = getDisplayMatrix();
        if (displayMatrix != null) {
            displayMatrix.mapRect(mapRect);
        }
        mapRect.roundOut(returnVal);
        return returnVal;
    }

}
