/*
 * Builds a rounded rectangle from one drag: the press fixes one corner, each move and the lift set
 * the opposite corner, and evaluateSvg() turns the two corners into a top-left position with a
 * non-negative size. The element is created only on a press that passes isPointValid, so moves and
 * the lift are ignored when none exists.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.am.svg.SvgRectElement;

/**
 * draw Rect.
 */
public class RectDrawer extends DrawerBase<SvgRectElement> {
    private PointF mPoint1 = new PointF();
    private PointF mPoint2 = new PointF();

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        // Every event starts as handled with no redraw; only the branches below clear the handled
        // flag or request drawing.
        mTouchResult.mIsDrawRequired = false;
        mTouchResult.mIsHandled = true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isPointValid(event)) {
                    mSvgElement = new SvgRectElement();
                    initSvgElement(mSvgElement);
                    // Both corner radii are set to 4 so the rectangle has rounded corners.
                    mSvgElement.setRx(4);
                    mSvgElement.setRy(4);
                    mPoint1.x = event.getX();
                    mPoint1.y = event.getY();
                } else {
                    mTouchResult.mIsHandled = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mSvgElement != null && isPointValid(event)) {
                    mPoint2.x = event.getX();
                    mPoint2.y = event.getY();
                    evaluateSvg();
                    drawRequired();
                } else {
                    mTouchResult.mIsHandled = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isPointValid(event) && mSvgElement != null) {
                    mPoint2.x = event.getX();
                    mPoint2.y = event.getY();

                    evaluateSvg();
                    drawRequired();
                }

                if (mSvgElement != null) {
                    // Runs even when the lift point fails isPointValid, so the rectangle keeps the
                    // size from the last valid move.
                    mDrawCallback.onDrawFinished();
                }

                break;

            default:
                break;
        }
        return mTouchResult;
    }

    /**
     * Example: press at (50, 80) and drag to (20, 100) gives x=20, y=80, width=30, height=20, so
     * dragging up or left still gives a positive size.
     */
    private void evaluateSvg() {
        mSvgElement.setX(Math.min(mPoint1.x, mPoint2.x));
        mSvgElement.setY(Math.min(mPoint1.y, mPoint2.y));
        mSvgElement.setWidth(Math.abs(mPoint1.x - mPoint2.x));
        mSvgElement.setHeight(Math.abs(mPoint1.y - mPoint2.y));
    }
}
