/*
 * Turns media request Messages into result Messages on a background thread. For still photos, the
 * source is resolved to a file path, large images are downsampled and passed through the
 * ExifBitmapUtils orientation adjustment, and a preview file is optionally written. For videos,
 * the duration is read and one frame is saved as a background image and a thumbnail. The request's
 * arg1 picks the branch and is copied to the result's arg1, while the result's what is set to 2 or
 * 3. Inputs arrive as the request's obj (a PhotoInfo or MediaInfo that is filled in place) and its
 * data Bundle, and that same object, or a list of new PhotoInfo, is returned as the result's obj.
 */
package com.belrazo.binder.media;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.image.ImageResizer;
import com.belrazo.binder.util.BitmapUtils;
import com.belrazo.binder.ui.util.ExifBitmapUtils;
import com.belrazo.binder.util.ImageUtil;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.MediaUtil;
import com.belrazo.binder.util.PageSourceHelper;
import com.belrazo.binder.util.ViewRecycler;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;


/**
 * Params and result are android.os.Message, not the app's event Message; progress is declared as
 * Integer but is never published here.
 */
public class MediaProcessTask extends AsyncTask<Message, Integer, Message> {

    private final static String logTag = MediaProcessTask.class.getSimpleName();
    /**
     * Needed for URI-to-path lookups; several branches skip their work when it is null.
     */
    private final Context context;

    /**
     * Holds the request last handled by processMessage and is overwritten on every call.
     */
    private Message message;

    /**
     * Filled in place by processBitmap2. filePath is the source and scaledPath is either that
     * source or a cache JPEG. previewPath is set only when a preview was requested, and width and
     * height are read from scaledPath.
     */
    public static class PhotoInfo implements Serializable {
        public String filePath;
        public String scaledPath;
        public String previewPath;
        public int width;
        public int height;
        public boolean originalSize; // use original size
    }

    /**
     * Filled in place by the video branches: duration in milliseconds from the retriever, the
     * background and thumbnail image paths, and width and height taken from the saved background
     * image rather than from the video.
     */
    public static class MediaInfo implements Serializable {

        public String filePath;
        public String thumbnailPath;
        public String backgroundPath;

        public long duration;
        public String note;
        public int width;
        public int height;
    }

    public MediaProcessTask(Context context) {
        this.context = context;
    }

