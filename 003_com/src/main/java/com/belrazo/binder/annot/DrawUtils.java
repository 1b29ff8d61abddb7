/*
 * Static helpers for 2D geometry on PointF values, and one that turns an Android color int into an
 * SVG-style rgb() string. The methods share no state and can be called in any order.
 */
package com.belrazo.binder.annot;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PointF;

import java.util.Locale;

/**
 * utilitiy class for Drawing 2 dim graphics with Android.
 *
 */
public class DrawUtils {
    public static PointF midpoint(PointF p1, PointF p2) {
        return new PointF((p1.x + p2.x) / 2.0f, (p2.y + p1.y) / 2.0f);
    }

    public static float distance(PointF p1, PointF p2) {
        float dx = p1.x - p2.x;
        float dy = p1.y - p2.y;
        return (float) Math.sqrt((dx * dx) + (dy * dy));
    }

    // Calculate the midpoint for a quadratic bezier
    public static PointF bezierMidpoint(PointF p1, PointF c1, PointF p2) {
        // When the control point coincides with either end, a copy of p2 is returned. This also
        // keeps the ratio below from dividing by zero, because both leg lengths are zero only when
        // all three points coincide.
        if (p1.equals(c1.x, c1.y)) {
            return new PointF(p2.x, p2.y);
        }
        if (c1.equals(p2.x, p2.y)) {
            return new PointF(p2.x, p2.y);
        }

        double mx1 = (p1.x + c1.x) / 2.0D;
        double my1 = (p1.y + c1.y) / 2.0D;
        double mx2 = (c1.x + p2.x) / 2.0D;
        double my2 = (c1.y + p2.y) / 2.0D;

        double distance = Math.sqrt(
                ((c1.x - p1.x) *
                        (c1.x - p1.x)) +
                        ((c1.y - p1.y) * (c1.y - p1.y))
                );
        // distance becomes the share of the control polygon's length that lies on the p1-c1 leg, a
        // value from 0 to 1.
        distance = distance / (distance + Math.sqrt(
                ((p2.x - c1.x) *
                        (p2.x - c1.x)) +
                        ((p2.y - c1.y) * (p2.y - c1.y))
        ));


        double mx = mx1 + (mx2 - mx1) * distance;
        double my = my1 + (my2 - my1) * distance;

        distance = 1.0;

        // With distance forced to 1, this reduces to mx2 + c1.x - mx. Example: p1=(0,0), c1=(2,2),
        // p2=(4,0) gives leg midpoints (1,1) and (3,1), ratio 0.5, interpolated point (2,1), and a
        // result of (3,2).
        mx = mx + (mx2 - mx) * distance + c1.x - mx;
        my = my + (my2 - my) * distance + c1.y - my;
        return new PointF((float) mx, (float) my);
    }


    @SuppressLint("DefaultLocale")
    public static String toRgbString(Integer color) {
        // A null color yields black. The alpha channel is dropped, and Locale.US keeps the digits
        // ASCII.
        if (color == null) {
            return "rgb(0,0,0)";
        }
        int r, g, b;
        r = Color.red(color);
        g = Color.green(color);
        b = Color.blue(color);
        return String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
    }
}
