/*
 * Constant size pairs (width and height, as ints or floats) and colours. As interface fields they
 * are implicitly public, static and final, although the arrays' contents can still be changed.
 */
package com.belrazo.binder;

import android.graphics.Color;

public interface ColorPalette {
    int[] pageSizeSmall = new int[]{320, 280};
    int[] pageSizeMedium = new int[]{320, 280};
    int[] pageSizeLarge = new int[]{320, 280};

    int[] squareSize280 = new int[]{280, 280};
    int[] maxSize1024 = new int[]{1024, 1024};

    float[] cardSizeA = new float[]{138, 164.05103f};
    float[] cardSizeB = new float[]{196, 233.0f};

    float[] cardSizeC = new float[]{139, 183.0f};
    float[] cardSizeD = new float[]{185, 242.0f};

    //ratio 1:1
    float[] avatarSize140 = new float[]{140.0f, 140.0f};
    float[] avatarSize180 = new float[]{180.0f, 180.0f};

    float[] badgeSize92 = new float[]{92, 92};
    float[] badgeSizeTall = new float[]{92, 96};

    float[] thumbSize98x110 = new float[]{98, 110};

    int colorWhite = Color.rgb(255, 255, 255);
    int colorOrange = Color.rgb(255, 165, 0);

    /**
     * Each entry is an ARGB colour with alpha ff, so all of them are fully opaque.
     */
    int[] palette = new int[]{
            0xff004499,
            0xff425900,
            0xff660000,
            0xff630063,
            0xff7a5100,
    };
}
