package com.belrazo.binder.ui.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes bitmaps to image files: the picture itself, or a small thumbnail of it.
 */
public class BitmapHelper {
    private static final String TAG = "BitmapHelper";

    private static final int JPEG_QUALITY = 90;

    /**
     * The longer side of a thumbnail, in pixels.
     */
    private static final int THUMBNAIL_SIZE = 320;

    /**
     * The side of a 1x avatar, in pixels; 2x and 4x avatars are twice and four times as large.
     */
    private static final int AVATAR_SIZE = 64;

    public static String create1xAvatar(Bitmap bitmap) {
        return createAvatar(bitmap, 1);
    }

    public static String create2xAvatar(Bitmap bitmap) {
        return createAvatar(bitmap, 2);
    }

    public static String create4xAvatar(Bitmap bitmap) {
        return createAvatar(bitmap, 4);
    }

    /**
     * Saves the middle square of the bitmap, scaled to AVATAR_SIZE times the scale, as a JPEG in the
     * cache folder and returns its path, or null. The bitmap itself is left as it is.
     */
    private static String createAvatar(Bitmap bitmap, int scale) {
        if (bitmap == null) {
            return null;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        int size = AVATAR_SIZE * scale;
        Bitmap avatar = Bitmap.createScaledBitmap(square, size, size, true);
        if (square != bitmap && square != avatar) {
            square.recycle();
        }
        File file = ImageUtil.createTempImageFile("avatar_" + scale + "x_" + System.currentTimeMillis());
        return saveImage(avatar, avatar != bitmap, Bitmap.CompressFormat.JPEG, file);
    }

    /**
     * Saves the bitmap as JPEG; the bitmap stays usable.
     */
    public static String saveImage(Bitmap bitmap, File file) {
        return saveImage(bitmap, false, Bitmap.CompressFormat.JPEG, file);
    }

    /**
     * Saves the bitmap in the format into the file and returns the file's path, or null when it
     * could not be written.
     *
     * @param recycle whether to recycle the bitmap once saved
     */
    public static String saveImage(Bitmap bitmap, boolean recycle, Bitmap.CompressFormat format, File file) {
        if (bitmap == null || file == null) {
            return null;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(format, JPEG_QUALITY, out)) {
                return null;
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "saveImage(), file={}", file, e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (recycle) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Saves a thumbnail of the bitmap (longer side THUMBNAIL_SIZE, turned by the degrees) as JPEG
     * into the file and returns its path, or null. The bitmap itself is left as it is.
     */
    public static String createThumbnailImage(Bitmap bitmap, int degrees, File file) {
        if (bitmap == null || file == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(width, height));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        if (degrees != 0) {
            matrix.postRotate(degrees);
        }
        Bitmap thumbnail = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return saveImage(thumbnail, thumbnail != bitmap, Bitmap.CompressFormat.JPEG, file);
    }
}
