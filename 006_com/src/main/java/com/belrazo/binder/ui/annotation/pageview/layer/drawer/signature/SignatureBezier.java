/*
 * Renders one cubic Bezier segment of a signature stroke as a run of dots whose width changes
 * along the curve. MXSignaturePoint holds a sample's position, timestamp and stroke-boundary
 * flags, and gives the distance and speed that callers use to pick widths. The constructor sets
 * the dot count from the length of the control polygon. draw then walks t from 0 toward 1 in that
 * many steps, setting the paint's color and width for each dot.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer.signature;

import android.graphics.Canvas;
import android.graphics.Paint;

public class SignatureBezier {
    /**
     * The begin and end flags mark the first and last sample of a stroke. SignatureModel writes
     * them to disk, and SignatureView uses the end flag to split replayed strokes.
     */
    public static class MXSignaturePoint {

        public void setBeginPoint() {
            this.mIsBegin = true;
        }

        public boolean isBeginPoint() {
            return this.mIsBegin;
        }

        public void setEndPoint() {
            this.mIsEnd = true;
        }

        public boolean isEndPoint() {
            return this.mIsEnd;
        }

        private boolean mIsBegin;
        private boolean mIsEnd;

        /**
         * X coordinate of this point.
         */
        public float x;
        public float y;
        /**
         * Timestamp in the caller's units. SignatureView passes MotionEvent event times, which are
         * in milliseconds, so velocities come out in pixels per millisecond.
         */
        public long time;

        public MXSignaturePoint(float x, float y, long time, boolean isBegin, boolean isEnd) {
            this.x = x;
            this.y = y;
            this.time = time;
            this.mIsBegin = isBegin;
            this.mIsEnd = isEnd;
            if (this.mIsEnd)
                this.mIsEnd = true;
        }

        protected float distanceTo(MXSignaturePoint point) {
            float dx = x - point.x;
            float dy = y - point.y;
            return (float) Math.sqrt(dx * dx + dy * dy);
        }

        /**
         * Speed from start to this point, as straight-line distance over elapsed time; for
         * example, 30 px over 10 ms gives 3.0. This is float division, so equal timestamps give
         * Infinity, or NaN when the points also coincide, rather than an exception.
         */
        public float velocityFrom(MXSignaturePoint start) {
            return this.distanceTo(start) / (this.time - start.time);
        }
    }

    private MXSignaturePoint startPoint;
    private MXSignaturePoint controlPointOne;
    private MXSignaturePoint controlPointTwo;
    private MXSignaturePoint endPoint;

    private int mColor;

    /**
     * Number of dots drawn: the control polygon's length in pixels, truncated, so roughly one dot
     * per pixel of travel.
     */
    private int drawSteps;

    public SignatureBezier(MXSignaturePoint startPoint, MXSignaturePoint controlPointOne,
                           MXSignaturePoint controlPointTwo, MXSignaturePoint endPoint) {
        super();
        this.startPoint = startPoint;
        this.controlPointOne = controlPointOne;
        this.controlPointTwo = controlPointTwo;
        this.endPoint = endPoint;

        // Example: the points (0,0), (3,4), (6,8) and (9,12) give 5 + 5 + 5 = 15 steps. If all
        // four points coincide, the count is 0 and draw emits nothing.
        this.drawSteps = (int) (startPoint.distanceTo(controlPointOne)
                + controlPointOne.distanceTo(controlPointTwo) + controlPointTwo
                .distanceTo(endPoint));
    }

    /**
     * Width grows from startWidth by t cubed times the delta, so it stays near startWidth for most
     * of the curve and moves toward endWidth late. t stops at (steps-1)/steps, so the end point
     * itself is not drawn here. Only the stroke width is restored afterwards; the paint keeps this
     * curve's color.
     */
    public void draw(Canvas canvas, Paint paint, float startWidth, float endWidth) {
        float originalWidth = paint.getStrokeWidth();
        float widthDelta = endWidth - startWidth;

        for (int i = 0; i < drawSteps; i++) {
            // Calculate the Bezier (x, y) coordinate for this step.
            float t = ((float) i) / (float) drawSteps;
            float tt = t * t;
            float ttt = tt * t;
            float u = 1 - t;
            float uu = u * u;
            float uuu = uu * u;

            // Cubic Bernstein form: the weights (1-t)^3, 3(1-t)^2 t, 3(1-t) t^2 and t^3 always sum
            // to 1.
            float x = (uuu * startPoint.x);
            x += (3 * uu * t * getControlPointOne().x);
            x += (3 * u * tt * getControlPointTwo().x);
            x += (ttt * endPoint.x);

            float y = (uuu * startPoint.y);
            y += (3 * uu * t * getControlPointOne().y);
            y += (3 * u * tt * getControlPointTwo().y);
            y += (ttt * endPoint.y);

            // Set the incremental stroke width and draw.
            paint.setColor(getColor());
            // Example: with startWidth 15 and endWidth 3, at t = 0.5 the width is 15 + 0.125 * -12
            // = 13.5.
            paint.setStrokeWidth(startWidth + ttt * widthDelta);
            canvas.drawPoint(x, y, paint);
        }

        paint.setStrokeWidth(originalWidth);
    }

    public int getColor() {
        return mColor;
    }

    public MXSignaturePoint getControlPointOne() {
        return controlPointOne;
    }

    public MXSignaturePoint getControlPointTwo() {
        return controlPointTwo;
    }

    public void setColor(int color) {
        mColor = color;
    }

}
