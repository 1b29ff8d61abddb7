// Stand-in for SmartCropper (me.pqpo.smartcropperlib), which no registry serves: without its
// native edge detector the document is taken to fill the whole image; cropping maps the four
// corner points to a rectangle.
package me.pqpo.smartcropperlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

public final class SmartCropper {
    private SmartCropper() {
    }

    /** The document corners: top-left, top-right, bottom-right, bottom-left. */
    public static Point[] scan(Bitmap bitmap) {
        int right = bitmap.getWidth() - 1;
        int bottom = bitmap.getHeight() - 1;
        return new Point[]{new Point(0, 0), new Point(right, 0), new Point(right, bottom), new Point(0, bottom)};
    }

    /** The quadrilateral of the four points, straightened to a rectangle. */
    public static Bitmap crop(Bitmap source, Point[] points) {
        if (source == null || points == null || points.length != 4) {
            return null;
        }
        int width = (int) Math.max(distance(points[0], points[1]), distance(points[3], points[2]));
        int height = (int) Math.max(distance(points[0], points[3]), distance(points[1], points[2]));
        if (width <= 0 || height <= 0) {
            return null;
        }
        float[] src = {points[0].x, points[0].y, points[1].x, points[1].y,
                points[2].x, points[2].y, points[3].x, points[3].y};
        float[] dst = {0, 0, width, 0, width, height, 0, height};
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(src, 0, dst, 0, 4);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }
}
