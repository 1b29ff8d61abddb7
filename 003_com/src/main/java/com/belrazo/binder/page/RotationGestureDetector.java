/*
 * Follows two pointers through a MotionEvent stream and reports how far the line joining them
 * turned since the previous move, in degrees. The first pointer id comes from ACTION_DOWN. When
 * the second pointer goes down, both positions are taken as a snapshot. Each ACTION_MOVE then
 * computes the turn against that snapshot, refreshes the snapshot and calls the listener, which
 * reads getAngle. Pointer-up and cancel free the ids, and rotation stops until two pointers are
 * down again.
 */
package com.belrazo.binder.page;

import android.view.MotionEvent;

public class RotationGestureDetector {

    /**
     * Holds the second pointer's previous x, paired with prevY1. prevX2 and prevY2 hold the first
     * pointer's previous position.
     */
    private float angle;
    private float prevX2;
    private float prevY2;
    private float prevY1;
    private int pointer1Id;
    private int pointer2Id;

    private RotationListener m_Listener;

    /**
     * The turn between the last two moves, not a running total.
     */
    private float currentAngle;

    public interface RotationListener {
        void onRotate(RotationGestureDetector detector);
    }

    public float getAngle() {
        return currentAngle;
    }

    public RotationGestureDetector(RotationListener listener) {
        m_Listener = listener;
        pointer1Id = -1;
        pointer2Id = -1;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pointer1Id = event.getPointerId(event.getActionIndex());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the change from one pointer to two takes a snapshot; a third pointer going
                // down is ignored.
                if (event.getPointerCount() == 2) {
                    pointer2Id = event.getPointerId(event.getActionIndex());
                    // If the first down was not seen and the new pointer has id 1, pointer 0 is
                    // taken as the first one.
                    if (pointer1Id == -1 && event.getPointerCount() == 2
                            && pointer2Id == 1) {
                        pointer1Id = 0;
                    }
                    prevX2 = event.getX(event.findPointerIndex(pointer1Id));
                    prevY2 = event.getY(event.findPointerIndex(pointer1Id));
                    angle = event.getX(event.findPointerIndex(pointer2Id));
                    prevY1 = event.getY(event.findPointerIndex(pointer2Id));
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When the first pointer lifts, the second takes its place. The second slot is
                // freed either way, so moves stop reporting until another pointer goes down.
                if (event.getPointerId(event.getActionIndex()) == pointer1Id) {//pointer 1 has lifted.
                    pointer1Id = pointer2Id;
                }
                pointer2Id = -1;//set pointer 2 free.
                break;
            case MotionEvent.ACTION_MOVE:
                if (pointer1Id != -1 && pointer2Id != -1) {
                    float x = event.getX(event.findPointerIndex(pointer1Id));
                    float y = event.getY(event.findPointerIndex(pointer1Id));

                    float x1 = event.getX(event.findPointerIndex(pointer2Id));
                    float y1 = event.getY(event.findPointerIndex(pointer2Id));

                    // Previous line angle minus current one. Example: pointer 2 at (10,0) and
                    // pointer 1 at (0,0) give 0 degrees. If pointer 2 moves to (0,10), the new
                    // angle is 90 and the result is -90.
                    currentAngle = calculateAngle(angle, prevY1, prevX2, prevY2, x1, y1, x, y);
                    angle = x1;
                    prevY1 = y1;

                    prevX2 = x;
                    prevY2 = y;

                    if (m_Listener != null) {
                        m_Listener.onRotate(this);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                pointer1Id = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                pointer1Id = -1;
                pointer2Id = -1;
                break;
        }
        // Every event is reported as consumed.
        return true;
    }

    private float calculateAngle(float px1, float py1, float px2, float py2, float qx1, float qy1, float qx2, float qy2) {
        float angle1 = (float) Math.atan2((py1 - py2), (px1 - px2));
        float angle2 = (float) Math.atan2((qy1 - qy2), (qx1 - qx2));
        // Java's % keeps the sign, so the value lies between -360 and 360; the two checks fold it
        // into -180 to 180. Example: 170 minus -170 gives 340, which becomes -20.
        float angle = (float) Math.toDegrees(angle1 - angle2) % 360;
        if (angle < -180.f) angle += 360.0f;
        if (angle > 180.f) angle -= 360.0f;
        return angle;
    }
}
