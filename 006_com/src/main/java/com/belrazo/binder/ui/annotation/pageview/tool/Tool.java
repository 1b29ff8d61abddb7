package com.belrazo.binder.ui.annotation.pageview.tool;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.belrazo.binder.ui.annotation.pageview.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.callback.ElementSelectListener;
import com.belrazo.binder.ui.annotation.pageview.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.undo.AnnotationLayer;
import com.belrazo.binder.ui.annotation.pageview.zoom.StyleListener;
import com.syvilor.element.SvgElement;

/**
 * Each tool turns touches into one element and reports through a TouchResult. setBounds must be
 * called before the first touch, and the draw callback set before a gesture ends, since most tools
 * call it without a null check. scaleElement and rotateElement return true when the tool applied
 * the change itself. BaseTool returns false from both, and from hasElement, isEditing and
 * isResizable.
 */
public interface Tool extends StyleListener {
    /**
     * handle a touch event.
     *
     * @param event new motion event captured
     * @return the touch result.
     */
    TouchResult onTouchEvent(MotionEvent event);

    /**
     * override current element.
     *
     * @param element element to hold
     */
    void setElement(SvgElement element);

    /**
     * draw tool element
     *
     * @param canvas draw canvas.
     */
    void onDraw(Canvas canvas);

    /**
     * register callback
     *
     * @param callback draw callback.
     */
    void setDrawCallback(DrawCallback callback);

    /**
     * register callback
     *
     * @param callback selection callback.
     */
    void setSelectCallback(SelectCallback callback);

    /**
     * register callback
     *
     * @param callback selection callback.
     */
    void setMoveCallback(ElementSelectListener callback);

    /**
     * register pageControl
     *
     * @param pageControl the page control
     */
    void setPageControl(PageControl pageControl);

    /**
     * detach the current element.
     */
    void clearElement();

    /**
     * scale editing element.
     *
     * @param scaleFactor scale factor
     * @param deltaFactor delta factor
     */
    boolean scaleElement(float scaleFactor, float deltaFactor);

    /**
     * Reset the drawing state
     */
    void reset();

    /**
     * set current drawable rectangle.
     *
     * @param rect current drawable rectangle
     */
    void setBounds(final RectF rect);

    /**
     * Get current being drawing element.
     *
     * @return element
     */
    SvgElement getElement();

    /**
     * Check if the tool can rotate the element itself.
     *
     * @return true if support rotation
     */
    boolean rotateElement(int degree);

    /**
     * Check if the tools may interfere the UI.
     *
     * @return true if the element exists.
     */
    boolean hasElement();

    /**
     * Check if the tool is in editing mode
     */
    boolean isEditing();

    /**
     * check whether the current element can be resized.
     */
    boolean isResizable();

    /**
     * attach the undo and redo callback.
     * @param callback undo layer
     */
    void setUndoable(AnnotationLayer callback);
}
