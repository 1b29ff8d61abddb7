package com.belrazo.binder.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stack blur: each pixel becomes the mean of its neighbours within radius, weighted by a stack
 * (triangle) that is highest at the pixel itself, done along the rows and then the columns.
 */
public class StackBlur {

    /** A blurred copy of source; source itself is left as it is. */
    public static Bitmap blurBitmap(Context context, Bitmap source, int radius) {
        if (source == null) {
            return null;
        }
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] line = new int[Math.max(w, h)];

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                line[x] = pixels[y * w + x];
            }
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = blurAt(line, w, x, radius);
            }
        }
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                line[y] = pixels[y * w + x];
            }
            for (int y = 0; y < h; y++) {
                pixels[y * w + x] = blurAt(line, h, y, radius);
            }
        }

        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** The stack-weighted mean around index i of the first count values; edges repeat. */
    private static int blurAt(int[] line, int count, int i, int radius) {
        long a = 0, r = 0, g = 0, b = 0, sum = 0;
        for (int k = -radius; k <= radius; k++) {
            int index = Math.min(count - 1, Math.max(0, i + k));
            int weight = radius + 1 - Math.abs(k);
            int p = line[index];
            a += ((p >>> 24) & 0xff) * weight;
            r += ((p >> 16) & 0xff) * weight;
            g += ((p >> 8) & 0xff) * weight;
            b += (p & 0xff) * weight;
            sum += weight;
        }
        return (int) (a / sum) << 24 | (int) (r / sum) << 16 | (int) (g / sum) << 8 | (int) (b / sum);
    }
}
