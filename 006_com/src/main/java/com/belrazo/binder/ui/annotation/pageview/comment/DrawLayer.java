/*
 * Holds the active drawing Tool and passes touches, gestures, style changes and callbacks to it;
 * the tool itself draws in onDraw. Style values and callbacks are kept in fields, so the tool that
 * setShapeDrawStyle creates gets all of them, and each setter also updates the current tool.
 * Scale, scroll and rotate act only while the tool holds an element, and redraws are limited to
 * that element's selection rect or the dirty rect that a touch returns. onMatrixChanged maps the
 * page into view coordinates and passes that rectangle to the tool as its bounds.
 */
package com.belrazo.binder.ui.annotation.pageview.comment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.belrazo.binder.todo.AnnotationListener;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.annotation.pageview.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.callback.ElementSelectListener;
import com.belrazo.binder.ui.annotation.pageview.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.tool.SelectionTool;
import com.belrazo.binder.ui.annotation.pageview.tool.Tool;
import com.belrazo.binder.ui.annotation.pageview.tool.ToolFactory;
import com.belrazo.binder.ui.annotation.pageview.tool.TouchResult;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.undo.AnnotationLayer;
import com.belrazo.util.Log;
import com.syvilor.element.SvgElement;

import java.util.List;

/**
 * The draw layer. Actually it keeps the state of tool, not just draw things
 */
public final class DrawLayer extends View implements AnnotationListener, Layer.OnMatrixChangedListener, AnnotationLayer {

    /**
     * Null means no tool is active (AnnotationType.None), and every method checks for this before
     * using it.
     */
    private Tool tool; // current Tool

    private DrawCallback drawCallback; // the tool results receiver
    private SelectCallback selectCallback;
    private ElementSelectListener movableCallback;
    private PageControl pageControl; // the bound page control
    private AnnotationType shapeStyle; // current tool type

    /**
     * Page rectangle in view coordinates, recomputed by onMatrixChanged and given to each new tool
     * as its bounds.
     */
    private RectF selectionRect = new RectF();
    /**
     * Page size in page units; onMatrixChanged maps the rectangle (0, 0, pageWidth, pageHeight)
     * through the current matrix.
     */
    private float pageWidth;
    private float pageHeight;
    private StringBuilder textBuffer = new StringBuilder();
    /**
     * Default stroke settings; they are copied into every tool that setShapeDrawStyle creates, and
     * the change handlers update them.
     */
    private Integer strokeColor = Color.BLUE;
    private float strokeWidth = 3;
    /**
     * Stays null until onOutlineColorChanged runs, and is passed to the tool unchanged.
     */
    private Integer fillColor;
    private float size;

    public DrawLayer(Context context) {
        super(context);
    }

    @Override
    public boolean onScale(float scaleFactor, float focusX, float focusY, float deltaFactor) {
        // Scaling applies only to the selected element, and only its selection rect is redrawn.
        if (tool == null || !tool.hasElement())
            return false;
        boolean ret = tool.scaleElement(scaleFactor, deltaFactor);
        if (ret && tool.getElement() != null) {
            invalidate(tool.getElement().getSelectionRect());
        }
        return ret;
    }

    @Override
    public boolean onScroll(float dx, float dy) {
        if (tool == null || !tool.hasElement())
            return false;

        // The scroll distance is not used here; the tool's editing state decides whether the
        // scroll counts as consumed, and a SelectionTool is not redrawn.
        boolean ret = tool.isEditing();
        if (ret && !(tool instanceof SelectionTool)) {
            invalidate(tool.getElement().getSelectionRect());
        }
        return ret;
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        if (tool == null || !tool.hasElement())
            return false;
        // Double taps are never consumed, with or without an element.
        return false;
    }

    @Override
    public boolean onRotate(int degree) {
        if (tool == null || !tool.hasElement())
            return false;
        boolean ret = tool.rotateElement(degree);
        if (ret)
            invalidate(tool.getElement().getSelectionRect());
        return ret;
    }

    @Override
    public boolean onLongPress(float x, float y) {
        // Any long press is consumed while the layer is visible, whatever the tool is.
        if (getVisibility() == VISIBLE) {
            return true;
        }
        return false;
    }

    @Override
    public void onTouchDown() {

    }

    @Override
    public void onTouchUp() {
        if (tool != null && tool.hasElement() && tool.getElement() != null) {
            syncPageBounds();
        }
    }

    public void setPageSize(float w, float h) {
        pageWidth = w;
        pageHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (tool != null) {
            tool.onDraw(canvas);
        }
    }

    public void setDrawCallback(DrawCallback callback) {
        this.drawCallback = callback;
        if (tool != null)
            tool.setDrawCallback(drawCallback);
    }

    public void setSelectCallback(SelectCallback callback) {
        this.selectCallback = callback;
        if (tool != null)
            tool.setSelectCallback(selectCallback);
    }

    public void setMovableCallback(ElementSelectListener callback) {
        this.movableCallback = callback;
        if (tool != null)
            tool.setMoveCallback(movableCallback);
    }

    public void setShapeDrawStyle(AnnotationType type) {
        Log.d("DrawLayer", "setShapeDrawTool() called with: shapeDrawStyle = [" + type + "]");

        setShapeDrawStyle(type, false);
    }

