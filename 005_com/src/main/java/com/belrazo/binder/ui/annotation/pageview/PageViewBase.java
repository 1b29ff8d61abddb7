/*
 * Base frame layout for an annotation page that turns touch gestures into calls on an ordered list
 * of layers. Pinch and rotation events go through handleTouchEvent, while detectGeneralGesture
 * feeds scroll, double tap and single tap; mLayers starts empty here. For each gesture the layers
 * are tried in list order, and the first one that returns true consumes it, so list order sets
 * priority. The running scale is shared with BackgroundLayer, whose mScale can overwrite it.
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
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private RotationGestureDetector mRotationDetector;
    protected boolean mEditMode = false;
    protected List<ILayer> mLayers = new ArrayList<>();
    private float mCurrentScale = 1.0f;
    private float mRotationRemainder = 0f;
    protected boolean mScaleGestureEnabled = true;
    protected boolean mRotateGestureEnabled = true;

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

    /**
     * Every constructor ends here, so all three detectors exist before any touch event can arrive.
     * The context they need is only available after the super call.
     */
    protected void init() {
        mScaleDetector = new ScaleGestureDetector(getContext(), this);
        mRotationDetector = new RotationGestureDetector(this);
        mGestureDetector = new GestureDetector(getContext(), new PageGestureListener());
    }

    /**
     * Always returns true, so the event counts as handled even when both gestures are disabled.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        if (mScaleGestureEnabled) {
            mScaleDetector.onTouchEvent(event);
        }
        if (mRotateGestureEnabled) {
            mRotationDetector.onTouchEvent(event);
        }
        return true;
    }

    protected void detectGeneralGesture(MotionEvent event) {
        // send event to GestureDetector to detect other gesture like double tap.
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Scale factors multiply, so starting from 1.0, factors of 1.2 and then 1.5 give 1.8. If
        // the accepting layer is a BackgroundLayer with a positive mScale, that value replaces the
        // running product, keeping the two in step.
        mCurrentScale = mCurrentScale * detector.getScaleFactor();
        for (ILayer layer : mLayers) {
            if (layer.scaleTo(mCurrentScale, detector.getFocusX(), detector.getFocusY(), mScaleDetector.getScaleFactor())) {
                if (layer instanceof BackgroundLayer) {
                    float scale = ((BackgroundLayer)layer).mScale;
                    if (scale > 0f) {
                        mCurrentScale = scale;
                    }
                }
                break;
            }
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        for (ILayer layer : mLayers) {
            layer.onScaleBegin();
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        for (ILayer layer : mLayers) {
            layer.onScaleEnd();
        }
    }

    @Override
    public void OnRotation(RotationGestureDetector rotationDetector) {
        // Example: a remainder of 0.4 plus an angle of 1.8 gives 2.2, so 2 degrees are offered and
        // 0.2 is kept. A negative total of -1.7 truncates toward zero to -1 and keeps -0.7. The
        // remainder is updated even when no layer accepts.
        float angle = mRotationRemainder + rotationDetector.getAngle();
        int degrees = (int) angle;
        mRotationRemainder = angle - degrees;
        for (ILayer layer : mLayers) {
            // Whole degrees are offered to each layer; the fraction is carried to the next event.
            if (layer.rotate(degrees)) {
                return;
            }
        }
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    private class PageGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            for (ILayer layer : mLayers) {
                // GestureDetector reports distance as the previous position minus the current one,
                // so the negated values move layers with the finger.
                if (layer.scrollBy(-distanceX, -distanceY)) {
                    break;
                }
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            for (ILayer layer : mLayers) {
                // In edit mode the background layer is skipped, so a double tap reaches only the
                // other layers. As in onScale, an accepting BackgroundLayer's positive mScale
                // becomes the running scale.
                if (mEditMode && layer instanceof BackgroundLayer) continue;
                if (layer.doubleTap(event.getX(), event.getY())) {
                    if (layer instanceof BackgroundLayer) {
                        float scale = ((BackgroundLayer) layer).mScale;
                        if (scale > 0f) {
                            mCurrentScale = scale;
                        }
                    }
                    break;
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            for (ILayer layer : mLayers) {
                if (layer.onSingleTapConfirmed(event.getX(), event.getY())) {
                    break;
                }
            }
            return true;
        }
    }
}
