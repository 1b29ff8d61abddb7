/*
 * Pairs a bitmap with a rotation in degrees and gives its size and transform as displayed after
 * that rotation. The display size swaps width and height for odd quarter turns. getRotateMatrix
 * rotates about the bitmap centre, then moves that centre to the centre of the display box. The
 * bitmap must be non-null for the size and matrix methods.
 */
package com.belrazo.binder.ui.annotation.pageview.zoom;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public final class RotatableBitmap {

    private Bitmap bitmap;
    private int rotation;

    public RotatableBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.rotation = 0;
    }

    // set/get rotation
    public final void setRotation(int rotation) {
        this.rotation = rotation;
    }
    public final int getRotation() {
        return this.rotation;
    }

    // get bitmap
    public final Bitmap getBitmap() {
        return bitmap;
    }

    // set bitmap
    public final void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    // the matrix is calculate base on the current bitmap display size(result after rotation), which can be useful sometimes.
    public final Matrix getRotateMatrix() {
        Matrix matrix = new Matrix();
        // With zero rotation the identity matrix is returned.
        if (rotation != 0) {
            int deltaWidth = this.bitmap.getWidth() / 2;
            int deltaHeight = this.bitmap.getHeight() / 2;
            matrix.preTranslate(-deltaWidth, -deltaHeight);
            matrix.postRotate(rotation);
            // Example: a 200x100 bitmap at 90 degrees is moved by (-100,-50), rotated, then moved
            // by (50,100), so it spans 0..100 by 0..200.
            matrix.postTranslate(getDisplayWidth()/2, getDisplayHeight()/2);
        }
        return matrix;
    }

    private boolean isSideways() {
        // Example: 90 gives 1 (sideways), 180 gives 0, 270 gives 1, and -90 gives -1, which is
        // still sideways. Values below a quarter turn, such as 45, give 0.
        switch (rotation / 90 % 2) {
            case 0:
                return false;
            default:
                return true;
        }
    }

    public final int getDisplayHeight() {
        if (isSideways()) {
            return this.bitmap.getWidth();
        } else {
            return this.bitmap.getHeight();
        }
    }

    public final int getDisplayWidth() {
        if (isSideways()) {
            return this.bitmap.getHeight();
        } else {
            return this.bitmap.getWidth();
        }
    }
}
