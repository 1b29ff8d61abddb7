/*
 * Interface constants: two-element int size arrays, two-element float ratio arrays, and two colors
 * built with Color.rgb. Array elements stay writable, so a write is seen everywhere the constant
 * is used.
 */
package com.belrazo.binder;

import android.graphics.Color;

/**
 * Common constants for a Theme.
 */
public interface ThemeConstants {
    int[] thumbSizeA = { 320, 280 };
    int[] thumbSizeB = { 320, 280 };
    int[] thumbSizeC = { 320, 280 };
    int[] maxBitmapSize = { 1024, 1024 };

    float[] logoRatio = { 138f, 164.05103f };
    float[] bannerRatio = { 196f, 233f };
    float[] cardRatio = { 139f, 183f };
    float[] tileRatio = { 185f, 242f };
    float[] avatarRatio = { 140f, 140f };
    float[] badgeRatio = { 180f, 180f };
    float[] circleRatio = { 92f, 92f };
    float[] stampRatio = { 92f, 96f };
    float[] pinRatio = { 98f, 110f };

    int brandWhite = Color.rgb(255, 255, 255);
    int brandOrange = Color.rgb(255, 165, 0);
}
