package com.belrazo.binder.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Writes bitmaps to files (whole, compressed or scaled down) and returns their paths.
 */
public class BitmapUtils {
    private static final String TAG = "BitmapUtils";
    /** Longest side of a preview when the caller gives 0. */
    private static final int DEFAULT_PREVIEW_SIZE = 1024;
    private static final int JPEG_QUALITY = 80;

    /** Whether the image in the file is wider or higher than asked. */
    public static boolean isLargerThan(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > reqWidth || options.outHeight > reqHeight;
    }

    /** Writes the bitmap in the format to the file; its path, or null when writing failed. */
    public static String saveBitmapToFileAs(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
        return save(bitmap, file, format, format == Bitmap.CompressFormat.PNG ? 100 : JPEG_QUALITY);
    }

    /** Writes the bitmap compressed to the file, recycling it after when asked. */
    public static String saveBitmapCompressed(Bitmap bitmap, boolean recycle, Bitmap.CompressFormat format, File file) {
        String path = saveBitmapToFileAs(bitmap, file, format);
        if (recycle) {
            bitmap.recycle();
        }
        return path;
    }

    /** Writes the bitmap scaled so its longest side is at most maxSize (0: the preview size), then recycles it. */
    public static String scaleSaveAndRecycle(Bitmap bitmap, int maxSize, File file) {
        if (bitmap == null) {
            return null;
        }
        Bitmap scaled = scale(bitmap, maxSize > 0 ? maxSize : DEFAULT_PREVIEW_SIZE);
        String path = save(scaled, file, Bitmap.CompressFormat.JPEG, JPEG_QUALITY);
        if (scaled != bitmap) {
            scaled.recycle();
        }
        bitmap.recycle();
        return path;
    }

    public static String saveThumb50(Bitmap bitmap) {
        return saveThumb(bitmap, 50);
    }

    public static String saveThumb100(Bitmap bitmap) {
        return saveThumb(bitmap, 100);
    }

    public static String saveThumb200(Bitmap bitmap) {
        return saveThumb(bitmap, 200);
    }

    /** Writes the bitmap as a JPEG to a new file in the cache. */
    public static String saveToTempFile(Bitmap bitmap) {
        return save(bitmap, newTempFile(), Bitmap.CompressFormat.JPEG, JPEG_QUALITY);
    }

    /** Writes the bitmap at full quality to a new file in the cache, recycling it after when asked. */
    public static String saveToTempFileWithQuality(Bitmap bitmap, boolean recycle) {
        String path = save(bitmap, newTempFile(), Bitmap.CompressFormat.JPEG, 100);
        if (recycle) {
            bitmap.recycle();
        }
        return path;
    }

    private static String saveThumb(Bitmap bitmap, int size) {
        Bitmap thumb = scale(bitmap, size);
        String path = save(thumb, newTempFile(), Bitmap.CompressFormat.PNG, 100);
        if (thumb != bitmap) {
            thumb.recycle();
        }
        return path;
    }

    private static Bitmap scale(Bitmap bitmap, int maxSize) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <= maxSize && h <= maxSize) {
            return bitmap;
        }
        float ratio = (float) maxSize / Math.max(w, h);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * ratio)), Math.max(1, Math.round(h * ratio)), true);
    }

    private static File newTempFile() {
        return PageSourceHelper.getCacheFile(UUID.randomUUID().toString());
    }

    private static String save(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null || file == null) {
            return null;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(format, quality, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Logger.error(TAG, "save()", e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
