/*
 * Draws an arrow line from touch input. A press inside the drawable area creates a new arrow
 * element anchored at the press point. Each move inside the area sets its end point and asks for a
 * redraw. Lifting the finger reports the finished shape through the draw callback.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.am.svg.SvgArrowLineElement;

public class ArrowLineDrawer extends SimpleShapeDrawerBase<SvgArrowLineElement> {

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        // Reset on every event, so a press or move outside the area is reported as unhandled.
        mTouchResult.mIsHandled = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isPointValid(event)) {
                    mSvgElement = new SvgArrowLineElement();
                    initSvgElement(mSvgElement);
                    mSvgElement.mFirstPoint = new PointF(event.getX(), event.getY());
                    mTouchResult.mIsHandled = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release with no valid earlier press does nothing, so the callback never sees
                // an empty arrow.
                if (mSvgElement != null) {
                    mTouchResult.mIsHandled = true;
                    mDrawCallback.onDrawFinished();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves outside the area are ignored, so the end point stays at the last position
                // inside it.
                if (isPointValid(event) && mSvgElement != null) {
                    mSvgElement.mLastPoint = new PointF(event.getX(), event.getY());
                    drawRequired();
                }
        }

        return mTouchResult;
    }

}
