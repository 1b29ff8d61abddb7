/*
 * A horizontal scroll view that decides, event by event, whether to take a touch stream away from
 * its children. It first asks an optional listener whether scrolling is allowed. It then feeds the
 * event to a pinch detector and a tap detector, and does not intercept while a pinch is under way
 * or when a tap or double tap is recognized. Otherwise it defers to HorizontalScrollView, and any
 * IllegalArgumentException from the base touch handling yields false instead of propagating. On
 * every size change the first child is laid out to the scroller's new size.
 */
package com.belrazo.binder.ui.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.belrazo.util.Log;

/**
 * Description: HScrollView
 */
public class HScroller extends HorizontalScrollView {

    private final static String logTag = HScroller.class.getSimpleName();
    /**
     * May stay null; when null, every event goes on to the gesture checks as if scrolling were
     * allowed.
     */
    private OnHScrollListener scrollListener;
    /* scale gesture detector */
    private ScaleGestureDetector scaleGestureDetector;
    /* tap gesture, double tap etc.. */
    protected GestureDetector mGestureDetector;

    public HScroller(Context context) {
        super(context);
        initScaleGestureDetector(context);
    }

    public HScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScaleGestureDetector(context);
    }

    public HScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScaleGestureDetector(context);
    }

    public void setOnHScrollListener(OnHScrollListener listener) {
        scrollListener = listener;
    }

    protected void initScaleGestureDetector(Context context) {
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
        // A null handler makes the detector use the calling thread's looper. Both detectors must
        // exist before the first touch, since onInterceptTouchEvent uses them without a null
        // check.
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
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean bRet = false;
        int oldAction = ev.getAction();
        // A veto returns before either detector sees the event, so gestures that span vetoed
        // events are only partly seen by the detectors.
        if (scrollListener != null && !scrollListener.canScroll(this)) {
            return false;
        }
        // While a pinch is in progress, the event is left to the children rather than turned into
        // a horizontal drag.
        if (scaleGestureDetector.onTouchEvent(ev)) {
            if (scaleGestureDetector.isInProgress()) {
                return false;
            }
        }

        // GestureListener returns true for single tap up and double tap, so those events are
        // passed to the child that was tapped instead of being intercepted.
        if (mGestureDetector.onTouchEvent(ev))
            return false;
        // Any IllegalArgumentException from the base class leaves bRet at false, so the event is
        // simply not intercepted.
        try {
            bRet = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
        }
        Log.d(logTag, "MXHScrollView", "ScrollView onInterceptTouchEvent bRet=" + bRet
                + " ev=" + ev.getAction() + " oldAction=" + oldAction);
        return bRet;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returns false when the base class throws IllegalArgumentException, which reports the
        // event as not consumed.
        boolean bRet = false;
        try {
            int oldAction = ev.getAction();
            bRet = super.onTouchEvent(ev);
            Log.d(logTag, "MXHScrollView", "ScrollView onTouchEvent bRet=" + bRet
                    + " ev=" + ev.getAction() + " oldAction=" + oldAction);
            return bRet;
        } catch (IllegalArgumentException e) {
            Log.e(logTag, "MXHScrollView", "e=" + e.getMessage());
            return false;
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(logTag, "HScrollView", "onSizeChanged width=" + getWidth() + " height=" + getHeight());
        if (getChildCount() > 0) {
            ViewGroup child = (ViewGroup) getChildAt(0);
            int childWidth = child.getWidth();
            if (childWidth != 0) {
                int childHeight = child.getHeight();
            }
        }
        // Forces the child to cover exactly (0, 0, w, h). For example, a resize to 1080x600 lays
        // the child out at 1080 wide and 600 high at the origin.
        ViewGroup vChild = getFirstChid();
        if (vChild != null) {
            vChild.layout(0, 0, w, h);
        }
    }

    /**
     * Returning true from onScaleBegin lets the detector enter the in-progress state that
     * onInterceptTouchEvent checks. With false, isInProgress would never become true.
     */
    public class ScaleGestureListener  extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }
    }

    /**
     * Both callbacks return true, which is what makes mGestureDetector.onTouchEvent report taps
     * and double taps to the intercept logic.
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
     * Returning false from canScroll makes onInterceptTouchEvent return false at once for that
     * event.
     */
    public interface OnHScrollListener {
        boolean canScroll(HScroller scroller);
    }
}
