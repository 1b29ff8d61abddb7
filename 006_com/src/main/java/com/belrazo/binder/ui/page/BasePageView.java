/*
 * Base frame for one page: it owns pinch-scale, rotation and general gesture detectors and routes
 * touches to them, except in laser-pointer mode, where touches instead move an on-screen pointer
 * and report its page-mapped position to the PageControl. Single taps are posted to the MessageBus
 * and long presses reach the onLongPressed hook. Subclasses supply the layout resource and
 * override the no-op hooks for point mapping, visibility, release and readiness.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.zoom.RotationDetector;
import com.belrazo.binder.ui.message.Message;
import com.belrazo.binder.ui.message.MessageBus;
import com.belrazo.core.R;
import com.belrazo.util.Log;

public abstract class BasePageView extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener, RotationDetector.Listener {
    protected PageControl pageControl;
    protected AnnotationType mode;
    protected PageEntity pageEntity;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private RotationDetector rotationDetector;

    private boolean scaleEnabled = true;
    private boolean rotateEnabled = true;
    protected float scale = 1.0f;

    private ImageView laserPointerView;
    private FrameLayout.LayoutParams laserLayoutParams;
    private float laserHalfWidth;
    private float laserHalfHeight;

    public BasePageView(Context context) {
        super(context);

        // Long-clickable is required for GestureHandler to forward long presses.
        super.setLongClickable(true);

        // Called from the constructor, before subclass fields are initialised, so implementations
        // must not depend on them; 0 inflates nothing.
        int layoutRes = getLayoutResId();
        if (layoutRes != 0) {
            LayoutInflater.from(getContext())
                    .inflate(getLayoutResId(), this, true);
        }
        scaleDetector = new ScaleGestureDetector(getContext(), this);
        rotationDetector = new RotationDetector(this);
        gestureDetector = new GestureDetector(getContext(), new GestureHandler());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Laser mode consumes every event and skips all detectors; only down and move update the
        // pointer, so it stays visible after the finger lifts.
        if (mode == AnnotationType.LaserPointer) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE: {
                    showLaserPointer(event.getX(), event.getY());

                    if (pageEntity != null) {
                        String uid = pageEntity.getId();
                        float[] point = {event.getX(), event.getY()};
                        // The base mapPointToPage leaves the point unchanged, so without an
                        // override the view coordinates are sent as is, truncated to int.
                        mapPointToPage(point, false);

                        if (pageControl != null) {
                            pageControl.onPageSizeChanged(uid, (int) point[0], (int) point[1]);
                        }
                    }
                    break;
                }
            }
            return true;
        }

        if (scaleEnabled) {
            scaleDetector.onTouchEvent(event);
        }
        if (rotateEnabled) {
            rotationDetector.onTouchEvent(event);
        }

        // General gestures are skipped while a pinch is in progress so pinch events are not also
        // read as taps or scrolls.
        if (!scaleDetector.isInProgress()) {
            Log.d("tester", "detectGeneralGesture: " + event);
            gestureDetector.onTouchEvent(event);
        }

        // Always true so this view keeps receiving the rest of the gesture.
        return true;
    }

    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        // Factors compound: two steps of 1.1 from 1.0 give 1.21; no bound is applied here.
        scale *= scaleFactor;
        return true;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    @Override
    public final void onRotate(RotationDetector detector) {

    }

    public void onPageReady() {

    }

    protected abstract int getLayoutResId();

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so the layout request runs after the current layout pass ends.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    protected void onLongPressed(MotionEvent event) {

    }

    public boolean isLocked() {
        return false;
    }

    public boolean isEditable() {
        return false;
    }

    private void showLaserPointer(float x, float y) {
        // 15dp in pixels; e.g. density 2 gives 30 with halves of 15, and a touch at (100, 200)
        // gives margins (85, 185).
        int size = (int) (15 * getResources().getDisplayMetrics().density);
        // Created once and reused; later calls only move and show it.
        if (laserPointerView == null) {
            laserPointerView = new ImageView(getContext());
            laserPointerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            laserPointerView.setImageResource(R.drawable.annotation_laserpointer);
            laserLayoutParams = new LayoutParams(size, size);
            laserHalfWidth = size / 2;
            laserHalfHeight = size / 2;
            laserLayoutParams.leftMargin = (int) (x - laserHalfWidth);
            laserLayoutParams.topMargin = (int) (x - laserHalfHeight);
            addView(laserPointerView, laserLayoutParams);
        }
        laserPointerView.setVisibility(VISIBLE);
        ((LayoutParams) laserPointerView.getLayoutParams()).leftMargin = (int) (x - laserHalfWidth);
        ((LayoutParams) laserPointerView.getLayoutParams()).topMargin = (int) (y - laserHalfHeight);
        laserPointerView.setLayoutParams(laserPointerView.getLayoutParams());
        // Keeps the pointer above any children added after it.
        laserPointerView.bringToFront();
        laserPointerView.invalidate();
    }

    /**
     * Gesture listener bound to the enclosing view; scroll and double tap are consumed with no
     * effect.
     */
    final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        private BasePageView owner;

        private GestureHandler() {
            super();
            this.owner = BasePageView.this;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (owner.isLongClickable()) {
                owner.onLongPressed(e);
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            final BasePageView owner = this.owner;
            float x = e.getX();
            float y = e.getY();
            // The bus message carries this view and the raw tap event.
            Message message = Message.obtain(owner, 501, e);
            MessageBus.getInstance().post(message);
            return true;
        }
    }

    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
    }

    public void release() {

    }

    /**
     * Base version does nothing; point is an in-out array holding x then y.
     */
    protected void mapPointToPage(float[] point, boolean viewToDoc) {

    }

    public void setUserVisible(boolean isVisibleToUser) {

    }
}
