/*
 * Draws a rounded rectangle spanned by the down point and the latest touch inside the drawable
 * bounds, finishing it on the up. It extends BaseTool directly and keeps the two corners in p1 and
 * p2.
 */
package com.belrazo.binder.ui.annotation.pageview.tool;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.syvilor.element.RectShape;

public final class RectTool extends BaseTool<RectShape> {
    private PointF p1 = new PointF();
    private PointF p2 = new PointF();

    @Override
    public final TouchResult onTouchEvent(final MotionEvent event) {
        touchState.intercepted = false;
        // Each event starts as consumed and not intercepted; ignored touches clear consumed below.
        touchState.consumed = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (super.isInBounds(event)) {
                    element = new RectShape();
                    applyStyle(this.element);
                    // New rectangles get a corner radius of 4 on both axes.
                    this.element.setCornerRx(4);
                    this.element.setCornerRy(4);
                    p1.x = event.getX();
                    p1.y = event.getY();
                } else {
                    touchState.consumed = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (element != null && super.isInBounds(event)) {
                    p2.x = event.getX();
                    p2.y = event.getY();
                    updateRect();
                    refreshState();
                } else {
                    touchState.consumed = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (super.isInBounds(event) && element != null) {
                    p2.x = event.getX();
                    p2.y = event.getY();
                    updateRect();
                    refreshState();
                }
                // The element is finished even when the up lands outside the bounds.
                if (element != null) {
                    this.drawCallback.finish();
                }
                break;
            default:
                break;
        }
        return touchState;
    }

    /**
     * Normalizes the two corners so any drag direction works; for p1 (100, 50) and p2 (40, 90) it
     * gives left 40, top 50, width 60 and height 40.
     */
    private void updateRect() {
        this.element.setLeft(Math.min(p1.x, p2.x));
        this.element.setTop(Math.min(p1.y, p2.y));
        this.element.setWidth(Math.abs(p1.x - p2.x));
        this.element.setHeight(Math.abs(p1.y - p2.y));
    }
}
