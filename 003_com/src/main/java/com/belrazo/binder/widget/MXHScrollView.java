/*
 * Horizontal scroll view that decides per event whether to take touches from its child.
 * onInterceptTouchEvent first lets the OnHScrollListener veto, then leaves an active pinch or a
 * recognised tap or double tap to the child. Only after that does it ask HorizontalScrollView,
 * which onTouchEvent also does. Both treat an IllegalArgumentException from the superclass as an
 * unhandled event. onSizeChanged lays the first child out to the view's new size.
 */
package com.belrazo.binder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.belrazo.binder.util.Logger;

public class MXHScrollView extends HorizontalScrollView {

    protected GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private OnHScrollListener scrollListener;

    public void setOnHScrollListener(OnHScrollListener listener) {
        scrollListener = listener;
    }

    /**
     * Called by every constructor; onInterceptTouchEvent uses both detectors directly, so they
     * must exist before any touch arrives.
     */
    protected void initDetectors(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener(), null, true);
    }

    public MXHScrollView(Context context) {
        super(context);
        initDetectors(context);
    }

    public MXHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDetectors(context);
    }

    public MXHScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDetectors(context);
    }

    /**
     * Returning true from these two callbacks makes gestureDetector.onTouchEvent report the event
     * as handled, which onInterceptTouchEvent treats as a cue to leave it to the child.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            Logger.debug("", "VScrollView onSingleTapUp");
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            Logger.debug("", "VScrollView onDoubleTap");
            return true;
        }

    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Returning true lets the scale gesture begin, so isInProgress becomes true while a pinch
         * is under way.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            return true;
        }

    }

    /**
     * Returning false from shouldIntercept keeps that event with the child.
     */
    public interface OnHScrollListener {
        public boolean shouldIntercept(MXHScrollView mxScrollView);
    };

    /**
     * Returns the first child of this scroll view, or null if it has none.
     */
    protected ViewGroup getFirstChid() {
        if (getChildCount() == 0) {
            return null;
        }
        return (ViewGroup) getChildAt(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean bRet;
        int oldAction = ev.getAction();

        // A veto also keeps this event from both detectors.
        if ((scrollListener != null) && !scrollListener.shouldIntercept(this)) {
            return false;
        }

        boolean scaleHandled = scaleDetector.onTouchEvent(ev);
        if (scaleHandled) {
            if (scaleDetector.isInProgress()) {
                // leave scaling gestures to the child
                return false;
            }
        }

        boolean gestureHandled = gestureDetector.onTouchEvent(ev);
        if (gestureHandled) {
            // some gesture detected, leave it to the child
            return false;
        }

        // Any IllegalArgumentException from the superclass counts as no interception.
        try {
            bRet = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            bRet = false;
        }

        Logger.debug("MXHScrollView",
                "ScrollView onInterceptTouchEvent bRet=" + bRet + " ev=" + ev.getAction() + " oldAction=" + oldAction);
        return bRet;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean bRet = false;
        // Same guard as interception: an exception leaves bRet false, so the event is reported
        // unconsumed.
        try {
            int oldAction = ev.getAction();
            bRet = super.onTouchEvent(ev);
            Logger.debug("MXHScrollView",
                    "ScrollView onTouchEvent bRet=" + bRet + " ev=" + ev.getAction() + " oldAction=" + oldAction);
        } catch (IllegalArgumentException e) {

            Logger.error("MXHScrollView", "e=" + e.getMessage());

        }
        return bRet;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    /**
     * Forces the first child to exactly the new viewport size, from (0,0) to (w,h), after the
     * normal size-change handling.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Logger.debug("HScrollView", "onSizeChanged width=" + getWidth() + " height=" + getHeight());

        if (getChildCount() > 0) {
            ViewGroup vg = (ViewGroup) getChildAt(0);

            int width = vg.getWidth();
            if (width != 0 && vg.getHeight() == 0) {
            }

        }

        ViewGroup vGroup = getFirstChid();
        if (vGroup != null) {
            vGroup.layout(0, 0, w, h);

        }

    }

}
