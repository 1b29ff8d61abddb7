/*
 * FrameLayout that watches every touch passing through it for a confirmed single tap and reports
 * it to an optional listener, without changing how touches reach its children.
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
    private final static String TAG = LiveMeetFragmentContainer.class.getSimpleName();
    private MotionEventListener motionEventListener;
    /**
     * Built with the application context. onSingleTapConfirmed fires only after the double-tap
     * timeout passes with no second tap, so double taps never reach the listener.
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

    interface MotionEventListener {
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

    void setMotionEventListener(MotionEventListener listener) {
        motionEventListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees each event before the children do. Its result is ignored, so normal
        // dispatch continues regardless.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

}
