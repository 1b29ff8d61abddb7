package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.view.MotionEvent;

import com.am.svg.SvgLineElement;

/**
 * Draws a straight line from the touch-down point to where the finger is.
 */
public class LineDrawer extends DrawerBase<SvgLineElement> {

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        mTouchResult.mIsHandled = true;
        mTouchResult.mIsDrawRequired = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isPointValid(event)) {
                    mSvgElement = new SvgLineElement();
                    initSvgElement(mSvgElement);
                    mSvgElement.setX1(event.getX());
                    mSvgElement.setY1(event.getY());
                    mSvgElement.setX2(event.getX());
                    mSvgElement.setY2(event.getY());
                } else {
                    mTouchResult.mIsHandled = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves outside the drawable area leave the end point where it was.
                if (mSvgElement != null && isPointValid(event)) {
                    mSvgElement.setX2(event.getX());
                    mSvgElement.setY2(event.getY());
                    drawRequired();
                } else {
                    mTouchResult.mIsHandled = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mSvgElement != null) {
                    if (isPointValid(event)) {
                        mSvgElement.setX2(event.getX());
                        mSvgElement.setY2(event.getY());
                        drawRequired();
                    }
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
