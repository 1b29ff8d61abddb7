/*
 * Implements a selection tool with two phases picked by mIsFirstTimeSelected: touchForSelect()
 * selects one element by a tap or several by a dragged marquee through mSelectCallback, and
 * touch() then moves, reshapes or dismisses that selection. A single selection lives in
 * mSvgElement; a group lives in mSvgElements, with mDrawRectF holding their union bounds. Setting
 * one kind of selection clears the other. Before each drag, cloneElement() snapshots the selection
 * into the mOld fields, and pushUndo() on lift records the old and new clones as one undo step.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoableAction;

import java.util.ArrayList;
import java.util.List;

/**
 * select tool to select some elements.
 */
public class SelectDrawer extends SimpleShapeDrawerBase<SvgElement> {
    /**
     * A marquee must exceed this distance in width or height; anything smaller is treated as a
     * tap.
     */
    private static final float MIN_MOVE_DIST = 20;

    /**
     * -1 means no drag start was recorded, so touch() does not translate a single element until a
     * press inside it sets a real value.
     */
    private float mFromX = -1;
    private float mFromY;
    private float mToX;
    private float mToY;

    /**
     * Set when the press lands on a resize handle of the single selection, and cleared on lift.
     */
    private boolean mIsMoveHandle = false;
    private List<SvgElement> mSvgElements = new ArrayList<>();
    /**
     * Clones of the group taken at the press; they form the before side of the group undo step.
     */
    private List<SvgElement> mOldSvgElements = new ArrayList<>();

    private RectF mRectF = new RectF();
    /**
     * Union of the group's bounds, or null when there is no group; touch() hit-tests it and draw()
     * fills it.
     */
    private RectF mDrawRectF;

    private Paint mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * True only while a marquee drag exceeds MIN_MOVE_DIST; draw() uses it to decide whether to
     * paint the marquee.
     */
    private boolean mIsMoving = false;

    /**
     * Translucent blue paint with alpha 64 of 255, used for both the marquee and the group
     * outline.
     */
    public SelectDrawer() {
        mRectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mRectPaint.setStrokeWidth(5);
        mRectPaint.setColor(Color.BLUE);
        mRectPaint.setAlpha(64);
    }

