/*
 * Places and edits TextElement2 elements on the page. A release that is not part of an edit first
 * tries to select an existing element; if none is found, it creates one at the tap point, styled
 * by applyStyle and bubbleStyle, and hands it to moveCallback. A press inside the current element
 * switches into editing, after which dragging moves it. isTextEditing links the three touch phases
 * and decides whether onDraw paints the content or only the background.
 */
package com.belrazo.binder.ui.annotation.pageview.tool;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.syvilor.element.TextElement2;

public final class ShapeTool extends BaseTool<TextElement2> {
    /**
     * Set by a press inside the element or a tap on a selected one, and cleared by reset or a
     * press elsewhere; MOVE drags only while it is set.
     */
    private boolean isTextEditing = false;

    /**
     * Last finger position; each MOVE applies the offset from it and then advances it.
     */
    private PointF startPoint = new PointF();

    @Override
    public boolean isResizable() {
        return true;
    }

    /*
     * @see com.belrazo.binder.ui.annotation.pageview.tool.BaseTool#reset()
     */
    @Override
    public void reset() {
        super.reset();
        isTextEditing = false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (element != null) {
            // The content is drawn only while editing, and the background is drawn in every case.
            if (isTextEditing) {
                element.draw(canvas);
            }
            element.drawBackground(canvas);
        }
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (isInBounds(event)) {
                setPoint(startPoint, event);

                if (element != null) {
                    if (element.getBounds().contains(event.getX(), event.getY())) {
                        isTextEditing = true;

                        touchState.needsRedraw = true;

                        refreshState();
                    } else {
                        // A press outside the current element closes editing.
                        drawCallback.finishEditing();

                        isTextEditing = false;
                    }
                } else {
                    touchState.needsRedraw = false;
                }
            } else {
                isTextEditing = false;
                touchState.needsRedraw = false;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (isInBounds(event) && isTextEditing) {
                if (element != null) {
                    // For example, a start of (40,60) and a move to (45,70) shift the element by
                    // (5,10), and the next offset counts from (45,70).
                    element.moveWithinBounds(event.getX() - startPoint.x, event.getY() - startPoint.y);
                    touchState.needsRedraw = false;
                    refreshState();
                    setPoint(startPoint, event);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            // Only a release while not editing selects or creates, so ending a drag does not add a
            // new element.
            if (isInBounds(event) && !isTextEditing) {
                // try to select an element at the tap point.
                selectCallback.selectElementAt(event.getX(), event.getY());
                // if no element is selected, create a new one.
                if (element == null) {
                    // The new element takes the current style, plus bubbleStyle's tag data when
                    // that is set, and its x and y are set to the tap point.
                    element = new TextElement2();
                    applyStyle(element);
                    if (bubbleStyle != null) {
                        element.fromTagData(bubbleStyle);
                    }

                    element.setX(event.getX());
                    element.setY(event.getY());

                    touchState.needsRedraw = false;

                    moveCallback.onElementCreated(element);
                } else { // handle tap event.
                    isTextEditing = true;
                    refreshState();
                }
            }
            if (isTextEditing) {
                touchState.needsRedraw = true;
            }
            break;
        default:
            break;
        }

        return touchState;
    }
}
