package com.belrazo.binder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ScrollView;

/**
 * Vertical scroller of the page container, the twin of {@link MXHScrollView}: it leaves taps,
 * double taps and pinches to its child and intercepts only plain drags, unless its listener
 * vetoes interception.
 */
public class MXScrollView extends ScrollView {

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private OnVScrollListener scrollListener;

    public interface OnVScrollListener {
        public boolean shouldIntercept(MXScrollView mxScrollView);
    }

    public MXScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return true;
            }
        }, null, true);
    }

    public void setOnVScrollListener(OnVScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if ((scrollListener != null) && !scrollListener.shouldIntercept(this)) {
            return false;
        }

        if (scaleDetector.onTouchEvent(ev) && scaleDetector.isInProgress()) {
            // leave scaling gestures to the child
            return false;
        }

        if (gestureDetector.onTouchEvent(ev)) {
            // some gesture detected, leave it to the child
            return false;
        }

        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
