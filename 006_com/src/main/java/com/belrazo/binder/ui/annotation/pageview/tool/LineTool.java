/*
 * Draws a straight line from the down point to the last touch inside the drawable bounds and
 * finishes it on the up.
 */
package com.belrazo.binder.ui.annotation.pageview.tool;

import android.view.MotionEvent;

import com.syvilor.element.SvgLine;

public final class LineTool extends ElementTool<SvgLine> {
    @Override
    public final TouchResult onTouchEvent(final MotionEvent event) {
        // Each event starts as consumed and not intercepted; the cases below clear consumed when
        // the touch is ignored.
        touchState.consumed = true;
        touchState.intercepted = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (super.isInBounds(event)) {
                    element = new SvgLine();
                    applyStyle(this.element);
                    element.setX1(event.getX());
                    element.setY1(event.getY());
                    touchState.intercepted = false;
                } else {
                    touchState.consumed = false;
                    touchState.intercepted = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves before a down inside the bounds, or outside them, are reported as not
                // consumed.
                if (element != null && super.isInBounds(event)) {
                    element.setX2(event.getX());
                    element.setY2(event.getY());
                    refreshState();
                } else {
                    touchState.consumed = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (element != null) {
                    // An up outside the bounds keeps the end point from the last in-bounds move.
                    if (super.isInBounds(event)) {
                        element.setX2(event.getX());
                        element.setY2(event.getY());
                        refreshState();
                    }
                    // finish() is skipped when no draw callback was registered.
                    if (drawCallback != null) {
                        this.drawCallback.finish();
                    }
                } else {
                    touchState.consumed = false;
                }
                break;
        }
        return touchState;
    }
}
