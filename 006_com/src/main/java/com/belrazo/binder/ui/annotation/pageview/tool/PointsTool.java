/*
 * Draws a freehand shape: a down inside the drawable bounds starts a styled FreehandShape at that
 * point, each in-bounds move adds a point, and the up finishes the shape.
 */
package com.belrazo.binder.ui.annotation.pageview.tool;

import android.view.MotionEvent;

import com.syvilor.element.FreehandShape;

public final class PointsTool extends ElementTool<FreehandShape> {
    @Override
    public final TouchResult onTouchEvent(final MotionEvent event) {
        // touchState is never reset here, so consumed and intercepted carry over from earlier
        // events.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (super.isInBounds(event)) {
                    element = new FreehandShape();
                    applyStyle(this.element);
                    this.element.addPoint(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (super.isInBounds(event) && element != null) {
                    this.element.addPoint(event.getX(), event.getY());
                    refreshState();
                }
                break;
            // Ups are not bounds-checked, so a stroke that leaves the bounds still finishes.
            case MotionEvent.ACTION_UP:
                if (element != null) {
                    drawCallback.finish();
                }
                break;
        }
        return touchState;
    }
}
