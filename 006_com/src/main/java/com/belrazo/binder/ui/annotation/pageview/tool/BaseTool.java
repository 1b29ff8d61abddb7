/*
 * Holds the state and plumbing shared by drawing tools: the element being drawn, the callbacks,
 * drawable bounds, page control, undo layer and the current paint style. Subclasses create
 * elements in their touch handling, stamp the style on them with applyStyle and report changes
 * through refreshState, which fills the one TouchResult every call returns. setBounds must run
 * before any touch handling, since isInBounds reads the bounds directly. Capability queries
 * default to false and are overridden by tools that can hold or transform an element.
 */
package com.belrazo.binder.ui.annotation.pageview.tool;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.callback.ElementSelectListener;
import com.belrazo.binder.ui.annotation.pageview.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.undo.AnnotationLayer;
import com.syvilor.element.SvgElement;
import com.syvilor.element.TextElement2;

public abstract class BaseTool<T extends SvgElement> implements Tool {
    /**
     * One TouchResult instance is reused for every event; fields a subclass does not reset keep
     * their values from earlier events.
     */
    protected TouchResult touchState = new TouchResult();
    protected DrawCallback drawCallback;
    protected SelectCallback selectCallback;
    protected ElementSelectListener moveCallback;
    protected T element;
    protected SvgElement groupElement;
    protected RectF bounds;
    protected PageControl pageControl;
    protected TextTagData bubbleStyle;

    protected AnnotationLayer undoable;

    //paint style
    private Integer strokeColor = Color.BLUE;
    /**
     * Set by onOutlineColorChanged and applied as the element's fill color; null by default.
     */
    private Integer fillColor = null;
    private float strokeWidth = 3f;
    /**
     * Set by onStrokeChanged and used only as the font size of TextElement2 elements; 0 until set.
     */
    private float textSize;
    protected boolean redrawNeeded = true;

    /**
     * override current element.
     *
     * @param svgElement element to hold
     */
    @Override
    public void setElement(final SvgElement svgElement) {
        // The incoming element's path is updated first, so a null argument fails here before any
        // state changes.
        svgElement.updatePath();
        // The element being replaced is finished through the draw callback before the field is
        // overwritten.
        if (this.element != null && drawCallback != null) {
            drawCallback.finish();
        }
        // The cast is unchecked, so an element of another type is not rejected here.
        this.element = (T) svgElement;
    }

    /**
     * check if current event is inside draw bounds.
     *
     * @param event down event.
     * @return true if inside draw rect.
     */
    protected final boolean isInBounds(final MotionEvent event) {
        // Throws if setBounds has not been called.
        return this.bounds.contains(event.getX(), event.getY());
    }

    @Override
    public final void onColorChanged(final Integer color) {
        this.strokeColor = color;
    }

    @Override
    public final void onSizeChanged(float width) {
        this.strokeWidth = width;
    }

    @Override
    public final void onOutlineColorChanged(final Integer color) {
        this.fillColor = color;
    }

    @Override
    public final void onStrokeChanged(float size) {
        this.textSize = size;
    }

    @Override
    public final void setBounds(final RectF rect) {
        this.bounds = rect;
    }

    @Override
    public final void setDrawCallback(final DrawCallback callback) {
        this.drawCallback = callback;
    }

    @Override
    public final void setSelectCallback(final SelectCallback callback) {
        this.selectCallback = callback;
    }

    @Override
    public final void setMoveCallback(final ElementSelectListener callback) {
        moveCallback = callback;
    }

    @Override
    public final void setPageControl(final PageControl pageControl) {
        this.pageControl = pageControl;
    }

    @Override
    public final void clearElement() {
        this.element = null;
    }

    @Override
    public final SvgElement getElement() {
        return this.element;
    }

    @Override
    public void reset() {
        this.element = null;
        this.redrawNeeded = true;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        if (this.element != null) {
            this.element.updatePath();
            this.element.draw(canvas);
        }
    }

    protected final void refreshState() {
        touchState.intercepted = true;
        touchState.consumed = true;
        if (this.element != null) {
            // When no element is held, dirtyRect keeps its value from an earlier event.
            touchState.dirtyRect = this.element.getSelectionRect();
            if (groupElement != null) {
                // With a group element, the dirty area grows to cover both selection rectangles.
                touchState.dirtyRect.union(groupElement.getSelectionRect());
            }
        }
    }

    protected final void applyStyle(SvgElement element) {
        element.setStrokeColor(this.strokeColor);
        element.setStrokeWidth(this.strokeWidth);
        element.setFillColor(this.fillColor);
        if (element instanceof TextElement2) {
            ((TextElement2) element).setFontSize(textSize);
        }
    }

    /**
     * Copies the event coordinates into an existing point instead of allocating a new one.
     */
    protected static void setPoint(final PointF point, final MotionEvent event) {
        point.x = event.getX();
        point.y = event.getY();
    }

    @Override
    public boolean hasElement() {
        return false;
    }

    @Override
    public boolean scaleElement(float scaleFactor, float deltaFactor) {
        return false;
    }

    @Override
    public boolean isEditing() {
        return false;
    }

    @Override
    public boolean rotateElement(int degree) {
        return false;
    }

    @Override
    public boolean isResizable() {
        return false;
    }

    @Override
    public final void setUndoable(final AnnotationLayer layer) {
        this.undoable = layer;
    }
}