    /**
     * Only the first message is handled and extra arguments are ignored. A null or empty array, or
     * a null first message, gives null instead of a result. An unknown arg1 still returns a result
     * with only arg1 copied and what left at 0.
     */
    protected Message processMessage(Message... msgs) {
        if (msgs == null || msgs.length == 0) {
            return null;
        }
        message = msgs[0];
        if (message == null) {
            return null;
        }
        // Taken from the Message pool; arg1 is copied so the receiver can tell which request this
        // result answers.
        Message result = Message.obtain();
        int arg1 = message.arg1;
        result.arg1 = arg1;

        switch (arg1) {
        case 1: {
            result.what = 2;
            // Without a PhotoInfo, the result goes back with what 2 and no obj.
            if (message.obj == null) {
                break;
            }
            PhotoInfo photo = (PhotoInfo) message.obj;
            processPhoto(photo, false, true);
            result.obj = photo;
            break;
        }
        case 2: {
            result.what = 2;
            Bundle bd = message.getData();
            if (bd == null) {
                break;
            }
            // Every photo in this batch is given the same flag.
            boolean originalSize = bd.getBoolean("original_size", false);
            List<PhotoInfo> photoInfos = new ArrayList<PhotoInfo>();
            // Expects a serialized List of Intents under "data"; each Intent's data URI names one
            // picked image.
            List<Intent> infoList = (List<Intent>) bd.getSerializable("data");
            if (context != null) {
                for (Intent data : infoList) {
                    String path = null;
                    Uri uri = data.getData();
                    if (uri == null) {
                        break;
                    }
                    
                    // try pickup from content provider
                    String scheme = uri.getScheme();
                    Logger.info(logTag, "ACTION_PICK_PHOTOS - scheme = " + scheme);
                    // A URI with no scheme or a non-content scheme is read as a plain path, while
                    // content URIs go through MediaUtil, the same as in extractFilePath.
                    if (scheme == null) {
                        path = uri.getPath();
                    } else if (scheme.equals("content")) {
                        path = MediaUtil.getFilePathFromUri(context, uri);
                    } else {
                        path = uri.getPath();
                    }
                    Logger.info(logTag, "ACTION_PICK_PHOTOS - path = " + path);

                    if (path == null) {
                        Logger.error("ACTION_PICK_PHOTOS - file path is invalid");
                        break;
                    }

                    // The info is added to the list before processing, so it is returned even when
                    // a caught OutOfMemoryError leaves its scaled or preview path unset.
                    PhotoInfo info = new PhotoInfo();
                    info.originalSize = originalSize;
                    info.filePath = path;
                    photoInfos.add(info);
                    processBitmap2(info, false, true, originalSize);
                }
                // With a null context the loop is skipped and obj stays unset.
                result.obj = photoInfos;
            }
            break;
        }
        case 3: {

            // what 3 sets this reply apart from the what-2 replies of the other branches.
            result.what = 3;
            if (message.obj == null) {
                break;
            }
            MediaInfo info = (MediaInfo) message.obj;

            if (TextUtils.isEmpty(info.filePath)) {
                break;
            }

            // The path must name an existing file; otherwise the result's obj stays null.
            File file = new File(info.filePath);
            if (!file.exists()) {
                Logger.error(logTag, "file not found");
                break;
            }
            // The background and thumbnail images are written next to the video, in this
            // directory.
            File parent = file.getParentFile();
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(info.filePath);

                String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                try {
                    // Long.parseLong throws NumberFormatException on null or non-numeric text, so
                    // a missing duration stays 0 and the frame search below starts at 3 seconds.
                    info.duration = Long.parseLong(durationText);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // The search starts 3 s past the reported end and steps back 1 s while
                // getFrameAtTime, which takes microseconds, returns null. Example: a duration of
                // 2500 ms gives 5.5, then 4.5, 3.5, 2.5, 1.5, 0.5 and -0.5. Once sec is at or
                // below 0 with still no frame, the retriever's default frame is used.
                float sec = info.duration / 1000f + 3;
                Logger.debug(logTag, "doInBackground seconds =" + sec);
                Bitmap bitmap = retriever.getFrameAtTime((int) (sec * 1000f * 1000f));
                for (;;) {
                    if (bitmap == null) {
                        sec -= 1f;
                        bitmap = retriever.getFrameAtTime((int) (sec * 1000f * 1000f));
                        // for safety
                        if (sec <= 0) {
                            if (bitmap == null) {
                                bitmap = retriever.getFrameAtTime();
                            }
                            break;
                        } else {
                            continue;
                        }
                    }
                    break;
                }

                if (bitmap != null) {
                    // The current time in milliseconds is used as a shared prefix, so a video's
                    // background and thumbnail share a name.
                    String name = String.valueOf(System.currentTimeMillis());
                    File backFile = new File(parent, name + "background.jpg");
                    String path = ImageUtil.saveScaledBitmap(bitmap, backFile, 1024, 1024, 85);
                    info.backgroundPath = path;

                    File tbFile = new File(file.getParentFile(), name + "thumbnail.jpg");
                    String thumbName = ImageUtil.saveExtractedThumbnail(bitmap, tbFile, 380, 336,
                            90);
                    info.thumbnailPath = thumbName;

                    // Width and height are read back from the saved background file, so they
                    // describe that scaled image.
                    BitmapFactory.Options options = ImageUtil.decodeBounds(info.backgroundPath);
                    info.width = options.outWidth;
                    info.height = options.outHeight;
                }
            } catch (Exception e) {
                // Any failure is logged, and info is still returned with whatever fields were set
                // before it.
                Logger.error(logTag, "ACTION_CREATE_RECORD - ", e);
            } finally {
                // release is declared to throw IOException, hence the wrapper; the finally block
                // frees the retriever on every path.
                try { retriever.release(); } catch (IOException ignored) { }
            }

            result.obj = info;

            break;
        }
        // Both codes share this branch. The result has what 2, with the MediaInfo as obj, or no
        // obj when an early step fails.
        case 4:
        case 5: {
            result.what = 2;
            if (message.obj == null) {
                break;
            }
            Bundle bd = message.getData();
            if (bd == null) {
                break;
            }
            MediaInfo info = (MediaInfo) message.obj;
            // Unlike the photo branches, the path here comes from a MediaStore DATA column query
            // rather than from extractFilePath.
            Intent data = (Intent) bd.getParcelable("data");
            String path = null;
            Uri uri = data.getData();
            path = MediaProcessTask.queryFilePath(context, uri);
            if (path == null) {
                Logger.error("Cursor is null at file path " + uri);
                break;
            }

            File file = new File(path);
            if (!file.exists()) {
                Logger.error(logTag, "file not found");
                break;
            }

            Uri remoteUri = Uri.parse(file.getAbsolutePath());
            ExifBitmapUtils rotator = ExifBitmapUtils.createExifBitmapAdjusterFromUri(remoteUri);
            rotator.getRotation();

            info.filePath = path;

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);

                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                try {
                    info.duration = Long.parseLong(durationText);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    // A bad duration ends this case; finally still releases the retriever, and the
                    // result's obj stays null.
                    break;
                }

                // get frame at 1 second
                // OPTION_CLOSEST - closest one match the frame
                Bitmap bitmap = retriever.getFrameAtTime(1000 * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                if (bitmap != null) {
                    String name = String.valueOf(System.currentTimeMillis());
                    // Unlike code 3, these files go to the directory given by
                    // ApplicationDelegate.getPicturesPath(), not next to the video.
                    File backFile = new File(ApplicationDelegate.getPicturesPath(), name + "background.jpg");
                    String path3 = ImageUtil.saveScaledBitmap(bitmap, backFile, 1024, 1024, 85);
                    info.backgroundPath = path3;
                    File tbFile = new File(ApplicationDelegate.getPicturesPath(), name + "thumbnail.jpg");
                    String thumbName = ImageUtil.saveExtractedThumbnail(bitmap, tbFile, 380, 336, 90);
                    info.thumbnailPath = thumbName;
                    BitmapFactory.Options options = ImageUtil.decodeBounds(info.backgroundPath);
                    info.width = options.outWidth;
                    info.height = options.outHeight;
                }
            } catch (Exception e) {
                Logger.error(logTag, "ACTION_PICK_VIDEO - ", e);
            } finally {
                try { retriever.release(); } catch (IOException ignored) { }
            }
            result.obj = info;
            break;
        }
        case 6: {

            result.what = 2;
            if (message.obj == null) {
                break;
            }

            Bundle bd = message.getData();
            if (bd == null) {
                break;
            }
            // Same work as code 1, except the path is first resolved from the Intent's data URI.
            PhotoInfo info = (PhotoInfo) message.obj;
            Intent data = (Intent) bd.getParcelable("data");
            if (context != null) {
                String path = null;
                Uri uri = data.getData();
                path = extractFilePath(uri);
                if (TextUtils.isEmpty(path)) {
                    Logger.error("ACTION_PICK_PHOTO - file path is invalid");
                    break;
                }

                info.filePath = path;
                processPhoto(info, false, true);
                result.obj = info;
            }

            break;
        }
        case 7: {

            result.what = 2;
            if (message.obj == null) {
                break;
            }

            Bundle bd = message.getData();
            if (bd == null) {
                break;
            }
            PhotoInfo info = (PhotoInfo) message.obj;
            Intent data = (Intent) bd.getParcelable("data");
            if (context != null) {
                String path = null;
                Uri uri = data.getData();
                path = extractFilePath(uri);
                if (TextUtils.isEmpty(path)) {
                    Logger.error("ACTION_INSERT_PICTURE - file path is invalid");
                    break;
                }

                info.filePath = path;
                // With scale false no preview is made, so previewPath is left as it was passed in.
                processPhoto(info, false, false);
                result.obj = info;
            }

            break;
        }
        default:
            break;
        }

