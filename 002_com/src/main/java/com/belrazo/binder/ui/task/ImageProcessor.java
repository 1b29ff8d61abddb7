/*
 * Runs image and video preparation off the main thread: a request Message goes in, and a result
 * Message comes out with the same arg1. arg1 picks the action, obj carries the BitmapInfo or
 * VideoInfo to fill, and the Bundle carries the picked Intent or Intents plus flags. Photo actions
 * go through processBitmap, which reads the image bounds, decodes it downscaled or full size,
 * writes JPEG copies and an optional thumbnail, then records the final size. Video actions use
 * MediaMetadataRetriever to read the duration (and, for picked or taken videos, the size), grab a
 * frame, and write a scaled background image and a thumbnail. The request's obj is changed in
 * place and handed back as the result's obj, with what set to 1012, or to 1013 for record
 * creation.
 */
package com.belrazo.binder.ui.task;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.util.ImageResizer;
import com.belrazo.binder.ui.location.MXPlace;
import com.belrazo.binder.ui.util.BitmapHelper;
import com.belrazo.binder.ui.util.ExifBitmapUtils;
import com.belrazo.binder.ui.util.GalleryUtil;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.ImageUtil;
import com.belrazo.binder.ui.util.PageSourceHelper;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The task takes one Message and returns one Message; no progress is published. As an AsyncTask,
 * each instance can be executed only once.
 */
public class ImageProcessor extends AsyncTask<Message, Integer, Message> {
    private static final String TAG = ImageProcessor.class.getSimpleName();

    /**
     * Action codes are compared against the request's arg1 in doInBackground and copied unchanged
     * into the result's arg1, so the receiver can tell which request finished.
     */
    public static final int ACTION_TAKE_PHOTO = 1;
    public static final int ACTION_PICK_PHOTOS = 2;
    public static final int ACTION_CREATE_RECORD = 3;
    public static final int ACTION_PICK_VIDEO = 4;
    public static final int ACTION_TAKE_VIDEO = 5;
    public static final int ACTION_PICK_PHOTO = 6;
    public static final int ACTION_INSERT_PICTURE = 7;
    public static final int ACTION_GEO_LOCATION = 8;

    /**
     * Keys for the request Bundle. EXTRA_DATA holds a single Intent, or for ACTION_PICK_PHOTOS a
     * serializable list of Intents; EXTRA_ORIGINAL_SIZE holds a boolean flag.
     */
    public static final String EXTRA_SOURCE_FILE = "sourceFile";
    public static final String EXTRA_TARGET_FOLDER = "targetFolder";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_ORIGINAL_SIZE = "original_size";

    /**
     * Used for the content resolver, for content-uri path lookup and as the retriever's data
     * source; the pick, insert and geo cases leave obj unset when it is null.
     */
    private final Context context;
    /**
     * Set from the first argument of doInBackground and read only there.
     */
    private Message currentMessage;

    /**
     * Input is either originalPath (a file) or uri (a content source); processBitmap fills path,
     * thumbnailPath, outWidth and outHeight from whichever one is used.
     */
    public static class BitmapInfo implements Serializable {
        public String originalPath; // Original image file path
        public String path; // Local image file path
        public String thumbnailPath; // Local thumbnail file path

        public Uri uri;
        public int outWidth;
        public int outHeight;

        /**
         * Copied from the request's EXTRA_ORIGINAL_SIZE flag for each photo in ACTION_PICK_PHOTOS.
         */
        public boolean useOriginalSize; // Specify original size of image or not

        /**
         * Set only by ACTION_GEO_LOCATION, with a single "geo_location" entry whose value is a
         * JSON string.
         */
        public Map<String, String> tags;
    }

    /**
     * For recorded videos the caller supplies path; for picked or taken videos uri is set from the
     * Intent. backgroupPath and thumbnailPath receive the two images written from a snapshot
     * frame.
     */
    public static class VideoInfo implements Serializable {
        public String path; // Local video file path
        public String backgroupPath;
        public String thumbnailPath;

        public Uri uri;
        public int width;
        public int height;

        public long startTime;
        /**
         * Duration in milliseconds, parsed from METADATA_KEY_DURATION; left unchanged if the
         * metadata is missing or not a number.
         */
        public long length;

        public String name;

