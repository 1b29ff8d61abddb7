/*
 * Implements a selection tool for SVG annotation elements: it first picks elements, then lets the
 * user move them. While mIsFirstTimeSelected is set, touches go to touchForSelect, where a tap
 * selects by point and a drag past MIN_MOVE_DIST selects by rectangle. A successful pick clears
 * that flag, so later touches go to touch. touch moves one element or its handles, or translates
 * every element of a multi-selection, and on lift records before-and-after clones as one undo
 * entry. A press outside the current selection ends it and feeds the same event back into
 * touchForSelect.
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

public class SelectDrawer extends SimpleShapeDrawerBase<SvgElement> {
    /**
     * Threshold in touch coordinates: a rubber-band drag counts as a rectangle once its width or
     * height exceeds this; anything smaller is treated as a tap.
     */
    private static final float MIN_MOVE_DIST = 20;
    /**
     * -1 means no drag origin is set, so single-element translation is skipped; touch sets it on a
     * press inside the path or selection box and resets it on a press outside.
     */
    private float mFromX = -1;
    private float mToX;
    private float mFromY;
    private float mToY;
    private boolean mIsMoveHandle = false;
    /**
     * Current multi-selection, and its snapshot taken at the start of each drag, which becomes the
     * undo before state.
     */
    private List<SvgElement> mSvgElements = new ArrayList<>();
    private List<SvgElement> mOldSvgElements = new ArrayList<>();
    /**
     * Rubber-band rectangle from the press point to the current point; it may be reversed (right <
     * left) until ACTION_UP sorts it.
     */
    private RectF mRectF = new RectF();
    private Paint mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mIsMoving = false;
    /**
     * Union of the bounds of mSvgElements, or null when no multi-selection exists.
     */
    private RectF mDrawRectF;

    public SelectDrawer() {
        mRectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mRectPaint.setStrokeWidth(5);
        mRectPaint.setColor(Color.BLUE);
        // Alpha 64 of 255 makes the blue box translucent, so the elements under it stay visible.
        mRectPaint.setAlpha(64);
    }

    private void touchForSelect(MotionEvent event) {
        mTouchResult.mIsDrawRequired = false;
        mTouchResult.mIsShowSelectContextMenu = false;

        mOldSvgElement = null;
        if (mSvgElement != null) {
            mOldSvgElement = mSvgElement.cloneElement();
        }

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mRectF.left = event.getX();
            mRectF.top = event.getY();
            mRectF.right = event.getX();
            mRectF.bottom = event.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            mRectF.right = event.getX();
            mRectF.bottom = event.getY();
            // Example: press at (100,100), move to (115,130); width 15, height 30, and the height
            // passes 20, so the band is shown.
            if (isValidRect()) {
                mIsMoving = true;
                drawRequired();
            }
            break;
        case MotionEvent.ACTION_UP:
            mIsMoving = false;
            // A release within the threshold is a tap: pick by point, and if that leaves a single
            // element selected, discard any multi-selection state.
            if (!isValidRect()) {
                mSelectCallback.selectElementByXY(event.getX(), event.getY());
                if (mSvgElement != null) {
                    mTouchResult.mIsHandled = true;
                }
                mTouchResult.mIsShowSelectContextMenu = true;

                if (mSvgElement != null) {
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
                // sort() swaps edges so left <= right and top <= bottom, because a drag up or left
                // leaves them reversed.
                mRectF.sort();
                mSelectCallback.selectElementByRect(mRectF);
                if (mSvgElements != null && mSvgElements.size() > 0) {
                    // A multi-selection replaces any single selection, so both single-element
                    // fields are cleared before the box is computed.
                    mOldSvgElement = null;
                    mSvgElement = null;
                    calculateDrawRect();
                    mTouchResult.mIsShowSelectContextMenu = true;
                    for (SvgElement svgElement : mSvgElements) {
                        svgElement.setCacheLargeResourceForRedraw(true);
                    }

                    mIsFirstTimeSelected = false;
                    drawRequired();
                }
            }
            break;
        default:
            break;
        }
    }

    private void touch(MotionEvent event) {
        mTouchResult.mIsDrawRequired = false;
        mTouchResult.mIsHandled = false;

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (mSvgElement != null) {
                if (mSvgElement
                        .testPointInHandles(new PointF(event.getX(), event.getY()))) {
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
                // The hit test uses the bounding box of the whole group, not each element's path.
                if (mDrawRectF.contains(event.getX(), event.getY())) {
                    mTouchResult.mIsHandled = true;

                    mFromX = event.getX();
                    mFromY = event.getY();
                    cloneElement();
                }
            }
            if (!mTouchResult.mIsHandled) {
                // Touch outside the current selection: drop it and start a new selection
                mFromX = -1;
                if (mSvgElement != null) {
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
                // The same DOWN event starts a fresh rubber band, so one press can both dismiss
                // the old selection and begin a new one.
                touchForSelect(event);
            }
            break;
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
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

                    // Translation is incremental: from (50,50), a move to (58,45) shifts by
                    // (8,-5), then the origin becomes (58,45), so the next event adds only its own
                    // delta.
                    mSvgElement.translate(mToX - mFromX, mToY - mFromY);
                    mFromX = mToX;
                    mFromY = mToY;
                    drawRequired();
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mTouchResult.mIsShowSelectContextMenu = true;
                    mIsMoveHandle = false;
                    mTouchResult.mIsHandled = true;

                    // Pushed on every lift while a single element is selected, even if nothing
                    // moved.
                    pushUndo();
                }
            } else if (mSvgElements != null && mSvgElements.size() > 0) {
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
        // Nothing is recorded while the manager's mIsUndoRedoAction flag is set.
        if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
            if (mSvgElement != null) {
                UndoableAction undoAction = new UndoableAction(mUndoable,
                        2, mOldSvgElement.cloneElement(),
                        mSvgElement.cloneElement());
                UndoRedoManager.getInstance().pushUndo(undoAction);
            } else if (mSvgElements != null && mSvgElements.size() > 0) {
                // Fresh clones are stored, so later drags on the live elements do not change the
                // recorded states.
                List<SvgElement> oldSvgElements = new ArrayList<>(mOldSvgElements.size());
                for (SvgElement element : mOldSvgElements) {
                    oldSvgElements.add(element.cloneElement());
                }
                List<SvgElement> newSvgElements = new ArrayList<>(mSvgElements.size());
                for (SvgElement element : mSvgElements) {
                    newSvgElements.add(element.cloneElement());
                }
                UndoableAction undoAction = new UndoableAction(mUndoable,
                        2, oldSvgElements, newSvgElements);
                UndoRedoManager.getInstance().pushUndo(undoAction);
            }
        }
    }

    /**
     * Snapshots the selection before a drag or handle move; pushUndo clones these snapshots again
     * for the before state.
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
            // Recomputed on every draw, so the box follows elements translated during a drag.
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
    public boolean scrollBy(float dx, float dy) {
        // Returns true whether or not an element is selected.
        if (mSvgElement != null) {
            return true;
        }
        return true;
    }

    @Override
    public boolean scaleTo(float scaleFactor, float focusX, float focusY, float deltaFactor) {
        // Reports false only when neither a single element nor a multi-selection exists.
        if (mSvgElement == null && (mSvgElements == null || mSvgElements.size() <= 0)) {
            return false;
        }

        return true;
    }

    public List<SvgElement> getSvgElements() {
        return mSvgElements;
    }

    /**
     * Replaces the list reference, so later clear() calls in touch and reset act on the list
     * passed in.
     */
    public void setSvgElements(List<SvgElement> svgElements) {
        this.mSvgElements = svgElements;
    }

    public RectF getDrawRectF() {
        return mDrawRectF;
    }

    private boolean isValidRect() {
        // abs covers a reversed rectangle, whose width or height is negative before sort().
        return Math.abs(mRectF.width()) > MIN_MOVE_DIST || Math.abs(mRectF.height()) > MIN_MOVE_DIST;
    }

    @Override
    public void reset() {
        // Drops the multi-selection, its snapshots and both rectangles on top of the base reset.
        super.reset();
        mDrawRectF = null;
        mSvgElements.clear();
        mOldSvgElements.clear();
        mRectF = new RectF();
    }

    private void calculateDrawRect() {
        if (mSvgElements != null && mSvgElements.size() > 0) {
            boolean isFirst = true;
            for (SvgElement element : mSvgElements) {
                if (isFirst) {
                    // The first element's bounds seed the box and each later one is unioned in; an
                    // empty list leaves mDrawRectF unchanged.
                    mDrawRectF = element.getBounds();
                    isFirst = false;
                } else {
                    mDrawRectF.union(element.getBounds());
                }
            }
        }
    }
}
