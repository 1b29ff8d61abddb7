/*
 * Places and moves a single text-area element. On a lift outside select mode it first asks
 * mSelectCallback to select by point. If mSvgElement is still null, it creates a text element at
 * the lift point and passes it to mMovableCallback for editing; otherwise it turns on select mode.
 * In select mode, a press inside the element's bounds lets moves drag it, while a press outside
 * reports completion through mDrawCallback.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.am.svg.SVGTextareaElement;

/**
 * draw Text.
 */
public class TextDrawer extends DrawerBase<SVGTextareaElement> {
    /**
     * Controls both dragging and whether draw() paints the element body.
     */
    private boolean mIsSelectMode = false;
    private PointF mPoint1 = new PointF();

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isPointValid(event)) {
                    mapPoint(mPoint1, event);
                    if (mSvgElement != null) {
                        // The press is tested against the element's bounds rather than its exact
                        // shape.
                        if (mSvgElement.getBounds().contains(event.getX(), event.getY())) {
                            mIsSelectMode = true;
                            mTouchResult.mIsShowSelectContextMenu = true;
                            drawRequired();
                        } else {
                            // A press outside the element reports completion and leaves select
                            // mode, so the following lift goes through selection or creation
                            // again.
                            mDrawCallback.onDrawFinished();
                            mIsSelectMode = false;
                        }
                    } else {
                        mTouchResult.mIsShowSelectContextMenu = false;
                    }
                } else {
                    mIsSelectMode = false;
                    mTouchResult.mIsShowSelectContextMenu = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isPointValid(event) && ! mIsSelectMode) {
                    mSelectCallback.selectElementByXY(event.getX(), event.getY());
                    if (mSvgElement == null) {
                        mSvgElement = new SVGTextareaElement();
                        initSvgElement(mSvgElement);
                        if (mTextTagData != null) {
                            mSvgElement.applyTextTagData(mTextTagData);
                        }
                        mSvgElement.setX(event.getX());
                        mSvgElement.setY(event.getY());
                        mTouchResult.mIsShowSelectContextMenu = false;
                        // Editing begins on the lift rather than the press, so a press that turns
                        // into a drag does not create text.
                        mMovableCallback.startEditText(mSvgElement);
                    } else {
                        mIsSelectMode = true;
                        drawRequired();
                    }

                }
                if (mIsSelectMode) {
                    mTouchResult.mIsShowSelectContextMenu = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isPointValid(event) && mIsSelectMode && mSvgElement != null) {
                    // mPoint1 holds the previous point, so the delta is incremental; for example,
                    // moving from (40, 40) to (46, 43) shifts the element by (6, 3) before mPoint1
                    // is updated.
                    mSvgElement.translate(event.getX() - mPoint1.x, event.getY() - mPoint1.y);
                    mTouchResult.mIsShowSelectContextMenu = false;
                    drawRequired();
                    mapPoint(mPoint1, event);
                }
                break;
            default:
                break;
        }
        return mTouchResult;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mSvgElement != null) {
            // The body is painted here only in select mode, while the selection background is
            // painted whenever an element exists.
            if (mIsSelectMode) {
                mSvgElement.draw(canvas);
            }
            mSvgElement.drawBackgroundForSelect(canvas);
        }
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void reset() {
        super.reset();
        // Also drops select mode, so the next lift selects or creates text again.
        mIsSelectMode = false;
    }
}
