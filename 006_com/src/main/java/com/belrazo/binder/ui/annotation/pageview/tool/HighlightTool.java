/*
 * Records a freehand highlight: a down inside the drawable bounds starts a styled Highlight at
 * that point, in-bounds moves append points, and the up finishes it.
 */
package com.belrazo.binder.ui.annotation.pageview.tool;

import android.view.MotionEvent;

import com.syvilor.element.Highlight;

public final class HighlightTool extends ElementTool<Highlight> {
    @Override
    public final TouchResult onTouchEvent(final MotionEvent event) {
        // touchState is not reset here, so its flags carry over from earlier events until
        // refreshState sets them.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down outside the bounds keeps any element already held.
                if (super.isInBounds(event)) {
                    element = new Highlight();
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
            case MotionEvent.ACTION_UP:
                if (element != null) {
                    drawCallback.finish();
                }
                break;
        }
        return touchState;

    }
}