    /**
     * None removes the tool but leaves shapeStyle at its previous value. Any other type replaces
     * the tool with a new one from ToolFactory, so the old tool and its element are dropped. The
     * new tool then receives the callbacks, style values, page control, undo target and current
     * page bounds.
     */
    public void setShapeDrawStyle(AnnotationType type, boolean fromDoubleTap) {
        Log.d("DrawLayer", "setShapeDrawTool() called with: shapeDrawStyle = [" + type + "], isDoubleTapTriggered = ["
                + fromDoubleTap + "]");

        if (type == AnnotationType.None) {
            tool = null;

            return;
        }

        this.shapeStyle = type;

        tool = ToolFactory.create(shapeStyle);
        tool.setDrawCallback(drawCallback);
        tool.setSelectCallback(selectCallback);
        tool.setMoveCallback(movableCallback);
        tool.onColorChanged(strokeColor);
        tool.setStrokeWidth(strokeWidth);
        tool.onOutlineColorChanged(fillColor);
        tool.setPageControl(pageControl);

        tool.onStrokeChanged(size);
        tool.setUndoable(this);
        if (selectionRect != null)
            tool.setBounds(selectionRect);
        if (!fromDoubleTap) {
            AnnotationType imageType = AnnotationType.Image;
        }
    }

    public AnnotationType getShapeDrawStyle() {
        return this.shapeStyle;
    }

    @Override
    public void onColorChanged(Integer color) {
        this.strokeColor = color;
        if (tool != null)
            tool.onColorChanged(color);
    }

    @Override
    public void onSizeChanged(float value) {
        this.strokeWidth = value;
        if (tool != null)
            tool.setStrokeWidth(value);
    }

    @Override
    public void onOutlineColorChanged(Integer color) {
        this.fillColor = color;
        if (tool != null)
            tool.onOutlineColorChanged(color);
    }

    @Override
    public void onStrokeChanged(float value) {
        this.size = value;
        if (tool != null)
            tool.onStrokeChanged(size);
    }

    public void editSelectedElement(SvgElement element) {
        Log.d("DrawLayer", "editSelectedElement() called with: svgElement = [" + element + "]");

        setVisibility(VISIBLE);

        // Shape-type elements are reset before the tool takes them over.
        if (element != null && ToolFactory.isShapeType(element.getOrder())) {
            element.reset();
        }

        if (tool != null) {
            tool.setElement(element);
        }
        if (pageControl != null)
            syncPageBounds();
        // Only the element's selection rect is redrawn when there is an element; otherwise the
        // whole view is.
        if (element != null)
            invalidate(element.getSelectionRect());
        else
            invalidate();
    }

    /**
     * Allow to have special selected type
     *
     * @param elements
     */
    public void setSelectedElements(final List<SvgElement> elements) {
        // Multiple selection works only with SelectionTool; with any other tool the list is
        // ignored and a warning is logged.
        if (tool instanceof SelectionTool) {
            setVisibility(VISIBLE);
            ((SelectionTool) tool).setElements(elements);
            invalidate();
        } else {
            Log.w("DrawLayer", "The multiple selection can only apply to Select tool");
        }
    }

    public void clearSelection() {
        if (tool != null) {
            tool.clearElement();
            // Also empties the buffered text; with no tool nothing is cleared and nothing is
            // redrawn.
            textBuffer.setLength(0);
            invalidate();
        }
    }

    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
        if (tool != null)
            tool.setPageControl(pageControl);
    }

    public void reset() {
        if (tool != null) {
            tool.reset();
        }
        invalidate();
    }

    public SvgElement getSelectedElement() {
        return tool != null ? tool.getElement() : null;
    }

    public List<SvgElement> getSelectedElements() {

        if (tool instanceof SelectionTool) {
            return ((SelectionTool) tool).getElements();
        }

        return null;
    }

    /**
     * True only when a tool exists and also holds an element, not merely when a tool is set.
     */
    public boolean hasTool() {
        if (tool != null)
            return tool.hasElement();
        return false;
    }

    public boolean handleTouch(MotionEvent event) {
        if (tool != null) {
            // The two flags are independent: intercepted triggers the bounds sync and the redraw,
            // while consumed is what this method returns.
            TouchResult result = tool.onTouchEvent(event);
            if (result != null && result.intercepted) {
                // Since && binds tighter than ||, this holds when the tool has an element, or when
                // it is a SelectionTool with a non-empty list.
                if (tool.getElement() != null || (tool instanceof SelectionTool)
                        && ((SelectionTool) tool).getElements() != null
                        && ((SelectionTool) tool).getElements().size() > 0) {
                    if (pageControl != null && tool.isResizable() && result.needsRedraw) {
                        syncPageBounds();
                    }
                }
                // A dirty rect from the tool limits the redraw; otherwise the whole view is
                // redrawn.
                if (result.dirtyRect != null)
                    invalidate(result.dirtyRect);
                else
                    invalidate();
            }
            return result != null && result.consumed;
        }
        return false;
    }

    @Override
    public void onMatrixChanged(Matrix mCurrent) {
        // Maps the page into view coordinates. Example: with scale 2, translation (100, 50) and a
        // 300x400 page, the rect becomes (100, 50, 700, 850).
        mCurrent.mapRect(selectionRect, new RectF(0, 0, pageWidth, pageHeight));
        if (tool != null)
            tool.setBounds(selectionRect);
    }

    /**
     * Returns early without a page control or tool, or when the element's bounds are all zero.
     */
    private void syncPageBounds() {
        if (pageControl == null)
            return;
        if (tool == null)
            return;

        if (tool.getElement() != null) {

            final RectF elementRect = tool.getElement().getBounds();
            // an empty bounds rect means there is nothing to sync
            if (elementRect.left == 0 && elementRect.top == 0
                    && elementRect.right == 0 && elementRect.bottom == 0) {
                return;
            }
            AnnotationManager manager = AnnotationManager.getInstance();
            tool.getElement();
            tool.getElement().getBounds();
            tool.getElement().getAnnotationType();
        } else {
            if (tool instanceof SelectionTool) {
                AnnotationType selectType = AnnotationType.Select;
            }
        }
    }
}
