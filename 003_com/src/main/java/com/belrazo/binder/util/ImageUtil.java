/*
 * Scales, crops, dims and saves bitmaps as JPEG or PNG files, and reads image sizes without
 * decoding pixels. The savers create missing parent directories, write through a FileOutputStream,
 * and return a path, or null on bad input. compressToFile recycles the bitmap it writes, while
 * saveAsJpeg and saveAsPng leave theirs to the caller. The path-based helpers decode, save through
 * those methods, and then recycle the bitmaps they made through ViewRecycler.
 */
package com.belrazo.binder.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.util.Pair;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.image.ImageResizer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Performs basic image operations to resize images.
 */
public class ImageUtil {
    private static final SimpleDateFormat dateFormat =
        new SimpleDateFormat("yyyyMMddHHmmssSSS");

    public static String saveScaledBitmap(Bitmap thumb, File file, int width, int height, int quality) {
        // Stretches to exactly width by height, ignoring the aspect ratio and without filtering;
        // compressToFile then recycles the result.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(thumb, width, height, false);
        return compressToFile(scaledBitmap, file, quality);
    }

    public static String saveExtractedThumbnail(Bitmap source, File file, int width, int height, int quality) {
        // extractThumbnail scales and center-crops, so the output has the requested
        // width-to-height ratio.
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(source, width, height);
        return compressToFile(thumbnail, file, quality);
    }

    public static BitmapFactory.Options decodeBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only outWidth, outHeight and outMimeType are filled in; no pixel memory is allocated and
        // the decode result is dropped.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    public static Bitmap addWatermark(Bitmap bitmap, Bitmap watermarkBp) {
        Bitmap bmPicture = null;
        if (bitmap == null) {
            return null;
        } else {
            bmPicture = bitmap;
        }

        int width = bmPicture.getWidth();
        int height = bmPicture.getHeight();

        // A Canvas built on the input draws into that bitmap in place, so the bitmap must be
        // mutable, and the caller gets back the same object.
        Canvas canvas = new Canvas(bmPicture);
        canvas.drawBitmap(bmPicture, 0, 0, null);

        // add a background
        Paint bkPaint = new Paint();
        bkPaint.setColor(0xFF000000);
        // Black at alpha 125 of 255 covers the whole picture, roughly halving its brightness
        // before the watermark is drawn on top.
        bkPaint.setAlpha(125);
        canvas.drawRect(0, 0, width, height, bkPaint);

        if (watermarkBp != null && !watermarkBp.isRecycled()) {
            int x = watermarkBp.getWidth();
            int y = watermarkBp.getHeight();
            // Centres the watermark: a 1000 by 800 picture with a 200 by 100 mark draws it at 400,
            // 350. A mark larger than the picture gets a negative offset and is clipped.
            canvas.drawBitmap(watermarkBp, (width - x) / 2, (height - y) / 2,
                    null);
        }

        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();

