/*
 * Mutable width and height pair held as longs, with no bounds on their values.
 */
package com.belrazo.meetsdk.share;

public class Size {

    public long width = 0, height = 0;

    public Size() {
        this.width = 0;
        this.height = 0;
    }

    public Size(long width, long height) {
        this.width = width;
        this.height = height;
    }

    public Size(Size src) {
        this.width = src.width;
        this.height = src.height;
    }

    /**
     * Overloads rather than overrides Object.equals, so only callers typed as Size get field
     * comparison; a null argument throws NullPointerException.
     */
    public boolean equals(Size right) {
        if (width == right.width && height == right.height) {
            return true;
        }
        return false;
    }

    /**
     * Empty unless both sides are positive, so (0:5) and (-1:3) both count as empty.
     */
    public boolean isEmpty() {
        if (width > 0 && height > 0) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append(width);
        sb.append(":");
        sb.append(height);
        sb.append(")");
        return sb.toString();
    }
}
