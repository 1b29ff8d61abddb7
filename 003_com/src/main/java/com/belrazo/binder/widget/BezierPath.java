/*
 * Holds one cubic Bezier segment between four timed points and draws it as a row of dots whose
 * stroke width grows along the curve. The number of dots comes from the length of the control
 * polygon and is fixed at construction.
 */
package com.belrazo.binder.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.FloatMath;

public class BezierPath {

    /**
     * A point with a timestamp and two flags; touched can be set by the constructor or by
     * markTouched, and is never cleared.
     */
    public static class Point2 {
        public float x, y;
        public long time; // event timestamp
        private boolean fixed;
        private boolean touched;

        public boolean isFixed() {
            return fixed;
        }

        public void markTouched() {
            touched = true;
        }

        public boolean isTouched() {
            return touched;
        }

        public Point2(float x, float y, long time, boolean fixed, boolean touched) {
            this.x = x;
            this.y = y;
            this.time = time;
            this.fixed = fixed;
            this.touched = touched;
            if (this.touched) {
                this.touched = true;
            }
        }

        protected float distanceTo(Point2 other) {
            float dx = x - other.x;
            float dy = y - other.y;
            return FloatMath.sqrt(dx * dx + dy * dy);
        }

        public float speedTo(Point2 other) {
            // Speed is distance over elapsed time: points 10 apart stamped 120 and 100 give 0.5.
            // Equal stamps divide by zero in float, which gives Infinity, or NaN when the points
            // also coincide.
            return distanceTo(other) / (time - other.time);
        }

    }

    private Point2 start, control1, control2, end;
    private int color;
    private int segments;

    public BezierPath(Point2 start, Point2 control1, Point2 control2, Point2 end) {
        this.start = start;
        this.control1 = control1;
        this.control2 = control2;
        this.end = end;
        // One dot per unit of control polygon length, truncated: sides of 3, 4 and 5.5 give 12
        // dots, and a total under 1 gives 0, so draw paints nothing.
        segments = (int) (start.distanceTo(control1) + control1.distanceTo(control2) + control2
                .distanceTo(end));
    }

    /* 
     * Draws the curve as points whose stroke width grows from startWidth to endWidth;
     * the paint's original stroke width is restored afterwards.
     */
    public void draw(Canvas c, Paint p, float startWidth, float endWidth) {
        int segment = 0;
        float step = 0;
        float t = 0;
        float t2 = 0;
        float t3 = 0;
        float x = 0;
        float y = 0;
        float invT = 0;
        float oldWidth = p.getStrokeWidth();
        float finalStroke = endWidth - startWidth;
        for (segment = 0; segment < segments; segment++) {
            // t runs 0, 1/segments, up to (segments-1)/segments, so the end point at t=1 is never
            // drawn.
            step = ((float) segment) / segments;
            t = step;
            t2 = t * t;
            t3 = t2 * t;

            invT = 1.0f - t;
            float invT2 = invT * invT;
            float invT3 = invT2 * invT;

            x = invT3 * start.x + 3.0f * invT2 * t * getControl1().x + 3.0f * invT * t2
                    * getControl2().x + t3 * end.x;
            y = invT3 * start.y + 3.0f * invT2 * t * getControl1().y + 3.0f * invT * t2
                    * getControl2().y + t3 * end.y;

            // The paint's color is set to this path's color and is not restored afterwards.
            p.setColor(getColor());
            // Width follows t cubed, so it stays near startWidth and rises late: with widths 2 and
            // 10, t=0.5 gives 2+0.125*8=3.
            p.setStrokeWidth(startWidth + t3 * finalStroke);
            c.drawPoint(x, y, p);
        }

        // Revert stroke width
        p.setStrokeWidth(oldWidth);
    }

    public int getColor() {
        return color;
    }

    public Point2 getControl1() {
        return control1;
    }

    public Point2 getControl2() {
        return control2;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
