/*
 * Reads the EXIF orientation of an image file and rotates a bitmap to match it. The factory fills
 * orientation and degrees once from the file, and getOrientationAdjustedBitmap then applies that
 * rotation.
 */
package com.belrazo.binder.ui.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;

public class ExifBitmapUtils {

    private int degrees;
    private ExifInterface exifInterface;
    private int orientation;

    /**
     * The Uri's path is opened as a file path. On an IOException the stack trace is printed, and
     * the adjuster is still returned with a null exifInterface, orientation 0 and degrees 0.
     */
    public static ExifBitmapUtils createExifBitmapAdjusterFromUri(Uri fromUri) {
        ExifBitmapUtils adjuster = new ExifBitmapUtils();
        try {
            adjuster.exifInterface = new ExifInterface(fromUri.getPath());
            adjuster.orientation = adjuster.exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            adjuster.degrees = orientationToDegrees(adjuster.orientation);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return adjuster;
    }

    /**
     * Only the three pure rotations map to degrees; normal, flipped and transposed orientations
     * give 0.
     */
    private static int orientationToDegrees(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
        }
        return 0;
    }

    public ExifInterface getExifInterface() {
        return exifInterface;
    }

    public Bitmap getOrientationAdjustedBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        Matrix matrix = new Matrix();

        Bitmap adjustedBitmap;
        // Any defined orientation, including normal at 0 degrees, goes through createBitmap. An
        // undefined orientation, as after a failed read, returns the input bitmap itself.
        if (this.orientation != ExifInterface.ORIENTATION_UNDEFINED) {
            matrix.preRotate(this.degrees);
            adjustedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } else {
            adjustedBitmap = bitmap;
        }
        return adjustedBitmap;
    }

    /**
     * Returns the raw EXIF orientation constant, not degrees.
     */
    public int getRotation() {
        return this.orientation;
    }

    public int getRotationInDegrees() {
        return this.degrees;
    }
}
