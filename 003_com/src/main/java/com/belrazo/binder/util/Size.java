package com.belrazo.binder.util;

/**
 * Width and height pair, e.g. a screen size in pixels.
 * 
 */
public class Size {
    /**
     * Width dimension in {@code px}
     */
    public long width = 0;
    /**
     * Height dimension in {@code px}
     */
    public long height = 0;

    /**
     * Creates a zero size.
     */
    public Size() {
        width = 0;
        height = 0;
    }

    /**
     * @param w Width dimension in {@code px}
     * @param h Height dimension in {@code px}
     */
    public Size(long w, long h) {
        width = w;
        height = h;
    }

    /**
     * Both dimensions must match exactly. A null size throws NullPointerException.
     */
    public boolean isSameSize(Size size) {
        if ((width == size.width) && (height == size.height)) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // For example, width 1080 and height 1920 give "(1080:1920)".
        return new StringBuilder().append("(").append(width).append(":").append(height).append(")").toString();
    }
}
