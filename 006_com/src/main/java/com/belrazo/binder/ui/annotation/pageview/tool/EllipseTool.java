/*
 * Draws an ellipse inscribed in the rectangle spanned by the down point and the current touch; the
 * up recomputes it one last time and finishes the element.
 */
package com.belrazo.binder.ui.annotation.pageview.tool;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.syvilor.element.SvgEllipse;

public final class EllipseTool extends ElementTool<SvgEllipse> {
    private PointF p1 = new PointF();
    private PointF p2 = new PointF();

    @Override
    public final TouchResult onTouchEvent(final MotionEvent event) {
        // Both flags are cleared on every event so each one reports only its own outcome.
        touchState.consumed = false;
        touchState.intercepted = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (super.isInBounds(event)) {
                    setPoint(p1, event);
                    element = new SvgEllipse();
                    applyStyle(this.element);
                    touchState.consumed = true;
                } else {
                    touchState.consumed = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (super.isInBounds(event) && element != null) {
                    setPoint(p2, event);
                    final SvgEllipse ellipse = element;
                    // The center is the midpoint and each radius half the span; for p1 (10, 20)
                    // and p2 (50, 80) this gives center (30, 50), rx 20 and ry 30.
                    final float xSum = this.p1.x + this.p2.x;
                    final float ySum = this.p1.y + this.p2.y;
                    ellipse.setCx(xSum / 2f);
                    ellipse.setCy(ySum / 2f);
                    ellipse.setRx(Math.abs(this.p1.x - this.p2.x) / 2f);
                    ellipse.setRy(Math.abs(this.p1.y - this.p2.y) / 2f);
                    refreshState();
                }
                // An up outside the bounds skips the update but still finishes the element.
                if (event.getAction() == MotionEvent.ACTION_UP && element != null) {
                    drawCallback.finish();
                }
                break;
            default:
                break;
        }
        return touchState;
    }
}
