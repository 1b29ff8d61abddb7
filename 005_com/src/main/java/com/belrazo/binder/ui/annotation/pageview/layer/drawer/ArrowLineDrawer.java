/*
 * Draws one arrow line per gesture: a press inside the drawable area starts a new element at the
 * first point, each valid move resets the end point and requests a redraw, and release finishes
 * the drawing.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.am.svg.SvgArrowLineElement;

public class ArrowLineDrawer extends SimpleShapeDrawerBase<SvgArrowLineElement> {

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        mTouchResult.mIsHandled = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (isPointValid(event)) {
                    mSvgElement = new SvgArrowLineElement();
                    initSvgElement(mSvgElement);
                    mSvgElement.mFirstPoint = new PointF(event.getX(), event.getY());
                    mTouchResult.mIsHandled = true;
                }

                break;
            }
            case MotionEvent.ACTION_UP: {
                if (mSvgElement != null) {
                    mTouchResult.mIsHandled = true;
                    // A press released without any valid move has no end point, so the element is
                    // dropped; onDrawFinished is still called.
                    if (mSvgElement.mLastPoint == null) {
                        mSvgElement = null;
                    }
                    mDrawCallback.onDrawFinished();
                }

                break;
            }
            case MotionEvent.ACTION_MOVE:
                // Moves outside the drawable area are ignored, so the end point stays at the last
                // valid position.
                if (isPointValid(event) && mSvgElement != null) {
                    mSvgElement.mLastPoint = new PointF(event.getX(), event.getY());
                    drawRequired();
                }

                break;
        }

        return mTouchResult;
    }
}
