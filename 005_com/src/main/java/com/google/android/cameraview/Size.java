/*
 * Immutable pixel dimensions. Equality and hashing use both fields, but compareTo orders by area
 * alone, so 2x3 and 3x2 compare as 0 yet are not equal.
 */
package com.google.android.cameraview;

import android.support.annotation.NonNull;

/**
 * Immutable class for describing width and height dimensions in pixels.
 */
public class Size implements Comparable<Size> {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o instanceof Size) {
            Size size = (Size) o;
            return width == size.width && height == size.height;
        }
        return false;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

    /**
     * Rotates width by 16 bits into the high half and XORs height into the low half; 2x3 gives
     * 0x00020003.
     */
    @Override
    public int hashCode() {
        // assuming most sizes are <2^16, doing a rotate will give us perfect hashing
        return height ^ ((width << (Integer.SIZE / 2)) | (width >>> (Integer.SIZE / 2)));
    }

    @Override
    public int compareTo(@NonNull Size another) {
        // Area difference, for example 640x480 against 800x600 gives 307200 - 480000 = -172800.
        return width * height - another.width * another.height;
    }
}
