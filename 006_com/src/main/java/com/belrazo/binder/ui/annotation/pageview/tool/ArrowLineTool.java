/*
 * Draws an arrow by dragging: a down inside the drawable bounds starts a new ArrowElement at the
 * touch point with the current style, moves inside the bounds set its end point, and the up ends
 * the stroke.
 */
package com.belrazo.binder.ui.annotation.pageview.tool;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.syvilor.element.ArrowElement;

public final class ArrowLineTool extends ElementTool<ArrowElement> {
    @Override
    public final TouchResult onTouchEvent(final MotionEvent event) {
        touchState.consumed = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (super.isInBounds(event)) {
                    element = new ArrowElement();
                    applyStyle(element);
                    element.startPoint = new PointF(event.getX(), event.getY());
                    touchState.consumed = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (super.isInBounds(event) && element != null) {
                    element.endPoint = new PointF(event.getX(), event.getY());
                    refreshState();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (element != null) {
                    touchState.consumed = true;
                    // A tap with no in-bounds move leaves endPoint null, so the arrow is dropped
                    // before finish() is called; finish() still runs whenever a gesture had
                    // started.
                    if (element.endPoint == null) {
                        element = null;
                    }
                    drawCallback.finish();
                }
                break;
            default:
                break;
        }
        return touchState;
    }
}