        @Override
        public String toString() {
            // Used by the log line after a picked or taken video is processed.
            return VideoInfo.class.getSimpleName() + "[path=" + path + ",uri=" + uri +
                    ",backgroupPath=" + backgroupPath + ",thumbnailPath=" + thumbnailPath +
                    ",width=" + width + ",height=" + height + ",startTime=" + startTime +
                    ",length=" + length + ",name=" + name + ",]";
        }
    }

    public ImageProcessor(Context ctx) {
        context = ctx;
    }

    /**
     * A content uri is resolved through GalleryUtil; any other scheme, or no scheme, falls back to
     * the uri's path component. A null uri gives null.
     */
    private String extractFilePathFromUri(Uri uri) {
        if (uri == null)
            return null;

        String filePath;
        String scheme = uri.getScheme();
        Log.i(TAG, "extractFilePathFromUri(), scheme = " + scheme);
        if (scheme != null)
            if (scheme.equals(ContentResolver.SCHEME_CONTENT))
                filePath = GalleryUtil.getFilePathFromContent(context, uri);
            else
                filePath = uri.getPath();
        else
            filePath = uri.getPath();
        Log.i(TAG, "extractFilePathFromUri(), path = " + filePath);
        return filePath;
    }

    /**
     * Same as the four-argument form with useOriginalSize false.
     */
    private void processBitmap(BitmapInfo info, boolean deleteOriginal, boolean createThumbnail) {
        processBitmap(info, deleteOriginal, createThumbnail, false);
    }

    /**
     * Saves a downscaled, orientation adjusted copy of images larger than 1024x1024 pixels
     * and optionally creates a preview thumbnail.
     */
    private void processBitmap(BitmapInfo info, boolean deleteOriginal, boolean createThumbnail, boolean useOriginalSize) {
        Log.d(TAG, "processBitmap(), useOriginalSize = " + useOriginalSize);

        // Without info or any source, nothing is written and info keeps its previous fields.
        if (info == null)
            return;

        if (TextUtils.isEmpty(info.originalPath) && info.uri == null)
            return;

        // A file path wins over a uri when both are set. It also picks the output base name:
        // "/sdcard/DCIM/IMG_1.jpg" gives "IMG_1", while a uri source gets a random UUID so
        // repeated picks do not overwrite each other.
        boolean useOriginalFile = !TextUtils.isEmpty(info.originalPath);
        Bitmap originalBmp = null;
        Bitmap adjustedBmp = null;

        ContentResolver cr = context.getContentResolver();
        String fileName = useOriginalFile ? FilenameUtils.getBaseName(info.originalPath) : UUID.randomUUID().toString();
        ExifBitmapUtils exifAjdust = null;
        if (useOriginalFile) {
            // The adjuster takes a Uri, so the plain path is parsed into one; it is built from the
            // same source that will be decoded.
            Uri exifUri = Uri.parse(info.originalPath);
            exifAjdust = ExifBitmapUtils.createExifBitmapAdjusterFromUri(exifUri);
        } else {
            exifAjdust = ExifBitmapUtils.createExifBitmapAdjusterFromUri(info.uri);
        }

        // A bounds-only decode fills outWidth and outHeight without allocating pixels. If the uri
        // stream cannot be opened, the error is only printed and processing continues.
        BitmapFactory.Options inJustDecodeBounds = new BitmapFactory.Options();
        inJustDecodeBounds.inJustDecodeBounds = true;
        if (useOriginalFile) {
            BitmapFactory.decodeFile(info.originalPath, inJustDecodeBounds);
        } else {
            try {
                BitmapFactory.decodeStream(cr.openInputStream(info.uri), null, inJustDecodeBounds);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        int outWidth = inJustDecodeBounds.outWidth;
        int outHeight = inJustDecodeBounds.outHeight;

        // The threshold is a pixel count of 1,048,576. For example, 1280x960 is 1,228,800 pixels
        // and takes the downscale branch, while 1000x1000 is 1,000,000 and stays full size.
        if ((outWidth * outHeight) > (1024 * 1024)) {
            // ImageResizer is asked for a decode bounded by 1024x1024. On OutOfMemoryError
            // originalBmp stays null, and this branch then sets neither path nor thumbnail.
            try {
                if (useOriginalFile) {
                    originalBmp = ImageResizer.decodeFile(info.originalPath, 1024, 1024);
                } else {
                    originalBmp = ImageResizer.decodeFile(cr, info.uri, 1024, 1024);
                }
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "processBitmap()", e);
            }
            if (originalBmp != null) {
                // The EXIF orientation is applied before saving, so the stored copy and its
                // thumbnail share the corrected orientation; in this branch even a file source is
                // always re-encoded to a new JPEG.
                adjustedBmp = exifAjdust.getOrientationAdjustedBitmap(originalBmp);

                info.path = BitmapHelper.saveImage(adjustedBmp, false, Bitmap.CompressFormat.JPEG, PageSourceHelper.createTempImageFile(fileName));
                if (createThumbnail) {
                    info.thumbnailPath = BitmapHelper.createThumbnailImage(adjustedBmp, 0, PageSourceHelper.createTempImageFile(String.format("%s_Preview", fileName)));
                }
            }
        } else {
            // Small images are decoded only when pixels are needed: a uri source must be copied to
            // a file, or a thumbnail was requested. The same Options object is reused with the
            // bounds flag cleared, so the decode is at full size and no EXIF rotation is applied.
            if (!useOriginalFile || createThumbnail) {
                try {
                    inJustDecodeBounds.inJustDecodeBounds = false;
                    if (useOriginalFile) {
                        originalBmp = BitmapFactory.decodeFile(info.originalPath, inJustDecodeBounds);
                    } else {
                        originalBmp = BitmapFactory.decodeStream(cr.openInputStream(info.uri), null, inJustDecodeBounds);
                    }
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "processBitmap()", e);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "processBitmap()", e);
                }
            }

            // A small file source is used in place; a uri source is re-encoded as a JPEG temp file
            // named after the UUID.
            if (useOriginalFile) {
                info.path = info.originalPath;
            } else {
                info.path = BitmapHelper.saveImage(originalBmp, false, Bitmap.CompressFormat.JPEG, PageSourceHelper.createTempImageFile(fileName));
            }
            if (createThumbnail) {
                info.thumbnailPath = BitmapHelper.createThumbnailImage(originalBmp, 0, PageSourceHelper.createTempImageFile(String.format("%s_Preview", fileName)));
            }
        }

