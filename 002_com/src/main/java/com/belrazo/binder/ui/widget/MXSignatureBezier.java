package com.belrazo.binder.ui.widget;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A cubic Bezier segment of a signature stroke, drawn with a width that goes from a start width to
 * an end width along it.
 */
public class MXSignatureBezier {

    /**
     * A sampled point of a stroke: its position, its time (ms) and whether it starts or ends the
     * stroke.
     */
    public static class MXSignaturePoint {
        public final float x;
        public final float y;
        public final long time;
        private final boolean startPoint;
        private boolean endPoint;

        public MXSignaturePoint(float x, float y, long time, boolean startPoint, boolean endPoint) {
            this.x = x;
            this.y = y;
            this.time = time;
            this.startPoint = startPoint;
            this.endPoint = endPoint;
        }

        public boolean isStartPoint() {
            return startPoint;
        }

        public boolean isEndPoint() {
            return endPoint;
        }

        public void setEndPoint() {
            endPoint = true;
        }

        public float distanceTo(MXSignaturePoint other) {
            float dx = other.x - x;
            float dy = other.y - y;
            return (float) Math.sqrt(dx * dx + dy * dy);
        }

        /**
         * The speed (px/ms) from the earlier point to this one; 1 for the same time, so a width
         * divided by it stays as it is.
         */
        public float velocityFrom(MXSignaturePoint start) {
            long dt = time - start.time;
            if (dt <= 0) {
                return 1f;
            }
            float v = distanceTo(start) / dt;
            return v > 0 ? v : 1f;
        }
    }

    private final MXSignaturePoint start;
    private final MXSignaturePoint control1;
    private final MXSignaturePoint control2;
    private final MXSignaturePoint end;
    private Integer color;

    public MXSignatureBezier(MXSignaturePoint start, MXSignaturePoint control1, MXSignaturePoint control2, MXSignaturePoint end) {
        this.start = start;
        this.control1 = control1;
        this.control2 = control2;
        this.end = end;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Approximate length, from the polyline of 10 steps.
     */
    private float length() {
        int steps = 10;
        float length = 0;
        float px = start.x;
        float py = start.y;
        for (int i = 1; i <= steps; i++) {
            float t = (float) i / steps;
            float cx = point(t, start.x, control1.x, control2.x, end.x);
            float cy = point(t, start.y, control1.y, control2.y, end.y);
            length += (float) Math.sqrt((cx - px) * (cx - px) + (cy - py) * (cy - py));
            px = cx;
            py = cy;
        }
        return length;
    }

    private static float point(float t, float p0, float p1, float p2, float p3) {
        float u = 1 - t;
        return u * u * u * p0 + 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t * p3;
    }

    /**
     * Draws the segment as dots along the curve, one per pixel of its length, each as wide as the
     * width at that place.
     */
    public void draw(Canvas canvas, Paint paint, float startWidth, float endWidth) {
        int originalColor = paint.getColor();
        float originalWidth = paint.getStrokeWidth();
        Paint.Style originalStyle = paint.getStyle();
        if (color != null) {
            paint.setColor(color);
        }
        paint.setStyle(Paint.Style.STROKE);
        int steps = Math.max(1, (int) Math.ceil(length()));
        float widthDelta = endWidth - startWidth;
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            float x = point(t, start.x, control1.x, control2.x, end.x);
            float y = point(t, start.y, control1.y, control2.y, end.y);
            paint.setStrokeWidth(startWidth + t * t * t * widthDelta);
            canvas.drawPoint(x, y, paint);
        }
        paint.setColor(originalColor);
        paint.setStrokeWidth(originalWidth);
        paint.setStyle(originalStyle);
    }
}