        return result;
    }

    /**
     * Returns null for a null URI. Content URIs are resolved through MediaUtil, and any other or
     * missing scheme gives the URI's path part.
     */
    private String extractFilePath(Uri uri) {
        if (uri == null) {
            return null;
        }

        String path = null;

        // try pickup from content provider
        String scheme = uri.getScheme();
        Logger.info(logTag, "extractFilePathFromUri(), scheme = " + scheme);
        if (scheme == null) {
            path = uri.getPath();
        } else if (scheme.equals("content")) {
            path = MediaUtil.getFilePathFromUri(context, uri);
        } else {
            path = uri.getPath();
        }
        Logger.info(logTag, "extractFilePathFromUri(), path = " + path);
        return path;
    }

    /**
     * Fixes originalSize to false; every caller shown passes deleteSource as false.
     */
    private static void processPhoto(PhotoInfo info, boolean deleteSource, boolean scale) {
        processBitmap2(info, deleteSource, scale, false);
    }

    private static void processBitmap2(PhotoInfo info, boolean deleteSource, boolean scale,
            boolean originalSize) {
        // originalSize is only logged here; the pixel-count test below decides between the
        // original file and downsampled output.
        Logger.debug(logTag, "processBitmap(), useOriginalSize = " + originalSize);
        if (info == null || TextUtils.isEmpty(info.filePath)) {
            return;
        }

        Bitmap image = null;
        Bitmap rotated = null;
        // Base name without directory or extension: "/sdcard/DCIM/IMG_1.jpg" gives "IMG_1", so the
        // cache files become "IMG_1" and "IMG_1_Preview".
        String name = org.apache.commons.io.FilenameUtils.getBaseName(info.filePath);

        Uri remoteUri = Uri.parse(info.filePath);
        ExifBitmapUtils rotator = ExifBitmapUtils.createExifBitmapAdjusterFromUri(remoteUri);

        // check image size to start processing
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeFile reads only the dimensions into bitmapOptions and
        // allocates no pixels.
        BitmapFactory.decodeFile(info.filePath, bitmapOptions);
        // 1024 × 1024 pixels. Example: 2000 × 1500 = 3,000,000 exceeds it and is downsampled,
        // while 1000 × 1000 = 1,000,000 keeps the original file.
        int maxPixels = 1048576;
        if ((bitmapOptions.outWidth * bitmapOptions.outHeight) > maxPixels) {

            // start scaling for large images
            try {
                image = ImageResizer.decodeSampledBitmap(info.filePath, 1024, 1024);
            } catch (OutOfMemoryError e) {
                Logger.error(logTag, "processBitmap()", e);
            }

            if (image != null) {
                // Only this branch applies the orientation adjustment; small images keep their
                // original file as it is.
                rotated = rotator.getOrientationAdjustedBitmap(image);

                File photoFile = PageSourceHelper.getCacheFile(name);
                info.scaledPath = BitmapUtils.saveBitmapCompressed(rotated, false,
                        Bitmap.CompressFormat.JPEG, photoFile);

                // create preview image
                if (scale) {
                    File scaledFile = PageSourceHelper.getCacheFile(String.format("%s_Preview", name));
                    info.previewPath = BitmapUtils.scaleSaveAndRecycle(rotated, 0, scaledFile);
                }
            }
        } else {
            // use default image path
            info.scaledPath = info.filePath;

            // create preview image
            if (scale) {
                try {
                    // The same options object is reused with bounds-only mode turned off, for a
                    // full decode.
                    bitmapOptions.inJustDecodeBounds = false;
                    image = BitmapFactory.decodeFile(info.filePath, bitmapOptions);
                } catch (OutOfMemoryError e) {
                    Logger.error(logTag, "processBitmap()", e);
                }
                File scaledFile = PageSourceHelper.getCacheFile(String.format("%s_Preview", name));
                info.previewPath = BitmapUtils.scaleSaveAndRecycle(image, 0, scaledFile);
            }
        }

        // get final image size
        Pair<Integer, Integer> imageSize = ImageUtil.getImageSize(info.scaledPath);
        if (imageSize != null) {
            info.width = imageSize.first;
            info.height = imageSize.second;
        }

        // delete file if necessary
        if (deleteSource) {
            try {
                File file1 = new File(info.filePath);
                org.apache.commons.io.FileUtils.forceDelete(file1);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // Both bitmaps are recycled at the end, and ViewRecycler receives null when a branch left
        // one unset.
        ViewRecycler.recycleBitmap(image);
        ViewRecycler.recycleBitmap(rotated);
    }

    /**
     * Returns the MediaStore DATA column of the first row for uri, or null when the context,
     * resolver or cursor is missing or no row matches.
     */
    public static String queryFilePath(Context context, Uri uri) {

        Cursor cursor = null;
        try {
            if (context == null) {
                return null;
            }
            ContentResolver cr = context.getContentResolver();
            if (cr == null) {
                return null;
            }

            cursor = cr.query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);

            if (cursor == null) {
                return null;
            }

            // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent; the
            // finally block still closes the cursor.
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(columnIndex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected Message doInBackground(Message... msg) {
        // Runs on the AsyncTask worker thread, and its return value is handed to onPostExecute on
        // the main thread.
        return processMessage(msg);
    }

}
