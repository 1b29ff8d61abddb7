package com.belrazo.binder.ui.annotation.pageview.common;

import android.view.MotionEvent;

/**
 * The class is for android two finger rotation detection with gesture
 * usage: private RotationGestureDetector mRotationDetector; mRotationDetector = new
 * RotationGestureDetector(mRotationListener); mRotationDetector.onTouchEvent(event);
 */
public class RotationGestureDetector {
    /**
     * Last positions of the two tracked pointers. They hold meaningful values only while both
     * pointer ids are set.
     */
    private float                                prevFirstX;
    private float                                prevSecondX;
    private float                                prevFirstY;
    private float                                prevSecondY;
    private OnRotationGestureListener listener;
    private float                                angle;
    /**
     * -1 means no pointer is tracked in that slot.
     */
    private int                                  primaryPointerId;
    private int                                  secondaryPointerId;

    public RotationGestureDetector(OnRotationGestureListener listener) {
        this.listener = listener;
        primaryPointerId = -1;
        secondaryPointerId = -1;
    }

    /**
     * @return the angle in degrees between the line through the two previous points and the
     * line through the two new points, normalized to [-180, 180]
     */
    private float computeAngle(float pX, float pY, float sX, float sY, float nfX, float nfY, float nsX,
            float nsY) {
        // Example: the previous line at 10° and the new one at 350° give -340, which is brought
        // back to 20.
        float angle = (float) Math.toDegrees((float) Math.atan2(pY - sY, pX - sX) - (float)
                Math.atan2(nfY - nsY, nfX - nsX));

        // % keeps the sign, so the value lies in (-360, 360) before the two corrections.
        angle = angle % 360;
        if (angle < -180.f) {
            angle += 360.0f;
        }
        if (angle > 180.f) {
            angle -= 360.0f;
        }
        return angle;
    }

    public float getAngle() {
        return angle;
    }


    public boolean onTouchEvent(MotionEvent event) {
        float x1;
        float x2;
        float y1;
        float y2;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                primaryPointerId = event.getPointerId(event.getActionIndex());
                break;
            case MotionEvent.ACTION_UP:
                primaryPointerId = -1;
                break;
            // another finger has landed on screen. So there are two fingers on screen, we assume
            // the second finger as secondary pointer
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Only the landing of the second finger starts tracking; a third finger is
                // ignored.
                if (event.getPointerCount() != 2) {
                    break;
                }

                secondaryPointerId = event.getPointerId(event.getActionIndex());
                // If the primary pointer went up while the other one stayed down, take pointer 0
                // as primary again.
                if (primaryPointerId == -1 && event.getPointerCount() == 2 &&
                        secondaryPointerId == 1) {
                    primaryPointerId = 0;
                }

                if (primaryPointerId == -1 || secondaryPointerId == -1) {
                    break;
                }

                try {
                    // An unknown id gives index -1, which makes getX throw; the id is then reset
                    // so move events skip rotation.
                    prevFirstX = event.getX(event.findPointerIndex(primaryPointerId));
                    prevFirstY = event.getY(event.findPointerIndex(primaryPointerId));
                } catch (Exception e) {
                    primaryPointerId = -1;
                }

                try {
                    prevSecondX = event.getX(event.findPointerIndex(secondaryPointerId));
                    prevSecondY = event.getY(event.findPointerIndex(secondaryPointerId));
                } catch (Exception e) {
                    secondaryPointerId = -1;
                }

                break;
            }

            // one of the finger(maybe the primary) goes up. We keep the other finger as
            // primary.
            case MotionEvent.ACTION_POINTER_UP: {
                // If the primary lifts, the secondary takes its place. The secondary slot is
                // always cleared, so rotation pauses until a new second finger lands.
                if (event.getPointerId(event.getActionIndex()) == primaryPointerId) {
                    primaryPointerId = secondaryPointerId;
                }
                secondaryPointerId = -1;
                break;
            }

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() != 2) {
                    break;
                }

                if (primaryPointerId == -1 || secondaryPointerId == -1) {
                    break;
                }

                // The angle is measured against the previous move, so the listener gets a
                // per-event change, not the total since the gesture began.
                x1 = event.getX(event.findPointerIndex(primaryPointerId));
                y1 = event.getY(event.findPointerIndex(primaryPointerId));
                x2 = event.getX(event.findPointerIndex(secondaryPointerId));
                y2 = event.getY(event.findPointerIndex(secondaryPointerId));

                // Both lines are taken from second to first pointer. The order cancels out as long
                // as it is the same for the old and the new positions.
                angle = computeAngle(prevSecondX, prevSecondY, prevFirstX, prevFirstY, x2, y2,
                        x1, y1);
                prevFirstX = x1;
                prevFirstY = y1;
                prevSecondX = x2;
                prevSecondY = y2;
                if (this.listener != null) {
                    this.listener.OnRotation(this);
                }
                break;
        }
        // Every event is reported as consumed.
        return true;
    }

    public interface OnRotationGestureListener {
        void OnRotation(RotationGestureDetector rotationDetector);
    }
}
