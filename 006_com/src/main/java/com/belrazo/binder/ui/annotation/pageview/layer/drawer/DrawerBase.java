/*
 * Holds the shared state and default behavior of every drawer. This includes the style settings
 * applied to new elements and the current element being drawn or selected. It also holds the
 * callbacks and page control injected by setters, and one TouchResult that subclasses fill in and
 * return from onTouchEvent. The gesture hooks return false, and gesture and selection support stay
 * off unless a subclass overrides them. setDrawableRectF must be called before touch handling,
 * because isPointValid reads that rect.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgAudioBubbleElement;
import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.undo.Undoable;

public abstract class DrawerBase<T extends SvgElement> implements IDrawer {
    /**
     * Defaults are blue, width 3.0 and no fill; the setters change them only for elements created
     * afterwards through initSvgElement.
     */
    protected Integer mStrokeColor = Color.BLUE;
    protected Integer mFillColor = null;
    protected float mStrokeWidth = 3.0f;
    protected float mFontSize;
    /**
     * One instance is reused for every event; a field a subclass does not reset keeps the value
     * from the previous event.
     */
    protected TouchResult mTouchResult = new TouchResult();
    protected RectF mDrawableRectF;
    protected DrawCallback mDrawCallback;
    protected SelectCallback mSelectCallback;
    protected MovableCallback mMovableCallback;

    /**
     * Current selected svg element
     */
    protected T mSvgElement;
    /**
     * When set, its bounds are added to the dirty rect in drawRequired.
     */
    protected SvgElement mOldSvgElement;
    protected boolean mIsFirstTimeSelected = true;
    protected IPageControl mPageControl;
    protected TextTagData mTextTagData;
    protected Undoable mUndoable;

    @Override
    public void drawSelectedSvgElement(SvgElement svgElement) {
        // The path is regenerated first, and a previously held element is reported finished before
        // it is replaced.
        svgElement.generatePath();

        if (mSvgElement != null && mDrawCallback != null) {
            mDrawCallback.onDrawFinished();
        }

        // The cast is unchecked, so the caller must pass an element of this drawer's type T.
        this.mSvgElement = (T) svgElement;
    }


    protected boolean isPointValid(MotionEvent event) {
        // Tests raw view coordinates and needs the drawable rect to have been set.
        return mDrawableRectF.contains(event.getX(), event.getY());
    }

    @Override
    public void setStrokeColor(Integer strokeColor) {
        this.mStrokeColor = strokeColor;
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        this.mStrokeWidth = strokeWidth;
    }

    @Override
    public void setFillColor(Integer fillColor) {
        this.mFillColor = fillColor;
    }

    @Override
    public void setFontSize(float size) {
        this.mFontSize = size;
    }

    @Override
    public void setDrawableRectF(RectF drawableRectF) {
        this.mDrawableRectF = drawableRectF;
    }

    @Override
    public void setDrawCallback(DrawCallback drawCallback) {
        this.mDrawCallback = drawCallback;
    }

    @Override
    public void setSelectCallback(SelectCallback selectCallback) {
        this.mSelectCallback = selectCallback;
    }

    @Override
    public void setMovableCallback(MovableCallback movableCallback) {
        this.mMovableCallback = movableCallback;
    }

    @Override
    public void setPageControl(IPageControl pageControl) {
        this.mPageControl = pageControl;
    }

    @Override
    public void clear() {
        // Unlike reset, this leaves mIsFirstTimeSelected unchanged.
        mSvgElement = null;
    }

    @Override
    public SvgElement getCurrentSvgElement() {
        return mSvgElement;
    }

    @Override
    public void reset() {
        mSvgElement = null;
        mIsFirstTimeSelected = true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mSvgElement != null){
            // The path is regenerated on every draw, so edits made since the last frame appear.
            mSvgElement.generatePath();
            mSvgElement.draw(canvas);
        }
    }

    /**
     * Marks the event handled and in need of a redraw. The dirty rect is the element's redraw
     * bounds, widened by the old element's bounds so both areas repaint. With no element, the
     * previous dirty rect is kept.
     */
    protected void drawRequired() {
        mTouchResult.mIsDrawRequired = true;
        mTouchResult.mIsHandled = true;
        if (mSvgElement != null) {
            mTouchResult.mDirtyRect = mSvgElement.getBoundsForRedraw();
            if (mOldSvgElement != null) {
                mTouchResult.mDirtyRect.union(mOldSvgElement.getBoundsForRedraw());
            }
        }
    }

    /**
     * Copies the current stroke and fill to a new element; only textarea and audio bubble elements
     * also get the font size as weight.
     */
    protected void initSvgElement(SvgElement svgElement) {
        svgElement.setStrokeColor(mStrokeColor);
        svgElement.setStrokeWidth(mStrokeWidth);
        svgElement.setFillColor(mFillColor);
        if (svgElement instanceof SVGTextareaElement) {
            ((SVGTextareaElement) svgElement).setWeight(mFontSize);
        }
        if (svgElement instanceof SvgAudioBubbleElement) {
            ((SvgAudioBubbleElement) svgElement).setWeight(mFontSize);
        }
    }

    /**
     * Copies the event's view coordinates into the given point with no transform, so callers can
     * reuse one PointF.
     */
    protected void mapPoint(PointF point, MotionEvent event) {
        point.x = event.getX();
        point.y = event.getY();
    }

    /**
     * The defaults below mean no gesture support; subclasses override the gestures they handle.
     */
    @Override
    public boolean isSupportGestureDetect() {
        return false;
    }

    @Override
    public boolean scaleTo(float lastFactor, float focusX, float focusY, float currentFactor) {
        return false;
    }

    @Override
    public boolean scrollBy(float dx, float dy) {
        return false;
    }

    @Override
    public boolean doubleTap(float x, float y) {
        return false;
    }

    @Override
    public boolean rotate(int rotation) {
        return false;
    }

    @Override
    public boolean isSupportStokeSetting() {
        return false;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public void setTextTagData(TextTagData textTagData) {
        this.mTextTagData = textTagData;
    }

    @Override
    public void setUndoable(Undoable undoable) {
        mUndoable = undoable;
    }
}
