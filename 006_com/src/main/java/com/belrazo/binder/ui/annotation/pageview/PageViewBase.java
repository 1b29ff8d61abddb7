/*
 * Routes touch input from a page view to its stack of annotation layers. handleTouchEvent feeds
 * the scale and rotation detectors, and detectGeneralGesture feeds the scroll and tap detector.
 * Each gesture callback offers the event to mLayers in list order, and the first layer that
 * returns true consumes it. The view keeps a running zoom value, mScale, and resets it to the
 * BackgroundLayer's clamped scale whenever that layer handles a zoom, so the two stay in step.
 */
package com.belrazo.binder.ui.annotation.pageview;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.belrazo.binder.ui.annotation.pageview.common.RotationGestureDetector;
import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.ILayer;

import java.util.ArrayList;
import java.util.List;

public abstract class PageViewBase extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener, RotationGestureDetector.OnRotationGestureListener {

    protected boolean mEditMode = false;
    private ScaleGestureDetector mScaleGestureDetector;
    private RotationGestureDetector mRotationGestureDetector;
    private GestureDetector mGestureDetector;
    /**
     * List order sets priority: earlier layers get each gesture first and can stop later ones from
     * seeing it.
     */
    protected List<ILayer> mLayers = new ArrayList<>();
    protected boolean mScaleGestureEnabled = true;
    protected boolean mRotateGestureEnabled = true;
    private float mScale = 1;
    private float mRotationRemainder = 0f;

    public PageViewBase(Context context) {
        super(context);
        init();
    }

    public PageViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PageViewBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public PageViewBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    protected void init() {
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), this);
        mRotationGestureDetector = new RotationGestureDetector(this);
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    /**
     * Always returns true, so the whole touch sequence keeps coming here. The general scroll and
     * tap detector is fed only through detectGeneralGesture.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        if (mScaleGestureEnabled) {
            mScaleGestureDetector.onTouchEvent(event);
        }
        if (mRotateGestureEnabled) {
            mRotationGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    protected void detectGeneralGesture(MotionEvent event) {
        // Scroll and tap detection is skipped while a pinch is in progress, so a two-finger zoom
        // does not also pan or tap.
        if (!mScaleGestureDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        // mScale is a running product of per-event factors: 1 × 1.1 × 1.1 gives 1.21.
        mScale = mScale * scaleGestureDetector.getScaleFactor();
        boolean ret;
        for (ILayer layer : mLayers) {
            ret = layer.scaleTo(mScale, scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY(), mScaleGestureDetector.getScaleFactor());
            if (ret) {
                // BackgroundLayer never keeps a scale below 1. For example, mScale 1 × 0.8 = 0.8
                // is clamped to 1 there, and copying it back here stops later pinches from
                // building on a value the page never showed. The check mScale > 0 skips a layer
                // that has not scaled yet.
                if (layer instanceof BackgroundLayer && ((BackgroundLayer) layer).mScale > 0) {
                    // adjust the scale to the background layer's scale
                    mScale = ((BackgroundLayer) layer).mScale;
                }
                return ret;
            }
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        for (ILayer layer : mLayers) {
            layer.onScaleBegin();
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        for (ILayer layer : mLayers) {
            layer.onScaleEnd();
        }
    }

    @Override
    public void OnRotation(RotationGestureDetector rotationDetector) {
        // Float angles are truncated toward zero. For example, a carried 0.3 plus 2.9 gives 3.2,
        // which sends 3 degrees and keeps 0.2, while -1.7 sends -1 and keeps -0.7. The remainder
        // is carried even when no layer uses the rotation.
        float angle = mRotationRemainder + rotationDetector.getAngle();
        int degrees = (int) angle;
        mRotationRemainder = angle - degrees;
        for (ILayer layer : mLayers) {
            // Whole degrees reach the layers; the fraction is carried to the next event.
            boolean ret = layer.rotate(degrees);
            if (ret) {
                return;
            }
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            for (ILayer layer : mLayers) {
                // GestureDetector reports distance as previous position minus current, so the
                // values are negated to move content with the finger.
                boolean ret = layer.scrollBy(-distanceX, -distanceY);
                if (ret) {
                    return true;
                }
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            for (ILayer layer : mLayers) {
                // In edit mode the background is passed over, so a double tap cannot zoom the page
                // while an element is being edited.
                if(mEditMode && layer instanceof BackgroundLayer){
                    continue;
                }
                boolean ret = layer.doubleTap(e.getX(), e.getY());
                if (ret) {
                    if (layer instanceof BackgroundLayer && ((BackgroundLayer) layer).mScale > 0) {
                        // adjust the scale to the background layer's scale
                        mScale = ((BackgroundLayer) layer).mScale;
                    }
                    return true;
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            for (ILayer layer : mLayers) {
                boolean ret = layer.onSingleTapConfirmed(e.getX(), e.getY());
                if (ret) {
                    return true;
                }
            }
            return true;
        }
    }

    public boolean isEditMode() {
        return mEditMode;
    }
}
