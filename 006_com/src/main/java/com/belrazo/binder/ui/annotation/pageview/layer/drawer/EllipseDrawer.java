/*
 * Draws an ellipse by dragging. The press sets one corner of a bounding box, and each move or
 * release inside the area sets the opposite corner, fitting the ellipse into the box between them.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.am.svg.SvgEllipseElement;

public class EllipseDrawer extends SimpleShapeDrawerBase<SvgEllipseElement> {

    private PointF mPoint1 = new PointF();
    private PointF mPoint2 = new PointF();

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {

        mTouchResult.mIsHandled = false;
        // The redraw flag is cleared on each event, so only events that reshape the ellipse
        // request a repaint.
        mTouchResult.mIsDrawRequired = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isPointValid(event)) {
                    mapPoint(mPoint1, event);
                    mSvgElement = new SvgEllipseElement();
                    initSvgElement(mSvgElement);
                    mTouchResult.mIsHandled = true;
                } else {
                    mTouchResult.mIsHandled = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (isPointValid(event) && mSvgElement != null) {
                    mapPoint(mPoint2, event);
                    // Example: corners (10,20) and (50,80) give center (30,50), rx 20 and ry 30.
                    mSvgElement.setCx(((mPoint1.x + mPoint2.x) / 2.0f));
                    mSvgElement.setCy(((mPoint1.y + mPoint2.y) / 2.0f));
                    mSvgElement.setRx(Math.abs(mPoint1.x - mPoint2.x) / 2.0f);
                    mSvgElement.setRy(Math.abs(mPoint1.y - mPoint2.y) / 2.0f);
                    drawRequired();
                }
                // Finishing is reported on release even when the release point is outside the
                // area; the last valid corner is then kept.
                if (event.getAction() == MotionEvent.ACTION_UP && mSvgElement != null) {
                    mDrawCallback.onDrawFinished();
                }
                break;
        }

        return mTouchResult;
    }

}