    private void touchForSelect(MotionEvent event) {
        mTouchResult.mIsDrawRequired = false;
        mTouchResult.mIsShowSelectContextMenu = false;

        // Snapshot taken on every event in this phase, so mOldSvgElement mirrors the current
        // single selection, if any.
        mOldSvgElement = null;
        if (mSvgElement != null) {
            mOldSvgElement = mSvgElement.cloneElement();
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Both corners start at the press; moves fill right and bottom, and
                // isValidRect() on lift decides tap versus marquee.
                mRectF.left = event.getX();
                mRectF.top = event.getY();
                mRectF.right = event.getX();
                mRectF.bottom = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                mIsMoving = false;
                // Example: press at (100, 100) and lift at (110, 105) gives 10 by 5, both under
                // 20, so the lift selects by point.
                if (!isValidRect()) {
                    mSelectCallback.selectElementByXY(event.getX(), event.getY());

                    if (mSvgElement != null) {
                        mTouchResult.mIsHandled = true;
                    }
                    mTouchResult.mIsShowSelectContextMenu = true;
                    if (mSvgElement != null) {
                        // A tap that found an element drops any group and ends the first phase, so
                        // the next press is routed to touch().
                        mSvgElements.clear();
                        mOldSvgElements.clear();
                        mRectF = new RectF();
                        mDrawRectF = null;
                        mTouchResult.mIsHandled = true;
                        mSvgElement.setCacheLargeResourceForRedraw(true);
                        mIsFirstTimeSelected = false;
                        drawRequired();
                    }
                } else {
                    // sort() orders the corners so left <= right and top <= bottom; a drag up or
                    // left leaves right < left before this.
                    mRectF.sort();
                    mSelectCallback.selectElementByRect(mRectF);

                    // mSvgElements is checked after the callback returns; when it is non-empty,
                    // the group replaces any single selection.
                    if (mSvgElements != null && mSvgElements.size() > 0) {
                        mOldSvgElement = null;
                        mSvgElement = null;
                        calculateDrawRect();
                        mTouchResult.mIsShowSelectContextMenu = true;
                        for (SvgElement element : mSvgElements) {
                            element.setCacheLargeResourceForRedraw(true);
                        }
                        mIsFirstTimeSelected = false;
                        drawRequired();
                    }
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // Only the right and bottom edges follow the finger; left and top stay at the
                // press.
                mRectF.right = event.getX();
                mRectF.bottom = event.getY();
                if (isValidRect()) {
                    mIsMoving = true;
                    drawRequired();
                }
                break;
            default:
                break;
        }
    }

    /**
     * With a selection present, a press on a handle or the element's path (single) or inside
     * mDrawRectF (group) starts a reshape or drag and snapshots the state. A press elsewhere
     * finishes and clears the selection, then hands the same press to touchForSelect() to start a
     * new tap or marquee.
     */
    private void touch(MotionEvent event) {
        mTouchResult.mIsDrawRequired = false;
        mTouchResult.mIsHandled = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mSvgElement != null) {
                    // Handles are tested before the path, so a press on both resizes rather than
                    // moves.
                    if (mSvgElement.testPointInHandles(new PointF(event.getX(), event.getY()))) {
                        mIsMoveHandle = true;
                        mTouchResult.mIsHandled = true;
                        cloneElement();
                    } else if (mSvgElement.testPointInPath(event.getX(), event.getY())) {
                        mFromX = event.getX();
                        mFromY = event.getY();
                        cloneElement();

                        mTouchResult.mIsHandled = true;
                    }
                } else if (mSvgElements != null && mSvgElements.size() > 0) {
                    if (mDrawRectF.contains(event.getX(), event.getY())) {
                        mTouchResult.mIsHandled = true;
                        mFromX = event.getX();
                        mFromY = event.getY();
                        cloneElement();
                    }
                }
                if (!mTouchResult.mIsHandled) {
                    mFromX = -1;

                    if (mSvgElement != null) {
                        // onDrawFinished is reported only when there was a selection to finish.
                        mDrawCallback.onDrawFinished();
                    } else if (mSvgElements != null && mSvgElements.size() > 0) {
                        mDrawCallback.onDrawFinished();
                    }
                    mSvgElement = null;
                    mOldSvgElement = null;
                    mSvgElements.clear();
                    mOldSvgElements.clear();
                    mRectF = new RectF();
                    mDrawRectF = null;
                    // The same press seeds the marquee corners for the new selection.
                    touchForSelect(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // MOVE and UP share the drag code, so the lift point also applies its final delta.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    mTouchResult.mIsShowSelectContextMenu = false;
                }
                if (mSvgElement != null) {
                    if (mIsMoveHandle && isPointValid(event)) {
                        mSvgElement.moveHandle(event.getX(), event.getY());
                        drawRequired();
                    } else if (isPointValid(event) && mFromX != -1) {
                        mToX = event.getX();
                        mToY = event.getY();

                        // The delta is incremental because the anchor moves each time. Example:
                        // from (10, 10) to (15, 12) translates by (5, 2), and a following move to
                        // (18, 12) translates by (3, 0).
                        mSvgElement.translate(mToX - mFromX, mToY - mFromY);
                        mFromX = mToX;
                        mFromY = mToY;

                        drawRequired();
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        mTouchResult.mIsShowSelectContextMenu = true;
                        mIsMoveHandle = false;
                        mTouchResult.mIsHandled = true;
                        // Each lift with a single selection records one undo step from the
                        // snapshot taken at the press.
                        pushUndo();
                    }
                } else if (mSvgElements != null && mSvgElements.size() > 0) {
                    // The group anchor in mFromX and mFromY comes from the press inside
                    // mDrawRectF.
                    if (isPointValid(event)) {
                        mToX = event.getX();
                        mToY = event.getY();

                        for (SvgElement element : mSvgElements) {
                            element.translate(mToX - mFromX, mToY - mFromY);
                        }

                        mFromX = mToX;
                        mFromY = mToY;

                        drawRequired();
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        mTouchResult.mIsShowSelectContextMenu = true;
                        mTouchResult.mIsHandled = true;
                        pushUndo();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void pushUndo() {
        // Skipped while the manager flags an undo or redo in progress, so changes made by
        // replaying a step are not recorded as new steps.
        if (! UndoRedoManager.getInstance().mIsUndoRedoAction) {
            if (mSvgElement != null) {
                // Both states are cloned again, so the stored step is separate from the live
                // element and the snapshot that later drags overwrite.
                UndoRedoManager.getInstance().pushUndo(new UndoableAction(mUndoable, 2,
                        mOldSvgElement.cloneElement(), mSvgElement.cloneElement()));
            } else if (mSvgElements != null && mSvgElements.size() > 0) {
                List<SvgElement> oldElements = new ArrayList<>(mOldSvgElements.size());
                for (SvgElement element : mOldSvgElements) {
                    oldElements.add(element.cloneElement());
                }

                List<SvgElement> newElements = new ArrayList<>(mSvgElements.size());
                for (SvgElement element : mSvgElements) {
                    newElements.add(element.cloneElement());
                }

                UndoRedoManager.getInstance().pushUndo(new UndoableAction(mUndoable, 2,
                        oldElements, newElements));
            }
        }
    }

    /**
     * The list is cleared before refilling, so snapshots do not pile up across drags.
     */
    private void cloneElement() {
        if (mSvgElement != null) {
            mOldSvgElement = mSvgElement.cloneElement();
        }
        if (mSvgElements != null && mSvgElements.size() > 0) {
            mOldSvgElements.clear();
            for (SvgElement element : mSvgElements) {
                mOldSvgElements.add(element.cloneElement());
            }
        }
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        // Routes to the select phase until a selection has been made, and to the move phase after
        // that.
        if (mIsFirstTimeSelected) {
            touchForSelect(event);
        } else {
            touch(event);
        }
        return mTouchResult;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mIsMoving && isValidRect()) {
            canvas.drawRect(mRectF, mRectPaint);
        }
        if (mSvgElement != null) {
            mSvgElement.drawSelected(canvas);
        }
        if (mSvgElements != null && mSvgElements.size() > 0) {
            // Bounds are recomputed every frame, so the outline follows the elements as they are
            // translated.
            calculateDrawRect();
            for (SvgElement element : mSvgElements) {
                element.drawSelected(canvas);
            }

            canvas.drawRect(mDrawRectF, mRectPaint);
        }
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean isSupportGestureDetect() {
        return true;
    }

    @Override
    public boolean scrollBy(float offsetX, float offsetY) {
        if (mSvgElement != null) {
            return true;
        } else if (mSvgElements != null && mSvgElements.size() > 0) {
            return true;
        }
        return true;
    }

    @Override
    public boolean scaleTo(float newScale, float focusX, float focusY, float deltaScale) {
        if (mSvgElement != null) {
            return true;
        } else if (mSvgElements != null && mSvgElements.size() > 0) {
            return true;
        }
        // Returns true only when a single element or a group is selected.
        return false;
    }

    public List<SvgElement> getSvgElements() {
        return mSvgElements;
    }

    /**
     * Keeps the list passed in rather than a copy, so later clear() calls in this class empty the
     * caller's list.
     */
    public void setSvgElements(List<SvgElement> svgElements) {
        mSvgElements = svgElements;
    }

    public RectF getDrawRectF() {
        return mDrawRectF;
    }

    /**
     * abs() is needed because width and height are negative before sort() when the drag goes up or
     * left.
     */
    private boolean isValidRect() {
        return Math.abs(mRectF.width()) > MIN_MOVE_DIST || Math.abs(mRectF.height()) > MIN_MOVE_DIST;
    }

    @Override
    public void reset() {
        super.reset();
        // Clears the group, its snapshots and the marquee on top of the base reset.
        mDrawRectF = null;
        mSvgElements.clear();
        mOldSvgElements.clear();
        mRectF = new RectF();
    }

    /**
     * The first element's bounds become mDrawRectF and the rest are unioned into it. With an empty
     * list, mDrawRectF keeps its previous value.
     */
    private void calculateDrawRect() {
        if (mSvgElements != null && mSvgElements.size() > 0) {
            boolean isFirst = true;
            for (SvgElement element : mSvgElements) {
                if (isFirst) {
                    mDrawRectF = element.getBounds();
                    isFirst = false;
                } else {
                    mDrawRectF.union(element.getBounds());
                }
            }
        }
    }
}
