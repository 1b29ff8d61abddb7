package com.belrazo.binder.ui.annotation.pageview.callback;

import android.graphics.RectF;

import com.syvilor.element.SvgElement;

/**
 * Tools call containsPoint on a tap inside bounds that missed the selected element and ignore its
 * result; EraserTool calls moveBy on every touch inside bounds.
 */
public interface SelectCallback {
    /**
     * test if the target point is inside an element.
     *
     * @param x target x position.
     * @param y target y position.
     * @return true if an element is hit.
     */
    boolean containsPoint(float x, float y);

    /**
     * move the bounds of selected element.
     *
     * @param x dt x.
     * @param y dt y.
     */
    void moveBy(float x, float y);

    /**
     * set selected element.
     *
     * @param element editing element
     */
    void setElement(SvgElement element);

    /**
     * set text after text entry.
     * @param text to display.
     */
    void setText(String text);

    /**
     * Set the drawable bounds
     * @param rect the bounds rectangle
     */
    void setBounds(final RectF rect);

    boolean isDragging();
}
