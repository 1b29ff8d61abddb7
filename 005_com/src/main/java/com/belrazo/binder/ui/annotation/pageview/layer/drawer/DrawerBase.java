/*
 * Shared base for the page drawers. It holds the element being drawn as type T, the style applied
 * to new elements, the callbacks and page control they report to, and the drawable area used for
 * hit checks. Subclasses implement onTouchEvent, create elements through initSvgElement and call
 * drawRequired to fill the shared TouchResult. The base draws the current element and answers the
 * gesture and sign-field hooks with defaults. setDrawableRectF must be called before any touch
 * check, since the point checks read that rectangle.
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
import com.belrazo.binder.model.Constants;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.undo.Undoable;

public abstract class DrawerBase<T extends SvgElement> implements IDrawer {

    protected DrawCallback mDrawCallback;
    /**
     * Defaults for new elements are a blue stroke, width 3 and no fill; setters replace them and
     * initSvgElement applies them.
     */
    protected Integer mStrokeColor = Color.BLUE;
    protected Integer mFillColor = null;
    protected float mStrokeWidth = 3.0F;
    /**
     * Used as the weight of textarea and audio bubble elements.
     */
    protected float mFontSize;
    protected RectF mDrawableRectF;
    /**
     * One result object is reused for every event, so its flags persist unless a subclass resets
     * them at the start of onTouchEvent.
     */
    protected TouchResult mTouchResult = new TouchResult();
    protected T mSvgElement;
    protected MovableCallback mMovableCallback;
    protected SelectCallback mSelectCallback;
    protected IPageControl mPageControl;
    protected TextTagData mTextTagData;
    protected Undoable mUndoable;
    /**
     * When set, its redraw bounds are added to the dirty rectangle, so the area it covered is
     * repainted too.
     */
    protected SvgElement mOldSvgElement;
    protected boolean mIsFirstTimeSelected = true;
    /**
     * -1 until setSignFieldType assigns a type.
     */
    protected int mSignFieldType = -1;

    // Maps a signature field type to its label: 60 signature, 70 initials, 80 date, 90 text
    protected String getLabelBySvgElementType(int pType) {
        switch (pType) {
            case Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_SIGNATURE:
                return AnnotationDataMgr.getInstance().getLabelSignature();
            case Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_INITIALS:
                return AnnotationDataMgr.getInstance().getLabelInitials();
            case Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_DATE:
                return AnnotationDataMgr.getInstance().getLabelDate();
            case Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_TEXT:
                return AnnotationDataMgr.getInstance().getLabelText();
        }
        // Any other type yields an empty label.
        return "";
    }

    @Override
    public void drawSelectedSvgElement(SvgElement pElement) {
        // The path is generated before adoption, and any element already current is finished
        // through the draw callback first. The cast is unchecked, so an element of the wrong type
        // is not caught here.
        pElement.generatePath();
        if (mSvgElement != null && mDrawCallback != null) {
            mDrawCallback.onDrawFinished();
        }

        mSvgElement = (T) pElement;

    }

    protected boolean isPointValid(MotionEvent event) {
        // Needs mDrawableRectF set beforehand, otherwise this throws a NullPointerException.
        if (!mDrawableRectF.contains(event.getX(), event.getY())) {
            return false;
        }
        return true;
    }

    // Checks that the whole box lies inside the drawable area
    protected boolean isSignNowPointValid(RectF activeBox) {
        if (!mDrawableRectF.contains(activeBox)) {
            return false;
        }
        return true;
    }

    protected boolean isPointValid(float x, float y) {
        if (!mDrawableRectF.contains(x, y)) {
            return false;
        }
        return true;
    }

    @Override
    public void setStrokeColor(Integer pStrokeColor) {
        mStrokeColor = pStrokeColor;
    }

    @Override
    public void setStrokeWidth(float pStrokeWidth) {
        mStrokeWidth = pStrokeWidth;
    }

    @Override
    public void setFillColor(Integer pFillColor) {
        mFillColor = pFillColor;
    }

    @Override
    public void setFontSize(float pFontSize) {
        mFontSize = pFontSize;
    }

    @Override
    public void setDrawableRectF(RectF pRectF) {
        mDrawableRectF = pRectF;
    }

    @Override
    public void setDrawCallback(DrawCallback pCallback) {
        mDrawCallback = pCallback;
    }

    @Override
    public void setSelectCallback(SelectCallback pCallback) {
        mSelectCallback = pCallback;
    }

    @Override
    public void setMovableCallback(MovableCallback pCallback) {
        mMovableCallback = pCallback;
    }

    @Override
    public void setPageControl(IPageControl pPageControl) {
        mPageControl = pPageControl;
    }

    @Override
    public void clear() {
        // Unlike reset, leaves mIsFirstTimeSelected as it is.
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
    public void draw(Canvas pCanvas) {
        // The path is regenerated on every draw before painting.
        if (mSvgElement != null) {
            mSvgElement.generatePath();
            mSvgElement.draw(pCanvas);
        }
    }

    protected void drawRequired() {
        mTouchResult.mIsDrawRequired = true;
        mTouchResult.mIsHandled = true;
        // Without a current element, the dirty rectangle keeps whatever an earlier event left in
        // it.
        if (mSvgElement != null) {
            mTouchResult.mDirtyRect = mSvgElement.getBoundsForRedraw();
            if (mOldSvgElement != null) {
                mTouchResult.mDirtyRect.union(mOldSvgElement.getBoundsForRedraw());
            }
        }
    }

    protected void initSvgElement(SvgElement pSvgElement) {
        pSvgElement.setStrokeColor(mStrokeColor);
        pSvgElement.setStrokeWidth(mStrokeWidth);
        pSvgElement.setFillColor(mFillColor);

        // Font size reaches only textarea and audio bubble elements, as their weight; other types
        // get stroke and fill alone.
        if (pSvgElement instanceof SVGTextareaElement) {
            ((SVGTextareaElement) pSvgElement).setWeight(mFontSize);
        }
        if (pSvgElement instanceof SvgAudioBubbleElement) {
            ((SvgAudioBubbleElement) pSvgElement).setWeight(mFontSize);
        }
    }

    /**
     * Copies raw event coordinates into the caller's point object, reusing it instead of creating
     * a PointF.
     */
    protected void mapPoint(PointF pPointF, MotionEvent event) {
        pPointF.x = event.getX();
        pPointF.y = event.getY();
    }

    @Override
    public boolean isSupportGestureDetect() {
        // This and the gesture and sign-field hooks below default to unsupported or no-op; drawers
        // that handle them override them.
        return false;
    }

    @Override
    public boolean scaleTo(float pScale, float pDisX, float pDisY, float pMinScaleFactor) {
        return false;
    }

    @Override
    public boolean scrollBy(float pDisX, float pDisY) {
        return false;
    }

    @Override
    public boolean doubleTap(float x, float y) {
        return false;
    }

    @Override
    public boolean rotate(int pDegree) {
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
        mTextTagData = textTagData;
    }

    @Override
    public void setUndoable(Undoable pUndoable) {
        mUndoable = pUndoable;
    }

    @Override
    public void setSignFieldType(int pType) {
        mSignFieldType = pType;
    }

    @Override
    public void addSignField(float prex, float prey, float curx, float cury) {
    }

    @Override
    public boolean isPointValidForElement(MotionEvent event) {
        // Every point is accepted unless a subclass narrows it.
        return true;
    }
}
