package com.belrazo.util;

import android.graphics.Color;
import android.text.TextUtils;

public class ColorUtils {

    /**
     * Lighten a specified color
     * @param color The color to be lightened
     * @param factor The factor which affects how much the color is lightened. E.g. 0.2f stands
     *               for lightening the color by 20%
     * @return The lighter color
     */
    public static int lighter(final int color, final float factor){
        float r = Color.red(color) * (1 - factor) / 255 + factor;
        float g = Color.green(color) * (1 - factor) / 255 + factor;
        float b = Color.blue(color) * (1 - factor) / 255 + factor;

        return Color.argb(Color.alpha(color), (int)(r * 255), (int)(g * 255), (int)(b * 255));
    }

    /**
     * Darken a specified color
     * @param color The color to be darked
     * @param factor The factor which affects how much the color is darked. E.g. 0.2f stands
     *               for darkening the color by 20%
     * @return The darker color
     */
    public static int darker(int color, float factor) {
        int r = Math.max((int)(Color.red(color) * (1 - factor)), 0);
        int g = Math.max((int)(Color.green(color) * (1 - factor)), 0);
        int b = Math.max((int)(Color.blue(color) * (1 - factor)), 0);
        int a = Color.alpha(color);

        return Color.argb(a, r, g, b);
    }

    public static String int2Hex(int color){
        return String.format("#%06X", (0xFFFFFF & color));
    }

    public static int parseColor(String colorString, int defaultColor){
        if (!TextUtils.isEmpty(colorString)) {
            try {
                if(colorString.startsWith("#") && colorString.length() == 4){
                    // #RGB
                    StringBuffer sb = new StringBuffer("#");
                    sb.append(colorString.substring(1,2));sb.append(colorString.substring(1,2));
                    sb.append(colorString.substring(2,3));sb.append(colorString.substring(2,3));
                    sb.append(colorString.substring(3,4));sb.append(colorString.substring(3,4));
                    return Color.parseColor(sb.toString());
                }else {
                    return Color.parseColor(colorString);
                }
            }catch (IllegalArgumentException e){
                e.printStackTrace();
            }
        }
        return defaultColor;
    }
}
