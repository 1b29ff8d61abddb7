/*
 * Places, moves and edits one text-area annotation at a time. ACTION_DOWN inside the current
 * element arms editing and dragging, and outside it finishes drawing. ACTION_MOVE then translates
 * the element by each step's delta. ACTION_UP without editing first tries to select an element at
 * the point and, if none is found, creates a new text area there and hands it to the text editor.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.am.svg.SVGTextareaElement;

public class TextDrawer extends DrawerBase<SVGTextareaElement> {
    /**
     * True while the current element is being moved or edited; it decides whether moves translate
     * and whether draw paints the text, and reset clears it.
     */
    private boolean isEditing = false;

    /**
     * Last touch position, re-based after each move so translations use per-step deltas.
     */
    private PointF touchPoint = new PointF();

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (isPointValid(event)) {
                mapPoint(touchPoint, event);
                if (mSvgElement != null) {
                    if(mSvgElement.getBounds().contains(event.getX(), event.getY())) {
                        isEditing = true;
                        mTouchResult.mIsShowSelectContextMenu = true;
                        drawRequired();
                    }else {
                        mDrawCallback.onDrawFinished();
                        isEditing = false;
                    }
                }else {
                    mTouchResult.mIsShowSelectContextMenu = false;
                }
            } else {
                isEditing = false;
                mTouchResult.mIsShowSelectContextMenu = false;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (isPointValid(event) && isEditing) {
                if (mSvgElement != null) {
                    mSvgElement.translateWithLimit(event.getX() - touchPoint.x, event.getY() - touchPoint.y);
                    mTouchResult.mIsShowSelectContextMenu = false;
                    drawRequired();
                    mapPoint(touchPoint, event);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            // With no element selected at the tap, a new text area starts at the touch point, set
            // up by initSvgElement and any text tag data.
            if (isPointValid(event) && !isEditing) {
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
                    mMovableCallback.startEditText(mSvgElement);
                } else {
                    isEditing = true;
                    drawRequired();
                }
            }
            if (isEditing) {
                mTouchResult.mIsShowSelectContextMenu = true;
            }
            break;
        }
        return mTouchResult;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mSvgElement != null) {
            // The text itself is drawn only while editing; the selection background is drawn
            // whenever an element exists.
            if (isEditing) {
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
        isEditing = false;
    }
}
