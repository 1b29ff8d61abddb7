/*
 * A FrameLayout that watches every touch passing through it for a confirmed single tap and reports
 * it to an optional listener, without changing which child handles the touch.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.belrazo.binder.ui.app.ApplicationDelegate;

public class LiveMeetFragmentContainer extends FrameLayout {

    public interface onMotionEventListener {
        void onClickUp();
    }

    public LiveMeetFragmentContainer(Context context) {
        super(context);
    }

    public LiveMeetFragmentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LiveMeetFragmentContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The listener field is read only when a tap is confirmed, so it can be set or cleared at any
     * time; returning false has no effect, since the detector's result is ignored.
     */
    private GestureDetectorCompat gestureDetector = new GestureDetectorCompat(ApplicationDelegate.getContext(), new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (motionEventListener != null) {
                motionEventListener.onClickUp();
            }
            return false;
        }
    });

    private onMotionEventListener motionEventListener;

    void setMotionEventListener(onMotionEventListener mooListener) {
        this.motionEventListener = mooListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees each event before the children do, including events a child then
        // consumes, so taps are reported wherever they land.
        gestureDetector.onTouchEvent(ev);
        // Normally super will distribute the message to the children correctly.
        return super.dispatchTouchEvent(ev);
    }
}
