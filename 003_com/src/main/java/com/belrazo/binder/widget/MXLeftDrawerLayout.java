/*
 * Closes the hosting Activity when the user drags in from the left edge. ViewDragHelper tracks
 * only the left edge and never captures a child, so the edge-drag callback is the one with an
 * effect beyond logging. onInterceptTouchEvent feeds each event to the helper and takes the
 * gesture once the helper reports the left edge touched. onTouchEvent then passes the rest of the
 * gesture on to the helper.
 */
package com.belrazo.binder.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class MXLeftDrawerLayout extends FrameLayout {

    private final ViewDragHelper dragHelper;

    private final int edgeSize;

    private boolean edgeTouchActive;

    private boolean dragStarted;

    private final ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(View view, int pointerId) {
            // only interest in edge, not view
            return false;
        }

        @Override
        public void onEdgeTouched(int edgeFlags, int pointerId) {
            Log.d("MXLeftDrawerLayout", "onEdgeTouched()");
        }

        // Finishes only when the context is itself an Activity; any other context leaves the
        // screen open.
        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            Log.d("MXLeftDrawerLayout", "onEdgeDragStarted()");
            
            Context context = getContext();
            if (context instanceof Activity) {
                ((Activity)context).finish();
            }
        }
    };

    public MXLeftDrawerLayout(Context context) {
        this(context, null);
    }

    public MXLeftDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Sensitivity 1.0 keeps the helper's standard touch slop, and edge tracking is limited to
        // the left edge.
        dragHelper = ViewDragHelper.create(this, 1.0f, dragCallback);
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);

        final float density = getResources().getDisplayMetrics().density;

        // 64 dp converted to pixels and rounded to nearest; at density 2.0 this is 128.
        edgeSize = (int) (64 * density + 0.5f);

        // 400 dp per second as the helper's minimum velocity; at density 2.0 that is 800 pixels
        // per second.
        final float minVel = 400 * density;

        dragHelper.setMinVelocity(minVel);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);

        // The helper must see every event, from ACTION_DOWN on, to detect edge touches; its return
        // value is not used.
        dragHelper.shouldInterceptTouchEvent(ev);
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            edgeTouchActive = false;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            edgeTouchActive = false;
            dragStarted = false;
            break;
        }

        // Intercepts whenever the left edge is touched, taking the gesture from the children.
        final boolean result = dragHelper.isEdgeTouched(ViewDragHelper.EDGE_LEFT);

        return result;
    }

    /**
     * Always returns true so this view keeps receiving the gesture's events, which the helper
     * needs to detect the edge drag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        dragHelper.processTouchEvent(ev);

        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();
        boolean result = true;
        switch (action & MotionEventCompat.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            edgeTouchActive = false;
            dragStarted = false;
            break;
        case MotionEvent.ACTION_UP:
            edgeTouchActive = false;
            break;
        case MotionEvent.ACTION_CANCEL:
            edgeTouchActive = false;
            dragStarted = false;
            break;
        case MotionEvent.ACTION_OUTSIDE:
            break;
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_POINTER_UP:
            break;
        }
        return result;
    }
}