        // Dimensions are read back from the file at info.path, so outWidth and outHeight reflect
        // any downscaling. If no size is returned, the previous values are kept.
        Pair<Integer, Integer> size = ImageUtil.getImageSize(info.path);
        if (size != null) {
            info.outWidth = size.first;
            info.outHeight = size.second;
        }

        // Every call in this class passes false, so the source file is kept.
        if (deleteOriginal) {
            try {
                FileUtils.forceDelete(new File(info.originalPath));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Both bitmaps are released only after their files are written; either may be null here.
        ImageRecycler.recycle(originalBmp);
        ImageRecycler.recycle(adjustedBmp);
    }

    /**
     * ThumbnailUtils.extractThumbnail scales and center-crops to exactly thumbWidth x thumbHeight.
     * The crop is then saved, which recycles the crop but not source, and the path or null is
     * returned.
     */
    public static String createThumbnail(Bitmap source, File dest, int thumbWidth, int thumbHeight, int quality) {
        final Bitmap thumbBmp = ThumbnailUtils.extractThumbnail(source, thumbWidth, thumbHeight);
        return saveBitmapToFile(thumbBmp, dest, quality);
    }

    /**
     * Writes image as JPEG at the given quality and returns the absolute path only when compress
     * reports success. Once the null checks pass, the finally block recycles image, so callers
     * must not reuse it afterwards.
     */
    private static String saveBitmapToFile(Bitmap image, File tmpFile, int quality) {
        if (image == null || image.isRecycled()) {
            return null;
        }

        if (tmpFile == null)
            return null;

        // Missing parent folders are created first; a failure to create the file is only printed,
        // and the stream open below then reports the error.
        if (!tmpFile.exists()) {
            File parentFolder = tmpFile.getParentFile();
            parentFolder.mkdirs();

            try {
                tmpFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String path = null;
        OutputStream os = null;
        try {
            os = new FileOutputStream(tmpFile);
            boolean compressed = image.compress(Bitmap.CompressFormat.JPEG, quality, os);

            os.close();
            if (compressed) {
                path = tmpFile.getAbsolutePath();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            image.recycle();

            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return path;
    }

    /**
     * Fits width x height inside the frame while keeping the aspect ratio and never scales up. For
     * example, 1920x1080 in 1024x1024 gives scaleX 0.533 and scaleY 0.948; the smaller one yields
     * 1024x576. 800x600 is returned unchanged, as is 0x0.
     */
    public static int[] getSizeInFrameWithAspect(int width, int height, int frameWidth, int frameHeight) {
        int[] result = new int[2];

        if (width <= frameWidth && height <= frameHeight) {
            result[0] = width;
            result[1] = height;
        } else {
            float scaleX = (float) frameWidth / (float) width;
            float scaleY = (float) frameHeight / (float) height;
            float scale = Math.min(scaleX, scaleY);

            result[0] = (int) ((float) width * scale);
            result[1] = (int) ((float) height * scale);
        }

        return result;
    }

    /**
     * Returns null for no arguments or a null first message. Otherwise it returns a fresh pooled
     * Message with arg1 copied; an arg1 matching no case leaves what at 0 and obj empty.
     */
    @Override
    protected Message doInBackground(Message... message) {

        if (message == null || message.length == 0)
            return null;
        currentMessage = message[0];
        if (currentMessage == null)
            return null;

        Message msg = Message.obtain();
        msg.arg1 = currentMessage.arg1;
        // Each case that succeeds hands the same info object it received (or a new list) back as
        // msg.obj. Cases that break early still return msg, with what set but without obj.
        switch (currentMessage.arg1) {
            // The caller prepares the BitmapInfo with originalPath or uri; a thumbnail is always
            // requested.
            case ACTION_TAKE_PHOTO:
                msg.what = 1012;
                if (currentMessage.obj != null) {
                    BitmapInfo info = (BitmapInfo) currentMessage.obj;
                    processBitmap(info, false, true);
                    msg.obj = info;
                }
                break;

            // The Bundle must hold a list of Intents under EXTRA_DATA. Each Intent becomes its own
            // BitmapInfo processed from a file path.
            case ACTION_PICK_PHOTOS:
                msg.what = 1012;
                Bundle bundle = currentMessage.getData();
                if (bundle == null)
                    break;
                boolean useOriginalSize = bundle.getBoolean(EXTRA_ORIGINAL_SIZE, false);
                List<BitmapInfo> infoList = new ArrayList<>();
                List<Intent> intentList = (List<Intent>) bundle.getSerializable(EXTRA_DATA);
                if (context != null) {
                    for (Intent intent : intentList) {
                        Uri uri = intent.getData();
                        // A missing uri or path skips only this entry.
                        if (uri == null)
                            continue;

                        // Same scheme handling as extractFilePathFromUri.
                        String filePath = null;
                        String scheme = uri.getScheme();
                        Log.i(TAG, "ACTION_PICK_PHOTOS - scheme = " + scheme);
                        if (scheme != null)
                            if (scheme.equals(ContentResolver.SCHEME_CONTENT))
                                filePath = GalleryUtil.getFilePathFromContent(context, uri);
                            else
                                filePath = uri.getPath();
                        else
                            filePath = uri.getPath();
                        Log.i(TAG, "ACTION_PICK_PHOTOS - path = " + filePath);
                        if (filePath == null) {
                            Log.e(TAG, "ACTION_PICK_PHOTOS - file path is invalid");
                            continue;
                        }

                        // The info is added before processing, so it appears in the result list
                        // even if processing leaves its path null.
                        BitmapInfo info = new BitmapInfo();
                        info.useOriginalSize = useOriginalSize;
                        info.originalPath = filePath;
                        infoList.add(info);
                        processBitmap(info, false, true, useOriginalSize);
                    }

                    msg.obj = infoList;
                }

                break;

            // The VideoInfo must name an existing recorded file. An empty path, or a path to a
            // missing file, leaves obj unset.
            case ACTION_CREATE_RECORD:
                msg.what = 1013;
                if (currentMessage.obj != null) {
                    VideoInfo info = (VideoInfo) currentMessage.obj;
                    if (!TextUtils.isEmpty(info.path)) {
                        File origVideoFile = new File(info.path);
                        if (!origVideoFile.exists()) {
                            Log.e(TAG, "file not found");
                            break;
                        }

                        File parentFolder = origVideoFile.getParentFile();

                        final MediaMetadataRetriever mr = new MediaMetadataRetriever();
                        try {
                            mr.setDataSource(info.path);
                            // Duration is in milliseconds. A null or non-numeric value throws
                            // NumberFormatException, which is printed, and length keeps its
                            // previous value.
                            String strDuration = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            try {
                                info.length = Long.parseLong(strDuration);
                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }

                            Bitmap fullSnapshot = null;
                            // The frame search starts 3 s past the end and steps back 1 s per try;
                            // getFrameAtTime expects microseconds, hence the factor 1000*1000. For
                            // length 10,000 ms it tries 13 s, 12 s, ... down to 0 s, then falls
                            // back to getFrameAtTime() with no time if every try returned null.
                            float sec = (float) info.length / 1000.0f + 3.0f;
                            Log.d(TAG, "doInBackground seconds =" + sec);
                            fullSnapshot = mr.getFrameAtTime((int) (sec * 1000 * 1000));
                            while (fullSnapshot == null) {
                                sec -= 1.0f;
                                fullSnapshot = mr.getFrameAtTime((int) (sec * 1000 * 1000));
                                if (sec <= 0.0f || fullSnapshot != null) {
                                    if (fullSnapshot == null) {
                                        fullSnapshot = mr.getFrameAtTime();
                                    }
                                    break;
                                }
                            }

                            if (fullSnapshot != null) {
                                // Bounds come from the width and height already in info; this case
                                // does not read them from metadata.
                                int[] boundaryFrame = getSizeInFrameWithAspect(info.width, info.height, 1024, 1024);

                                // Scaled snapshot
                                String nowStr = String.valueOf(System.currentTimeMillis());
                                File bgPicFile = new File(parentFolder, nowStr + "background.jpg");
                                info.backgroupPath = ImageUtil.createScaledBitmap(fullSnapshot, bgPicFile, boundaryFrame[0], boundaryFrame[1], 85);
                                File mininatureFile = new File(origVideoFile.getParentFile(), nowStr + "thumbnail.jpg");
                                // Mininature
                                info.thumbnailPath = ImageUtil.createThumbnail(fullSnapshot, mininatureFile, 380, 336, 90);

                                // width and height are overwritten with the real size of the saved
                                // background image, so later readers see the snapshot's
                                // dimensions.
                                BitmapFactory.Options options = ImageUtil.getBitmapOptions(info.backgroupPath);
                                info.width = options.outWidth;
                                info.height = options.outHeight;
                            }
                        } catch (Exception ex) {
                            // Any failure is logged, and the info is still returned with whatever
                            // fields were filled before it.
                            Log.e(TAG, "ACTION_CREATE_RECORD - ", ex);
                        } finally {
                            // release() throws IOException on API 29+
                            try { mr.release(); } catch (IOException ignored) { }
                        }

                        msg.obj = info;
                    }
                }
                break;

            // Both actions take the VideoInfo from obj and the source uri from the Intent stored
            // under EXTRA_DATA.
            case ACTION_PICK_VIDEO:
            case ACTION_TAKE_VIDEO:
                msg.what = 1012;
                if (currentMessage.obj != null) {
                    Bundle data = currentMessage.getData();
                    if (data == null)
                        break;

                    VideoInfo info = (VideoInfo) currentMessage.obj;
                    Intent intent = (Intent) data.getParcelable(ImageProcessor.EXTRA_DATA);
                    Uri videoUri = intent.getData();
                    ExifBitmapUtils exifAjdust = ExifBitmapUtils.createExifBitmapAdjusterFromUri(videoUri);
                    exifAjdust.getRotation();
                    info.uri = videoUri;

                    final MediaMetadataRetriever mr = new MediaMetadataRetriever();
                    try {
                        mr.setDataSource(context, videoUri);

                        // Size is read from metadata here. If width parses and height does not,
                        // width keeps its new value and height keeps its previous one.
                        String strWidth = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        String strHeight = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        try {
                            info.width = Integer.valueOf(strWidth);
                            info.height = Integer.valueOf(strHeight);
                        } catch (NumberFormatException nfe) {
                            Log.e(TAG, "ACTION_TAKE_VIDEO/ACTION_PICK_VIDEO", nfe);
                        }

                        String strDuration = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        try {
                            info.length = Long.parseLong(strDuration);
                        } catch (NumberFormatException nfe) {
                            Log.e(TAG, "ACTION_TAKE_VIDEO/ACTION_PICK_VIDEO", nfe);
                        }

                        // Only the retriever's default frame is taken; there is no time search as
                        // in record creation.
                        Bitmap snapshot = mr.getFrameAtTime();
                        if (snapshot != null) {
                            String nowStr = String.valueOf(System.currentTimeMillis());
                            int[] boundaryFrame = getSizeInFrameWithAspect(info.width, info.height, 1024, 1024);

                            // Scaled snapshot
                            File bgPicFile = new File(ApplicationDelegate.getPicturesFolder(),
                                    nowStr + "background.jpg");
                            info.backgroupPath = ImageUtil.createScaledBitmap(snapshot, bgPicFile,
                                    boundaryFrame[0], boundaryFrame[1], 85);

                            // Mininature
                            File mininatureFile = new File(ApplicationDelegate.getPicturesFolder(),
                                    nowStr + "thumbnail.jpg");
                            info.thumbnailPath = ImageUtil.createThumbnail(snapshot, mininatureFile, 380, 336, 90);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "ACTION_TAKE_VIDEO/ACTION_PICK_VIDEO", ex);
                    } finally {
                        try { mr.release(); } catch (IOException ignored) { }
                    }

                    Log.i(TAG, "ACTION_TAKE_VIDEO/ACTION_PICK_VIDEO, info: {}", info);
                    msg.obj = info;
                }
                break;

            // A single picked photo is processed from the Intent's uri with a thumbnail. A null
            // context leaves obj unset.
            case ACTION_PICK_PHOTO:
                msg.what = 1012;
                if (currentMessage.obj != null) {
                    Bundle data = currentMessage.getData();
                    if (data == null)
                        break;

                    BitmapInfo info = (BitmapInfo) currentMessage.obj;
                    Intent intent = (Intent) data.getParcelable(ImageProcessor.EXTRA_DATA);
                    if (context != null) {
                        Uri sourceUri = intent.getData();
                        info.uri = sourceUri;
                        // Clearing originalPath makes processBitmap decode from the uri and name
                        // its files with a random UUID.
                        info.originalPath = null;
                        processBitmap(info, false, true);
                        msg.obj = info;
                    }
                }
                break;

            // The Intent's uri is resolved to a file path and processed without a thumbnail. For
            // images up to 1,048,576 pixels nothing is decoded, and path simply points at the
            // source file.
            case ACTION_INSERT_PICTURE:
                msg.what = 1012;
                if (currentMessage.obj != null) {
                    Bundle data = currentMessage.getData();
                    if (data == null)
                        break;

                    BitmapInfo info = (BitmapInfo) currentMessage.obj;
                    Intent intent = (Intent) data.getParcelable(ImageProcessor.EXTRA_DATA);
                    if (context != null) {
                        Uri uri = intent.getData();
                        String filePath = extractFilePathFromUri(uri);
                        if (TextUtils.isEmpty(filePath)) {
                            Log.e(TAG, "ACTION_INSERT_PICTURE - file path is invalid");
                            break;
                        }

                        info.originalPath = filePath;
                        processBitmap(info, false, false);
                        msg.obj = info;
                    }
                }
                break;

            // The image path comes from the MXPlace in the Intent's "place" extra; the place's
            // details are attached as a JSON tag.
            case ACTION_GEO_LOCATION:
                msg.what = 1012;
                if (currentMessage.obj != null) {
                    Bundle data = currentMessage.getData();
                    if (data == null)
                        break;

                    BitmapInfo info = (BitmapInfo) currentMessage.obj;
                    Intent intent = (Intent) data.getParcelable(ImageProcessor.EXTRA_DATA);
                    if (context != null) {
                        MXPlace place = (MXPlace) intent.getSerializableExtra("place");
                        String path = place.getOriginalPath();
                        if (TextUtils.isEmpty(path)) {
                            Log.e(TAG, "ACTION_GEO_LOCATION - file path is invalid");
                            break;
                        }

                        info.originalPath = path;

                        // This builds a string like
                        // {"title":…,"address":…,"location":{"lat":"…","lng":"…"}}, with the
                        // coordinates stored as strings. org.json drops a key whose value is null,
                        // and a JSONException keeps whatever was built before it.
                        JSONObject jlocation = new JSONObject();
                        JSONObject jgeoInfo = new JSONObject();
                        try {
                            jlocation.put("lat", String.valueOf(place.getLatitude()));
                            jlocation.put("lng", String.valueOf(place.getLongitude()));
                            jgeoInfo.put("title", place.getTitle());
                            jgeoInfo.put("address", place.getAddress());
                            jgeoInfo.put("location", jlocation);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Map<String, String> tags = new HashMap<>();
                        tags.put("geo_location", jgeoInfo.toString());

                        info.tags = tags;

                        processBitmap(info, false, true);
                        msg.obj = info;
                    }
                }
                break;
        }

        // AsyncTask passes this result to onPostExecute on the main thread.
        return msg;
    }
}
