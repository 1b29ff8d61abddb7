/*
 * Draws an ellipse inside the box spanned by the press point and the current finger position,
 * updating it on every valid move and on release, then finishing the drawing on release.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.am.svg.SvgEllipseElement;

public class EllipseDrawer extends SimpleShapeDrawerBase<SvgEllipseElement> {
    private PointF startPoint = new PointF();
    private PointF endPoint = new PointF();

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        mTouchResult.mIsHandled = false;
        // Both flags are cleared on each event, so a result only reports work done for this event.
        mTouchResult.mIsDrawRequired = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (isPointValid(event)) {
                    mapPoint(startPoint, event);
                    mSvgElement = new SvgEllipseElement();
                    initSvgElement(mSvgElement);

                    mTouchResult.mIsHandled = true;

                } else {
                    mTouchResult.mIsHandled = false;
                }

                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE: {
                if (isPointValid(event) && mSvgElement != null) {
                    mapPoint(endPoint, event);
                    // The center is the box midpoint and the radii are half its sides: start
                    // (100,50) and end (40,90) give center (70,70), rx 30, ry 20.
                    mSvgElement.setCx((startPoint.x + endPoint.x) / 2);
                    mSvgElement.setCy((startPoint.y + endPoint.y) / 2);
                    mSvgElement.setRx(Math.abs(startPoint.x - endPoint.x) / 2);
                    mSvgElement.setRy(Math.abs(startPoint.y - endPoint.y) / 2);

                    drawRequired();
                }
                // A release outside the drawable area keeps the last valid shape and still
                // finishes it.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mSvgElement != null) {
                        mDrawCallback.onDrawFinished();
                    }
                }
                break;
            }
        }

        return mTouchResult;
    }
}
