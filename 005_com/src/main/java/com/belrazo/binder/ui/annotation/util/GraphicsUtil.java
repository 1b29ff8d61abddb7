package com.belrazo.binder.ui.annotation.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.TypedValue;

import java.util.Locale;

public class GraphicsUtil {

    public static PointF midPoint(PointF p1, PointF p2) {
        return new PointF((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
    }

    public static float distanceBetweenPoints(PointF p1, PointF p2) {
        float dx = p1.x - p2.x;
        float dy = p1.y - p2.y;
        float distanceInPx = (float) Math.sqrt(dx * dx + dy * dy);
        return distanceInPx;
    }

    public static PointF getCurveControlPointThreePoint(PointF startPoint, PointF controlPoint, PointF endPoint) {
        if (startPoint.equals(controlPoint.x, controlPoint.y)) {
            return new PointF(endPoint.x, endPoint.y);
        }
        if (controlPoint.equals(endPoint.x, endPoint.y)) {
            return new PointF(endPoint.x, endPoint.y);
        }
        // Mid points
        double mp1x = (double) (startPoint.x + controlPoint.x) / 2;
        double mp1y = (double) (startPoint.y + controlPoint.y) / 2;
        double mp2x = (double) (controlPoint.x + endPoint.x) / 2;
        double mp2y = (double) (controlPoint.y + endPoint.y) / 2;

        double len1 = Math.sqrt((controlPoint.x - startPoint.x) * (controlPoint.x - startPoint.x) + (controlPoint.y - startPoint.y) * (controlPoint.y - startPoint.y));
        double len2 = Math.sqrt((endPoint.x - controlPoint.x) * (endPoint.x - controlPoint.x) + (endPoint.y - controlPoint.y) * (endPoint.y - controlPoint.y));

        // Proportion of the first segment in the total length, used to split the line between the mid points
        double k1 = len1 / (len1 + len2);
        final double smooth = 1.0;
        // Split point between the two mid points, and a point moved from it towards the second mid point
        double afterCtl1x = mp1x + (mp2x - mp1x) * k1;
        double afterCtl1y = mp1y + (mp2y - mp1y) * k1;
        double afterCtl2x = afterCtl1x + (mp2x - afterCtl1x) * smooth;
        double afterCtl2y = afterCtl1y + (mp2y - afterCtl1y) * smooth;

        // Shift by the offset between the control point and the split point
        double nctlpx = afterCtl2x + controlPoint.x - afterCtl1x;
        double nctlpy = afterCtl2y + controlPoint.y - afterCtl1y;

        return new PointF((float) nctlpx, (float) nctlpy);
    }

    @SuppressLint("DefaultLocale")
    public static String getSVGrgbCGColorStringValue(Integer mainColor) {
        if (mainColor == null) return "rgb(0,0,0)";
        int red = Color.red(mainColor);
        int green = Color.green(mainColor);
        int blue = Color.blue(mainColor);

        return String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
    }

    //this method is able to change the dip into px by using the dpi
    public static int dip2px(Context context, float dipValue) {
        //here use android.content.res.DisplayMetrics
        final float scale = context.getResources()
                .getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    //this method is able to change px to dip by using the dpi
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public static float sp2px(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

}
