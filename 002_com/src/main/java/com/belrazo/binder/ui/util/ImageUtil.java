/*
 * Builds file locations for temporary and gallery images, reads image bounds, draws a dimmed
 * watermark, scales and crops bitmaps, writes them as JPEG or PNG, and computes display scale
 * ratios for chat and link pages. Names come from the shared second-resolution timestamp format or
 * from random UUIDs. Folders come from the app cache directory or from a Pictures subfolder
 * resolved through the dirProvider strategy. Each save helper rejects null or recycled bitmaps,
 * creates the parent folders and the file, compresses into a stream, and returns the absolute path
 * only when compression reports success, otherwise null. The ratio methods pick landscape,
 * portrait or square dimension resources and apply a max/min clamping rule to them.
 */
package com.belrazo.binder.ui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class ImageUtil {
    private static final String TAG = "ImageUtil";
    /**
     * Has second resolution only, so two names made within the same second are identical and the
     * later file targets the same path.
     */
    public static final SimpleDateFormat FILE_NAME_GENERATOR = new SimpleDateFormat(
            "yyyyMMdd_HHmmss");

    private ImageUtil() {
    }

    public static File createTempImageFile() {
        // Only builds the path inside the cache folder; nothing is written to disk until a save
        // method is called with it.
        return createTempImageFile(FILE_NAME_GENERATOR.format(new Date()));
    }

    public static File createTempImageFile(String baseName) {
        // Empty or null base names are rejected with IllegalArgumentException rather than
        // producing a bare ".jpg" name.
        if (!TextUtils.isEmpty(baseName)) {
            String fileName = baseName + ".jpg";
            return new File(getCacheFolder(), fileName);
        }

        throw new IllegalArgumentException("base name must be non-empty.");
    }

    public static File createPhotoFile() {
        // Gives names in the form IMG_yyyyMMdd_HHmmss.jpg; getPhotoFolder can return null, in
        // which case the File constructor treats the name as a relative path.
        String timeStamp = FILE_NAME_GENERATOR.format(new Date());
        String fileName = "IMG_" + timeStamp + ".jpg";
        File photoFolder = getPhotoFolder();
        return new File(photoFolder, fileName);
    }

    /**
     * Internal cache folder of the application.
     *
     * @return internal cache folder
     */
    private static File getCacheFolder() {
        return ApplicationDelegate.getInstance().getApplication().getCacheDir();
    }

    // XXX: need permission WRITE_EXTERNAL_STORAGE
    private static File getPhotoFolder() {
        // Stays null unless external storage reports mounted, so callers must accept a null
        // folder.
        File directory = null;

        // first, check
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            directory = dirProvider.resolve(getAppFolderName());

            // second, create
            if (directory != null && !directory.mkdirs() && !directory.exists()) {
                Log.d(TAG, "failed to create directory");
                return null;
            }
        }

        return directory;
    }

    private static String getAppFolderName() {
        return "Belrazo";
    }

    /**
     * Resolves the app folder under the shared public Pictures directory.
     */
    private static class PicturesDirProvider extends DirProvider {
        @Override
        public File resolve(String folderName) {
            return new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), folderName);
        }
    }

    /**
     * Strategy for where the photo folder lives; getPhotoFolder goes only through the static
     * dirProvider, so the location follows whatever that field holds.
     */
    private static abstract class DirProvider {
        public abstract File resolve(String folderName);
    }

    private static DirProvider dirProvider = new PicturesDirProvider();

    /**
     * Decodes only the header because inJustDecodeBounds is set, so no pixel memory is allocated;
     * an empty path gives (0, 0), and a file the platform cannot decode leaves the out fields at
     * -1.
     */
    public static Pair<Integer, Integer> getImageSize(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return Pair.create(0, 0);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return Pair.create(options.outWidth, options.outHeight);
    }

    /**
     * Draws onto the original itself, so that bitmap must be mutable, and the same instance is
     * returned in its altered state; a null original returns null without touching the watermark.
     */
    public static Bitmap createWatermark(Bitmap original, Bitmap watermark) {
        if (original == null) {
            return null;
        }

        int w = original.getWidth();
        int h = original.getHeight();

        Canvas canvas = new Canvas(original);
        canvas.drawBitmap(original, 0, 0, null);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // Alpha 125 out of 255 makes the black overlay roughly half opaque, which dims the whole
        // image.
        paint.setAlpha(125);
        canvas.drawRect(0, 0, w, h, paint);

        //draw watermark
        if (watermark != null && !watermark.isRecycled()) {
            int marker_w = watermark.getWidth();
            int marker_h = watermark.getHeight();
            // Centres the mark by halving the leftover space, e.g. a 1000x800 image and a 200x100
            // mark put its top-left corner at (400, 350); a mark larger than the image gets
            // negative offsets and is clipped.
            canvas.drawBitmap(watermark, (w - marker_w) / 2, (h - marker_h) / 2, null);
        }

        canvas.save();
        canvas.restore();

        return original;
    }

    public static String createScaledBitmap(Bitmap src, File file, int dstWidth, int dstHeight,
            int compressionQuality) {
        // Filter false means nearest-neighbour sampling; saveAndRecycle writes the scaled result
        // and then recycles it, so only the path is kept.
        Bitmap dst = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, false);
        return saveAndRecycle(dst, file, compressionQuality);
    }

    public static String createThumbnail(Bitmap source, File file, int width, int height,
            int compressionQuality) {
        // extractThumbnail scales and centre-crops to exactly width x height; saveAndRecycle
        // writes the crop and then recycles it.
        Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(source, width, height);
        return saveAndRecycle(ThumbImage, file, compressionQuality);
    }

    public static String createThumbnailImage(String dir, Bitmap src) {
        if (src == null || src.isRecycled()) {
            return null;
        }

        // A random UUID name keeps repeated thumbnails in the same folder from colliding, unlike
        // the timestamp names.
        UUID id = UUID.randomUUID();
        String bitmapFile = combinePath(dir, id + ".jpg");
        // combinePath yields null when dir is empty, which ends the call before any scaling.
        if (TextUtils.isEmpty(bitmapFile)) {
            return null;
        }

        // Uses a fixed 320x280 centre crop saved at JPEG quality 85.
        int thumbWidth = 320;
        int thumbHeight = 280;
        Bitmap bitmap = ThumbnailUtils.extractThumbnail(src, thumbWidth, thumbHeight);
        ImageUtil.saveAsJPEG(bitmap, new File(bitmapFile), 85);
        ImageRecycler.recycle(bitmap);
        return bitmapFile;
    }

    public static String createThumbnailImage(String dir, String file) {
        if (TextUtils.isEmpty(file)) {
            return null;
        }

        // decode and create thumbnail bitmap.
        Bitmap bitmap = BitmapFactory.decodeFile(file);
        if (bitmap == null) {
            return null;
        }

        // save thumbnail bitmap to file
        String result = createThumbnailImage(dir, bitmap);
        ImageRecycler.recycle(bitmap);
        return result;
    }

    public static String saveAsJPEG(Bitmap bitmap, String dir, int compressionQuality) {
        String timeStamp = FILE_NAME_GENERATOR.format(new Date());
        // Follows the same timestamp rule as the other naming helpers, so two saves into one dir
        // within a second write the same file.
        String filePath = combinePath(dir, timeStamp.concat(".jpg"));
        saveAsJPEG(bitmap, new File(filePath), compressionQuality);
        return filePath;
    }

    /**
     * Returns the absolute path only when compress reports success; a null or recycled bitmap, a
     * null file, a failed open or a failed write all give null, and the bitmap is not recycled
     * here, unlike in saveAndRecycle.
     */
    public static String saveAsJPEG(Bitmap bitmap, File file, int compressionQuality) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        if (file == null) {
            return null;
        }

        // Parent folders and the file are created first; a createNewFile failure is only printed,
        // and the FileOutputStream open that follows decides the outcome.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        OutputStream out = null;
        String result = null;
        try {
            out = new FileOutputStream(file);
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, compressionQuality, out);
            // Closing before reading the flag flushes the JPEG data to disk; the second close in
            // the finally block then does nothing.
            out.close();
            if (compressed) {
                result = file.getAbsolutePath();
            }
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
        return result;
    }

    /**
     * Does the same header-only decode as getImageSize, but hands back the whole Options so
     * callers can read any out field.
     */
    public static BitmapFactory.Options getBitmapOptions(String file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        return options;
    }

    /**
     * Follows the same flow as saveAsJPEG(Bitmap, File, int), but recycles src in the finally
     * block once it has passed the null and recycled checks.
     */
    private static String saveAndRecycle(Bitmap src, File file, int compressionQuality) {
        if (src == null || src.isRecycled()) {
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

        OutputStream out = null;
        String result = null;
        try {
            out = new FileOutputStream(file);
            boolean compressed = src.compress(Bitmap.CompressFormat.JPEG, compressionQuality, out);
            out.close();
            if (compressed) {
                result = file.getAbsolutePath();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs both on success and on every caught failure, so callers must not use src after
            // this call.
            src.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Returns null when either part is empty; otherwise FilenameUtils.concat joins and normalises
     * the two, e.g. "/a/b" and "x.jpg" give "/a/b/x.jpg".
     */
    private static String combinePath(String dir, String name) {
        String result = null;
        if (!TextUtils.isEmpty(dir) && !TextUtils.isEmpty(name)) {
            result = FilenameUtils.concat(dir, name);
        }

        return result;
    }

    /**
     * Keeps the same checks and null results as saveAsJPEG; PNG is lossless, so the platform
     * ignores compressionQuality for this format.
     */
    public static String saveAsPNG(Bitmap bitmap, File file, int compressionQuality) {
        if (bitmap == null || bitmap.isRecycled()) {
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

        OutputStream fOut = null;
        String result = null;
        try {
            fOut = new FileOutputStream(file);
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, compressionQuality, fOut);
            fOut.close();
            if (compressed) {
                result = file.getAbsolutePath();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Get image ratio for chat page imageview.
     * The method get the original image size, compare the size with UI design max/min size,
     * choose the suitable ratio for max or min size.
     *
     * @param origWidth  The image original width.
     * @param origHeight The image original height.
     * @return The ratio will be used to resize the image on chat page.
     */
    public static float getImageRatioForFeedPage(int origWidth, int origHeight) {
        float ratio = 1.0f;

        int maxWidth = 0;
        int maxHeight = 0;
        int minWidth = 0;
        int minHeight = 0;
        // An image wider than tall uses the _h resources, taller than wide the _v ones, and equal
        // sides the _s ones.
        if (origWidth > origHeight) {
            maxWidth = ApplicationDelegate.getDimen(R.dimen.chat_page_max_width_h);
            maxHeight = ApplicationDelegate.getDimen(R.dimen.chat_page_max_height_h);
            minWidth = ApplicationDelegate.getDimen(R.dimen.chat_page_min_width_h);
            minHeight = ApplicationDelegate.getDimen(R.dimen.chat_page_min_height_h);
        } else if (origWidth < origHeight) {
            maxWidth = ApplicationDelegate.getDimen(R.dimen.chat_page_max_width_v);
            maxHeight = ApplicationDelegate.getDimen(R.dimen.chat_page_max_height_v);
            minWidth = ApplicationDelegate.getDimen(R.dimen.chat_page_min_width_v);
            minHeight = ApplicationDelegate.getDimen(R.dimen.chat_page_min_height_v);
        } else {
            maxWidth = ApplicationDelegate.getDimen(R.dimen.chat_page_max_width_s);
            maxHeight = ApplicationDelegate.getDimen(R.dimen.chat_page_max_height_s);
            minWidth = ApplicationDelegate.getDimen(R.dimen.chat_page_min_width_s);
            minHeight = ApplicationDelegate.getDimen(R.dimen.chat_page_min_height_s);
        }

        // Unlike the reply and web link variants, this path also enforces minimums, so small
        // images can be scaled up.
        ratio = getImageRatioForPage(maxWidth, maxHeight, minWidth, minHeight, origWidth,
                origHeight);

        return ratio;
    }

    /**
     * Get image ratio for chat reply page imageview.
     * The method get the original image size, compare the size with UI design max size,
     * choose the suitable ratio for max size.
     *
     * @param origWidth  The image original width.
     * @param origHeight The image original height.
     * @return The ratio will be used to resize the image on chat reply page.
     */
    public static float getImageRatioForReplyFeedPage(int origWidth, int origHeight) {
        float ratio = 1.0f;

        int maxWidth = 0;
        int maxHeight = 0;
        if (origWidth > origHeight) {
            maxWidth = ApplicationDelegate.getDimen(R.dimen.chat_reply_page_max_width_h);
            maxHeight = ApplicationDelegate.getDimen(R.dimen.chat_reply_page_max_height_h);
        } else if (origWidth < origHeight) {
            maxWidth = ApplicationDelegate.getDimen(R.dimen.chat_reply_page_max_width_v);
            maxHeight = ApplicationDelegate.getDimen(R.dimen.chat_reply_page_max_height_v);
        } else {
            maxWidth = ApplicationDelegate.getDimen(R.dimen.chat_reply_page_max_width_s);
            maxHeight = ApplicationDelegate.getDimen(R.dimen.chat_reply_page_max_height_s);
        }

        // Fits the image inside the box with no minimum, e.g. a max of 300x400 and a 600x400 image
        // give min(0.5, 1.0) = 0.5; images that are already smaller get a ratio above 1, and a
        // zero side makes the float division infinite.
        ratio = Math.min((float) maxWidth / origWidth, (float) maxHeight / origHeight);

        return ratio;
    }

    /**
     * Get image ratio for web link page imageview.
     * The method get the original image size, compare the size with UI design max size,
     * choose the suitable ratio for max size.
     *
     * @param origWidth  The image original width.
     * @param origHeight The image original height.
     * @return The ratio will be used to resize the image on web link page.
     */
    public static float getImageRatioForWebLinkPage(int origWidth, int origHeight) {
        float ratio = 1.0f;

        int maxWidth = 0;
        int maxHeight = 0;
        // Reuses the chat page maximums but skips the minimum check.
        if (origWidth > origHeight) {
            maxWidth = ApplicationDelegate.getDimen(R.dimen.chat_page_max_width_h);
            maxHeight = ApplicationDelegate.getDimen(R.dimen.chat_page_max_height_h);
        } else if (origWidth < origHeight) {
            maxWidth = ApplicationDelegate.getDimen(R.dimen.chat_page_max_width_v);
            maxHeight = ApplicationDelegate.getDimen(R.dimen.chat_page_max_height_v);
        } else {
            maxWidth = ApplicationDelegate.getDimen(R.dimen.chat_page_max_width_s);
            maxHeight = ApplicationDelegate.getDimen(R.dimen.chat_page_max_height_s);
        }

        ratio = Math.min((float) maxWidth / origWidth, (float) maxHeight / origHeight);

        return ratio;
    }

    /**
     * Get the image ratio by the original image size and max/min size.
     *
     * @param maxWidth   The max width for the image.
     * @param maxHeight  The max height for the image.
     * @param minWidth   The min width for the image.
     * @param minHeight  The min height for the image.
     * @param origWidth  The image original width.
     * @param origHeight The image original height.
     * @return The ratio will be used to resize the image.
     */
    public static float getImageRatioForPage(int maxWidth, int maxHeight, int minWidth,
            int minHeight, int origWidth, int origHeight) {
        // Inside both bounds the ratio is 1; if either side is under its minimum, the larger of
        // the two up-scale factors wins, e.g. a min of 100x100 and a 50x200 image give max(2.0,
        // 0.5) = 2.0, which can push the other side past its maximum.
        if (origHeight >= minHeight && origWidth >= minWidth) {
            if (origHeight <= maxHeight && origWidth <= maxWidth) {
                return 1.0f;
            }
            // For an image that is too large but not too small, the tighter factor keeps both
            // sides within the maximums, e.g. a max of 600x400 and a 1200x1000 image give min(0.5,
            // 0.4) = 0.4.
            return Math.min((float) maxWidth / origWidth, (float) maxHeight / origHeight);
        } else {
            return Math.max((float) minWidth / origWidth, (float) minHeight / origHeight);
        }
    }

    /**
     * 按比例缩放图片以适应给定的宽和高
     */
    public static Bitmap zoomImage(Bitmap bgimage, int newWidth, int newHeight) {
        // 获取这个图片的宽和高
        int width = bgimage.getWidth();
        int height = bgimage.getHeight();
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 计算宽高缩放率
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 缩放图片动作
        float scale = Math.min(scaleWidth, scaleHeight);
        // Applying the smaller factor to both axes keeps the aspect ratio and fits the target,
        // e.g. 400x200 into 100x100 gives scales 0.25 and 0.5, so 0.25 and a 100x50 result.
        matrix.postScale(scale, scale);
        // Filter true smooths the resize, and the full source rectangle is used.
        return Bitmap.createBitmap(bgimage, 0, 0, width, height, matrix, true);
    }

    /**
     * 将一个Bitmap转换为一个数组
     */
    public static byte[] bitmap2Bytes(Bitmap bm) {
        // PNG at 100 gives lossless output, so the array holds the encoded image rather than raw
        // pixels and can be decoded again with BitmapFactory.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }
}
