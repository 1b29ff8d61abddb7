package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.view.MotionEvent;

import com.am.svg.SvgPointsElement;

/**
 * Draws a freehand stroke through every point the finger passes.
 */
public class PenDrawer extends DrawerBase<SvgPointsElement> {

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        mTouchResult.mIsHandled = true;
        mTouchResult.mIsDrawRequired = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isPointValid(event)) {
                    mSvgElement = new SvgPointsElement();
                    initSvgElement(mSvgElement);
                    mSvgElement.addPoint(event.getX(), event.getY());
                    drawRequired();
                } else {
                    mTouchResult.mIsHandled = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Points outside the drawable area are skipped; the stroke goes on once the finger
                // is back inside.
                if (mSvgElement != null && isPointValid(event)) {
                    mSvgElement.addPoint(event.getX(), event.getY());
                    drawRequired();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mSvgElement != null) {
                    mDrawCallback.onDrawFinished();
                } else {
                    mTouchResult.mIsHandled = false;
                }
                break;
            default:
                break;
        }
        return mTouchResult;
    }
}
