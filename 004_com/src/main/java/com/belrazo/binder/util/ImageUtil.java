package com.belrazo.binder.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.util.Pair;

import com.belrazo.binder.AppContext;
import com.belrazo.binder.image.BitmapLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.a.b.a.d;

public class ImageUtil {

    /**
     * 17 digits at millisecond resolution, so two saves in the same millisecond get the same name.
     */
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    /**
     * Stretches to exactly width×height without keeping the aspect ratio. If the bitmap already
     * has that size, createScaledBitmap can return it unchanged, and saveJpegFile then recycles
     * the caller's bitmap.
     */
    public static String saveScaledBitmap(Bitmap bitmap, File savePath, int width, int height, int quality) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, false);
        return saveJpegFile(scaled, savePath, quality);
    }

    /**
     * extractThumbnail center-crops to keep the aspect ratio. The result is recycled by
     * saveJpegFile, and the input is left alone.
     */
    public static String saveThumbnail(Bitmap bitmap, File savePath, int width, int height, int quality) {
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, width, height);
        return saveJpegFile(thumbnail, savePath, quality);
    }

    /**
     * {@link BitmapFactory.Options#outHeight} and {@link BitmapFactory.Options#outWidth} in returned opts will be set. All other fields are undefined.
     *
     */
    public static BitmapFactory.Options decodeBounds(String path) {
        // decodeFile returns null here. If the file can't be decoded, outWidth and outHeight are
        // -1.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true; // only fill in the outWidth and outHeight fields
        BitmapFactory.decodeFile(path, opts);
        return opts;
    }

    /**
     *  Draw a watermark (a semi-transparent overlay and a specific bitmap)
     *  on source's center and return source itself
     *
     *  @param   source     original bitmap to be drawn on, will be changed
     *  @param   watermark  bitmap to be shown as watermark
     *  @return  watermarked bitmap
     *
     */
    public static Bitmap drawWatermark(Bitmap source, Bitmap watermark) {
        // source must be mutable, since a Canvas on an immutable bitmap throws. Alpha 125 of 255
        // dims it by about half. Example: a 1000x800 source with a 200x100 watermark draws it at
        // (400, 350). A watermark larger than the source gets negative offsets and is clipped.
        if(source == null) {
            return null;
        }

        int rawWidth = source.getWidth();
        int rawHeight = source.getHeight();
        Canvas canvas = new Canvas(source);
        {
            // draw the source
            canvas.drawBitmap(source, 0, 0, null);

            // a semi-transparent cover
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setAlpha(125);
            canvas.drawRect(0, 0, rawWidth, rawHeight, paint);
        }

        // draw the watermark on center
        if(watermark != null && !watermark.isRecycled()){
            int wmWidth = watermark.getWidth();
            int wmHeight = watermark.getHeight();
            canvas.drawBitmap(watermark,(rawWidth-wmWidth)/2, (rawHeight-wmHeight)/2, null);
        }

        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();

        return source;
    }

    /**
     * Scale and save image
     *
     * @param sourcePath
     * @param maxWidth
     * @param maxHeight
     * @return scaled file's path, or sourcePath if no need to scale, null when save fail
     */
    public static String scaleAndSaveImage(String sourcePath, int maxWidth, int maxHeight) {
        // The cache file name depends only on sourcePath, so rescaling the same source overwrites
        // the same file. JPEG quality is fixed at 85. Returns null if the cache directory is
        // unknown.
        String saveFilePath = null;
        if (TextUtils.isEmpty(sourcePath)) {
            Logger.error("ImageUtil", "saveImageTo(), source is empty");
            return null;
        }

        boolean isNeedScale = ImageScaleUtil.needsScale(sourcePath, maxWidth, maxHeight);
        if (!isNeedScale) {
            Logger.debug("ImageUtil", "saveImageTo(), no need to scale");
            saveFilePath = sourcePath;
            return saveFilePath;
        }

        String cacheDir = AppContext.getCacheDirPath();
        if (TextUtils.isEmpty(cacheDir)) {
            return null;
        }

        Bitmap srcBmp = null;
        String fileName = d.d(sourcePath);
        File saveFile = new File(cacheDir, fileName);
        if (!saveFile.exists()) {
            File parent = saveFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // touch
            try {
                // The empty file is created up front; if that fails, nothing is written and null
                // is returned.
                boolean rc = saveFile.createNewFile();
            } catch (IOException e) {
                Logger.error("ImageUtil", "saveImageTo()", e);
                return null;
            }
        }
        // scale bitmap
        srcBmp = BitmapLoader.loadScaledBitmap(sourcePath, maxWidth, maxHeight);
        if (srcBmp == null) {
            Logger.error("ImageUtil", "saveImageTo(), decode failed");
            return null;
        }
        // save to JPG; saveJpegFile recycles the loaded bitmap whether or not the save succeeded
        Logger.debug("ImageUtil", "saveImageTo(), recycle created bitmap");
        return saveJpegFile(srcBmp, saveFile, 85);
    }

    /**
     * Save the bitmap to the file with JPEG format.
     * Note: the bitmap is recycled after saving it.
     */
    private static String saveJpegFile(Bitmap bitmap, File savePath, int quality) {
        // Unlike saveJpeg, this recycles the bitmap in finally even on failure, so callers must
        // not use it afterwards.
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        if (savePath == null) {
            return null;
        }
        String filePath = null;
        if (!savePath.exists()) {
            savePath.getParentFile().mkdirs();
            // touch
            try {
                boolean rc = savePath.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        OutputStream stream = null;
        try {
            stream = new FileOutputStream(savePath);
            boolean rc = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            stream.close();
            if (rc) {
                filePath = savePath.getAbsolutePath();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            bitmap.recycle();
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return filePath;
    }

    /**
     * Save the bitmap to the file with JPEG format.
     * Note: you need recycle the bitmap after save it!
     */
    public static String saveJpeg(Bitmap bitmap, File savePath, int quality) {
        // Returns the absolute path only if compress reported success, otherwise null. The bitmap
        // is left for the caller.
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        if (savePath == null) {
            return null;
        }
        String filePath = null;
        if (!savePath.exists()) {
            savePath.getParentFile().mkdirs();
            // touch
            try {
                boolean rc = savePath.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        OutputStream stream = null;
        try {
            stream = new FileOutputStream(savePath);
            boolean rc = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            stream.close();
            if (rc) {
                filePath = savePath.getAbsolutePath();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return filePath;
    }

    /**
     * Save the bitmap to the file with PNG format.
     * Note: you need recycle the bitmap after save it!
     */
    public static String savePng(Bitmap bitmap, File savePath, int quality) {
        // PNG is lossless, so compress ignores quality for this format.
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        if (savePath == null) {
            return null;
        }
        String filePath = null;
        if (!savePath.exists()) {
            savePath.getParentFile().mkdirs();
            // touch
            try {
                boolean rc = savePath.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        OutputStream stream = null;
        try {
            stream = new FileOutputStream(savePath);
            boolean rc = bitmap.compress(Bitmap.CompressFormat.PNG, quality, stream);
            stream.close();
            if (rc) {
                filePath = savePath.getAbsolutePath();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return filePath;
    }

    /**
     * Saves an image to parentDir with filename corresponding to current date.
     * Images larger than 1024x1024 are scaled to 1024x1024 and saved as JPEG;
     * otherwise the image is saved as PNG.
     *
     * @param parentDir full path to directory that will hold saved image
     * @param bitmap   image to save
     * @return string to saved image, with parentDir as the parent path,
     * or null if the bitmap is missing or recycled
     */
    public static String saveTimestamped(String parentDir, Bitmap bitmap) {
        // A bitmap wider or taller than 1024 is stretched to exactly 1024x1024 and saved as JPEG
        // at 80. For example, 2048x1536 or 1025x10 both become 1024x1024. Smaller bitmaps are
        // saved as PNG.
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        int origWidth = bitmap.getWidth();
        int origHeight = bitmap.getHeight();
        Pair<Integer, Integer> maxSize = new Pair<Integer, Integer>(1024, 1024);

        String fileName = DATE_FORMAT.format(new Date()) + ".jpg";
        String path = joinPath(parentDir, fileName);

        if (origWidth > maxSize.first.intValue()
                || origHeight > maxSize.second.intValue()) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 1024, 1024, false);
            saveJpeg(scaledBitmap, new File(path), 80);
            // createScaledBitmap may hand back the same object, and this check keeps the caller's
            // bitmap from being recycled.
            if (scaledBitmap != bitmap) ViewRecycler.recycleBitmap(scaledBitmap);
        } else {
            savePng(bitmap, new File(path), 100);
        }
        return path;
    }

    /**
     * Save a 320x280 thumbnail of the bitmap to parentDir.
     *
     * @param parentDir Absolute path to directory to save thumbnail
     * @return Absolute path to saved thumbnail, or null if parentDir is empty
     * or the bitmap is missing or recycled
     */
    public static String saveThumbnailUuid(String parentDir, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        final int WIDTH = 320;
        final int HEIGHT = 280;

        UUID uuid = UUID.randomUUID();
        String thumbPath = joinPath(parentDir, uuid + ".jpg");
        // joinPath returns null when parentDir is empty.
        if (TextUtils.isEmpty(thumbPath)) return null;

        // A center-cropped 320x280 copy is saved and recycled; the caller's bitmap is not.
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, WIDTH, HEIGHT);
        saveJpeg(thumbnail, new File(thumbPath), 85);
        ViewRecycler.recycleBitmap(thumbnail);

        return thumbPath;
    }

    /**
     * Save thumbnail from image located at srcPath to parentDir
     *
     * @param parentDir Absolute path to directory to save thumbnail
     * @param srcPath   Absolute path to image to make thumbnail
     * @return Absolute path to saved thumbnail, or null if an error occurred
     */
    public static String saveThumbnailFromPath(String parentDir, String srcPath) {
        if (TextUtils.isEmpty(srcPath)) return null;

        // Save thumbnail image
        String thumbPath;
        // Decodes the full image at original size before thumbnailing. It is recycled once the
        // thumbnail is written.
        Bitmap original = BitmapFactory.decodeFile(srcPath);
        if (original == null) return null;

        thumbPath = saveThumbnailUuid(parentDir, original);
        ViewRecycler.recycleBitmap(original);
        return thumbPath;
    }

    public static String joinPath(String parent, String fileName) {
        // Null if either part is null or empty.
        if (TextUtils.isEmpty(parent) || TextUtils.isEmpty(fileName)) return null;
        return d.a(parent, fileName);
    }

    public static Pair<Integer, Integer> getImageSize(String srcPath) {
        if (TextUtils.isEmpty(srcPath)) return null;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, opts);

        // An unreadable file yields (-1, -1), not null.
        return Pair.create(opts.outWidth, opts.outHeight);
    }
}
