/*
 * A vertical scroll view that never intercepts touches from its children. Every event first goes
 * down to the children through the normal dispatch. If that dispatch reports the event handled and
 * the gesture checks pass, the same event is then replayed into this view's own onTouchEvent, so
 * the view scrolls alongside the child. The checks match the horizontal scroller: an optional
 * listener veto, no pinch in progress, and no tap or double tap recognized.
 * IllegalArgumentException from the base onTouchEvent is swallowed, and each size change lays the
 * first child out to fill the view.
 */
package com.belrazo.binder.ui.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.belrazo.util.Log;

/**
 * Description: VScrollView
 */
public class VScroller extends ScrollView {

    private final static String logTag = VScroller.class.getSimpleName();
    /**
     * May be null; when null, the listener check passes and only the gesture checks decide.
     */
    private OnVScrollListener scrollListener;
    /* scale gesture detector */
    private ScaleGestureDetector scaleGestureDetector;
    /* tap gesture, double tap etc.. */
    protected GestureDetector mGestureDetector;

    public VScroller(Context context) {
        super(context);
        initScaleGestureDetector(context);
    }

    public VScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScaleGestureDetector(context);
    }

    public VScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScaleGestureDetector(context);
    }

    /**
     * decide if touch event should be intercepted.
     * @param ev MotionEvent
     * @return true for intercept touch
     */
    private boolean shouldInterceptTouch(MotionEvent ev) {
        // Each call also feeds the event to both detectors, so calling it updates their gesture
        // state as well as deciding the result.
        if (scrollListener != null && !scrollListener.canScroll(this)) {
            return false;
        }
        if (scaleGestureDetector.onTouchEvent(ev)) {
            if (scaleGestureDetector.isInProgress()) {
                return false;
            }
        }
        if (mGestureDetector.onTouchEvent(ev))
            return false;
        // Reached only when no veto, pinch or tap applies; the caller then lets the event drive
        // scrolling.
        return true;
    }

    public void setOnVScrollListener(OnVScrollListener listener) {
        scrollListener = listener;
    }

    protected void initScaleGestureDetector(Context context) {
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
        mGestureDetector = new GestureDetector(context, new GestureListener(), null, true);
    }

    /**
     * Returns null when there are no children. A first child that is not a ViewGroup makes the
     * cast throw ClassCastException.
     */
    protected ViewGroup getFirstChid() {
        if (getChildCount() == 0) {
            return null;
        }
        return (ViewGroup) getChildAt(0);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // An IllegalArgumentException from the base class leaves the result false, so the event
        // counts as not consumed.
        boolean bRet = false;
        try {
            bRet = super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
        }
        Log.d(logTag, "MXScrollView", "ScrollView onTouchEvent bRet=" + bRet);
        return bRet;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean bRet = shouldInterceptTouch(ev);
        bRet = super.onInterceptTouchEvent(ev);
        Log.d(logTag, "MXScrollView", "ScrollView onInterceptTouchEvent bRet=" + bRet
                + " ev=" + ev.getAction());
        // never intercept; scrolling is driven from dispatchTouchEvent
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children get the event first, before this view considers scrolling with it.
        boolean bRet = super.dispatchTouchEvent(ev);
        Log.d(logTag, "MXScrollView", "ScrollView dispatchTouchEvent bRet=" + bRet
                + " ev=" + ev.getAction());
        // Scrolling is replayed only for events that something already handled during dispatch.
        // For example, a drag that starts over a child which consumes it reaches that child and
        // also scrolls the view. If dispatch returns false, nothing is replayed.
        if(bRet && shouldInterceptTouch(ev)) {
            onTouchEvent(ev);
        }
        return bRet;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(logTag, "VScrollView", "onSizeChanged width=" + getWidth() + " height=" + getHeight());
        Log.d(logTag, "VScrollView", "onSizeChanged w:h=(" + w + ":" + h +") oldwh=(" + oldw + ":" + oldh);
        // Forces the child to cover exactly (0, 0, w, h) of the new size, for example 720 by 1280
        // after a resize to those dimensions.
        ViewGroup vChild = getFirstChid();
        if (vChild != null) {
            vChild.layout(0, 0, w, h);
        }
    }

    /**
     * Returning true from onScaleBegin is what lets isInProgress become true for the check in
     * shouldInterceptTouch.
     */
    public class ScaleGestureListener  extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }
    }

    /**
     * Returning true for single tap up and double tap makes shouldInterceptTouch treat those
     * events as taps and skip the scroll replay.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onDoubleTap(MotionEvent e) {
            Log.d(logTag, "", "VScrollView onDoubleTap");
            return true;
        }
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d(logTag, "", "VScrollView onSingleTapUp");
            return true;
        }
    }

    /**
     * Returning false from canScroll stops the replay into onTouchEvent for that event.
     */
    public interface OnVScrollListener {
        boolean canScroll(VScroller scroller);
    }
}
