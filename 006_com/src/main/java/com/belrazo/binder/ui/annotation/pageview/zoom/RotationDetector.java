/*
 * Tracks two pointers across MotionEvents and reports how the angle of the line between them
 * changes. ACTION_DOWN records the first pointer id. ACTION_POINTER_DOWN records the second id and
 * both start positions. Each ACTION_MOVE with both pointers tracked computes the signed angle
 * change, stores it in rotation, saves the new positions and calls the listener. The rotation is
 * therefore an increment per move, not a total for the gesture. An id of -1 means no pointer is
 * tracked in that slot.
 */
package com.belrazo.binder.ui.annotation.pageview.zoom;

import android.view.MotionEvent;

/**
 * Detector class working on top of the Android framework.
 *
 */
public class RotationDetector {

    private final static String TAG = RotationDetector.class.getSimpleName();
    /**
     * Rotation listener interface
     */
    public interface Listener {

        /**
         * Called when the user is rotating the input.
         *
         * @param detector RotationDetector that detected the rotation
         */
        void onRotate(RotationDetector detector);
    }

    private Listener listener;

    /**
     * Last known positions of the tracked pointers, set when the second finger goes down and after
     * every reported move.
     */
    private float firstX;
    private float firstY;
    private float secondX;
    private float secondY;
    private int firstPointerId;
    private int secondPointerId;
    private float rotation;

    public final float getRotation() {
        return rotation;
    }

    /**
     * The listener may be null; pointers are then still tracked, but nothing is notified.
     */
    public RotationDetector(Listener listener) {
        this.listener = listener;

        this.firstPointerId = -1;
        this.secondPointerId = -1;
    }

    public final boolean onTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // first finger
                this.firstPointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
                break;
            // The second slot is always cleared here. If the first finger left, the second takes
            // its place, so rotation stops until another finger goes down.
            case MotionEvent.ACTION_POINTER_UP:
                // other finger
                int actionIndex = motionEvent.getActionIndex();
                int removedPointerId = motionEvent.getPointerId(actionIndex);

                if (removedPointerId == this.firstPointerId) {
                    // our first finger is being removed, promote the second to first
                    this.firstPointerId = this.secondPointerId;
                }

                this.secondPointerId = -1;

                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // other finger
                if (motionEvent.getPointerCount() == 2) {
                    this.secondPointerId = motionEvent.getPointerId(motionEvent.getActionIndex());

                    // If the first down was missed and the new finger has id 1, id 0 is assumed
                    // for the first one.
                    if ((this.firstPointerId == -1)
                            && (motionEvent.getPointerCount() == 2)
                            && (this.secondPointerId == 1)) {
                        // we missed first finger, correct
                        this.firstPointerId = 0;
                    }

                    if ((this.firstPointerId == -1) || (this.secondPointerId == -1)) {
                        break;
                    }

                    // If the id lookup fails and getX throws, that pointer is marked untracked, so
                    // moves are ignored until it is set again.
                    try {
                        this.firstX = motionEvent.getX(motionEvent.findPointerIndex(this.firstPointerId));
                        this.firstY = motionEvent.getY(motionEvent.findPointerIndex(this.firstPointerId));
                    } catch (Exception e) {
                        this.firstPointerId = -1;
                    }

                    try {
                        this.secondX = motionEvent.getX(motionEvent.findPointerIndex(this.secondPointerId));
                        this.secondY = motionEvent.getY(motionEvent.findPointerIndex(this.secondPointerId));
                    } catch (Exception e) {
                        this.secondPointerId = -1;
                    }

                }
                break;
            // Only the first id is cleared here; the second slot was already reset by an earlier
            // ACTION_POINTER_UP or was never set.
            case MotionEvent.ACTION_UP:
                this.firstPointerId = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if ((motionEvent.getPointerCount() == 2) && (this.firstPointerId != -1) && (this.secondPointerId != -1)) {

                    float nfX, nfY, nsX, nsY;

                    // ns* hold the first pointer and nf* the second, so both vectors point from
                    // the first finger to the second.
                    nsX = motionEvent.getX(motionEvent.findPointerIndex(this.firstPointerId));
                    nsY = motionEvent.getY(motionEvent.findPointerIndex(this.firstPointerId));
                    nfX = motionEvent.getX(motionEvent.findPointerIndex(this.secondPointerId));
                    nfY = motionEvent.getY(motionEvent.findPointerIndex(this.secondPointerId));
                    final float startSlopeX = secondX - firstX;
                    final float startSlopeY = secondY - firstY;

                    final float endSlopeX = nfX - nsX;
                    final float endSlopeY = nfY - nsY;

                    // atan2 returns each line's angle in radians, in -pi..pi, so the difference
                    // lies within plus or minus 360 degrees.
                    final float startAngle = (float) Math.atan2(startSlopeY, startSlopeX);
                    final float endAngle = (float) Math.atan2(endSlopeY, endSlopeX);

                    // Folds the difference into -180..180. Example: a start of 170 and an end of
                    // -170 degrees give 340, which becomes -20.
                    float degAngle = (float) Math.toDegrees(startAngle - endAngle) % 360;
                    if (degAngle < -180.f)
                        degAngle += 360.0f;
                    if (degAngle > 180.f)
                        degAngle -= 360.0f;
                    rotation = degAngle;

                    // Saving these positions makes the next move measure from here.
                    this.firstX = nsX;
                    this.firstY = nsY;

                    this.secondX = nfX;
                    this.secondY = nfY;

                    if (listener != null) {
                        listener.onRotate(this);
                    }
                }
        }
        // Returns true for every action, handled or not.
        return true;
    }
}