        return bmPicture;
    }

    public static String saveImageTo2(String source, int reqWidth, int reqHeight) {
        if (TextUtils.isEmpty(source)) {
            Logger.error("ImageUtil", "saveImageTo(), source is empty");
            return null;
        }

        // A source no larger than the requested size is returned as is, and no copy is written.
        if (!BitmapUtils.isLargerThan(source, reqWidth, reqHeight)) {
            Logger.debug("ImageUtil", "saveImageTo(), no need to scale");
            return source;
        }

        String sourceDir = ApplicationDelegate.getPicturesPath();
        if (TextUtils.isEmpty(sourceDir)) {
            return null;
        }

        String fileName = org.apache.commons.io.FilenameUtils.getName(source);
        // The copy keeps the source's file name in the pictures directory, so an existing file of
        // that name there is overwritten.
        File dstFile = new File(sourceDir, fileName);

        if (!dstFile.exists()) {
            File dstDir = dstFile.getParentFile();
            if (dstDir != null && !dstDir.exists()) {
                dstDir.mkdirs();
            }
            try {
                dstFile.createNewFile();
            } catch (IOException e) {
                Logger.error("ImageUtil", "saveImageTo()", e);
                return null;
            }
        }

        boolean result = false;
        Bitmap bitmap2Add = ImageResizer.decodeSampledBitmap(source,
                reqWidth, reqHeight);
        if (bitmap2Add == null) {
            Logger.error("ImageUtil", "saveImageTo(), decode failed");
            return null;
        }
        OutputStream out = null;
        try {
            // The return inside try still runs the finally block first, so the decoded bitmap is
            // recycled and the stream closed on success too. A second close on an already closed
            // FileOutputStream has no effect.
            out = new FileOutputStream(dstFile);
            result = bitmap2Add.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.close();
            return result ? dstFile.getAbsolutePath() : null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Logger.debug("ImageUtil", "saveImageTo(), recycle created bitmap");
            ViewRecycler.recycleBitmap(bitmap2Add);
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    // Writes the bitmap as JPEG and recycles it afterwards.
    private static String compressToFile(Bitmap scaledBitmap, File file, int quality) {
        // A null or recycled bitmap, or a null file, returns null before any file is touched.
        if (scaledBitmap == null || scaledBitmap.isRecycled()) {
            return null;
        }

        if (file == null) {
            return null;
        }
        
        if (!file.exists()) {
            // A failed createNewFile is only printed. The FileOutputStream below then tries to
            // open the file itself, and if that fails the method returns null.
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        boolean result = false;
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            result = scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.close();
            return result ? file.getAbsolutePath() : null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Recycling here runs on every path past the checks, on success or failure, so callers
            // must not use the bitmap after passing it in.
            scaledBitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Same write steps as compressToFile, but the bitmap stays usable and the caller owns
     * recycling it.
     */
    public static String saveAsJpeg(Bitmap thumb, File file, int quality) {
        if (thumb == null || thumb.isRecycled()) {
            return null;
        }
        
        if (file == null) {
            return null;
        }
        
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        boolean result = false;
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            result = thumb.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.close();
            return result ? file.getAbsolutePath() : null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static String saveAsPng(Bitmap thumb, File file, int quality) {
        if (thumb == null || thumb.isRecycled()) {
            return null;
        }
        
        if (file == null) {
            return null;
        }

        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        

        boolean result = false;
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so Android ignores the quality value here.
            result = thumb.compress(Bitmap.CompressFormat.PNG, quality, out);
            out.close();
            return result ? file.getAbsolutePath() : null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static String saveScaledCopy(String dstDir, Bitmap src) {
        if (src == null || src.isRecycled()) {
            return null;
        }

        String dstPath = null;
        int width = src.getWidth();
        int height = src.getHeight();
        Pair<Integer, Integer> maxSize = new Pair(1024, 1024);
        // The name comes from the current time at millisecond resolution, so two calls in the same
        // millisecond target the same path.
        String fileName = dateFormat.format(new Date()).concat(".jpg");
        dstPath = buildFilePath(dstDir, fileName);
        // If either side is over 1024, a JPEG at quality 80 is written, stretched to exactly 1024
        // by 1024. Otherwise the original is written as PNG under the same .jpg name. The path is
        // returned even if the write failed.
        if (width > maxSize.first || height > maxSize.second) {
            Bitmap scaledBmp = Bitmap.createScaledBitmap(
                    src, maxSize.first, maxSize.second, false);
            saveAsJpeg(scaledBmp, new File(dstPath), 80);
            // createScaledBitmap can hand back the source itself, so only a distinct copy is
            // recycled and the caller's bitmap stays intact.
            if (scaledBmp != src) {
                ViewRecycler.recycleBitmap(scaledBmp);
            }
        } else {
            saveAsPng(src, new File(dstPath), 100);
        }

        return dstPath;
    }

    public static String saveThumbnail(String sourceDir, Bitmap thumb) {
        if (thumb == null || thumb.isRecycled()) {
            return null;
        }

        UUID id = UUID.randomUUID();
        String fileName = id.toString().concat(".jpg");
        // A null or empty directory yields a null path, and the method returns null without
        // writing.
        String destFilePath = buildFilePath(sourceDir, fileName);

        if (TextUtils.isEmpty(destFilePath)) {
            return null;
        }

        // Crops to 320 by 280 and writes a quality 85 JPEG. The thumbnail is recycled afterwards,
        // and the path is returned even if the write failed.
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(thumb, 320, 280);
        saveAsJpeg(thumbnail, new File(destFilePath), 85);
        ViewRecycler.recycleBitmap(thumbnail);

        return destFilePath;
    }

    public static String saveFromPath(String sourceDir, String sourcePath) {
        if (TextUtils.isEmpty(sourcePath)) {
            return null;
        }

        // Decodes at full size, so a large image needs matching memory. The decoded bitmap is
        // recycled once the thumbnail is saved.
        Bitmap thumbBp = BitmapFactory.decodeFile(sourcePath);

        if (thumbBp == null) {
            return null;
        }

        String newPath = saveThumbnail(sourceDir, thumbBp);

        ViewRecycler.recycleBitmap(thumbBp);

        return newPath;
    }

    public static String buildFilePath(String parentPath, String childPath) {
        if (TextUtils.isEmpty(parentPath) || TextUtils.isEmpty(childPath)) {
            return null;
        }

        // Returns null when either part is empty; otherwise commons-io does the join, which can
        // also return null for a path it cannot normalise.
        return org.apache.commons.io.FilenameUtils.concat(parentPath, childPath);
    }

    public static Pair<Integer, Integer> getImageSize(String filepath) {
        if (TextUtils.isEmpty(filepath)) {
            // An empty path gives 0 by 0 rather than null, so callers can read the pair without a
            // null check.
            return Pair.create(0, 0);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, options);
        return Pair.create(options.outWidth, options.outHeight);
    }
}
