/*
 * Turns every down, move and up inside the drawable bounds into a selectCallback.moveBy call and
 * marks those events intercepted; events are always reported as consumed, and the tool draws
 * nothing itself.
 */
package com.belrazo.binder.ui.annotation.pageview.tool;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.syvilor.element.SvgElement;

public final class EraserTool extends BaseTool<SvgElement> {

    @Override
    public final TouchResult onTouchEvent(final MotionEvent event) {
        touchState.intercepted = false;
        touchState.consumed = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                if (super.isInBounds(event)) {
                    // The raw touch coordinates are passed, not a delta from a previous touch.
                    selectCallback.moveBy(event.getX(), event.getY());
                    touchState.intercepted = true;
                }
                break;
            default:
                break;
        }
        return touchState;
    }

    @Override
    public final void onDraw(final Canvas canvas) {

    }
}
