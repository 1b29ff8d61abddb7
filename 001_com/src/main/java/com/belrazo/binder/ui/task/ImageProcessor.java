/*
 * Turns a request Message about captured or picked photos, videos or a map location into a reply
 * Message that carries the prepared files, on the AsyncTask background thread. doInBackground
 * copies arg1 into the reply and picks a case by it. Each case reads its input from msg.obj (a
 * BitmapInfo or VideoInfo the caller fills) and from the Bundle under EXTRA_DATA and
 * EXTRA_ORIGINAL_SIZE. Photo cases pass a BitmapInfo to processBitmapWithSize, which resolves a
 * file path or content Uri, writes a downsampled JPEG or reuses the source path, and records the
 * resulting path and size on that same object. Video cases pull one frame with
 * MediaMetadataRetriever and save background and thumbnail JPEGs, sized through
 * getSizeInFrameWithAspect.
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
import com.belrazo.binder.ui.imagecache.ImageResizer;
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
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each run handles one request and returns a new Message; single-item cases fill the caller's own
 * BitmapInfo or VideoInfo in place and send that same object back as obj.
 */
public class ImageProcessor extends AsyncTask<Message, Integer, Message> {

    /**
     * Used for the ContentResolver and the gallery path lookup; when it is null the multi-pick,
     * pick-photo, insert and geo cases skip their work and send no obj.
     */
    private final Context context;
    public static final String EXTRA_SOURCE_FILE = "sourceFile";
    public static final String EXTRA_TARGET_FOLDER = "targetFolder";
    /**
     * Bundle key for the input: a Serializable List of Intents for ACTION_PICK_PHOTOS, or a single
     * Parcelable Intent for the pick-video, take-video, pick-photo, insert and geo cases.
     */
    public static final String EXTRA_DATA = "data";
    /**
     * Bundle boolean read only by ACTION_PICK_PHOTOS; it defaults to false and is copied onto each
     * BitmapInfo it creates.
     */
    public static final String EXTRA_ORIGINAL_SIZE = "original_size";

    /**
     * Request kinds carried in Message.arg1; the reply keeps the same arg1 so the receiver can
     * tell which request finished.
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
     * One image's input and output: the caller sets uri or originalPath (a non-empty originalPath
     * wins), and processing fills path, thumbnailPath, outWidth and outHeight.
     */
    public static class BitmapInfo implements Serializable {
        public Uri uri;
        public String originalPath;
        public String path;
        public String thumbnailPath;
        public int outWidth;
        public int outHeight;
        /**
         * Extra key/value data for the image; the geo case stores one entry, geo_location, whose
         * value is a JSON string.
         */
        public Map<String, String> tags;
        public boolean useOriginalSize;
    }

    /**
     * One video's input and output; the video cases fill length, width, height and the two JPEG
     * paths on this object.
     */
    public static class VideoInfo implements Serializable {
        public String path;
        public Uri uri;
        public String backgroupPath;
        public String thumbnailPath;
        public int width;
        public int height;
        public long startTime;
        /**
         * Duration in milliseconds as reported by METADATA_KEY_DURATION; left unchanged when that
         * value does not parse.
         */
        public long length;
        public String name;

        @Override
        public String toString() {
            // Used by the log call in the pick/take video case to print every field.
            return new ToStringBuilder(this)
                    .append("path", path)
                    .append("uri", uri)
                    .append("backgroupPath", backgroupPath)
                    .append("thumbnailPath", thumbnailPath)
                    .append("width", width)
                    .append("height", height)
                    .append("startTime", startTime)
                    .append("length", length)
                    .append("name", name)
                    .toString();
        }
    }

    private static final String logTag = ImageProcessor.class.getSimpleName();

    /**
     * Holds the request of the current run; overwritten at the start of each doInBackground call.
     */
    private Message message;

    public ImageProcessor(Context context) {
        super();
        this.context = context;
    }

    @Override
    protected Message doInBackground(Message... params) {
        // With no request the task returns null instead of a reply Message, so the receiver must
        // handle a null result.
        if (params == null || params.length == 0) {
            return null;
        }
        message = params[0];
        if (message == null) {
            return null;
        }
        // The reply comes from the Message pool; an unknown arg1 falls through to default and
        // returns it with no obj.
        Message callback_msg = Message.obtain();
        callback_msg.arg1 = message.arg1;
        switch (message.arg1) {

            case ACTION_TAKE_PHOTO:
                callback_msg.what = 1012;
                if (message.obj != null) {
                    BitmapInfo bitmapInfo2 = (BitmapInfo) message.obj;
                    // The source is kept and a preview is made; the BitmapInfo is processed from
                    // originalPath if set, else from uri.
                    processBitmap2(bitmapInfo2, false, true);
                    callback_msg.obj = bitmapInfo2;
                }
                break;

            case ACTION_PICK_PHOTOS:
                callback_msg.what = 1012;
                Bundle data5 = message.getData();
                if (data5 != null) {
                    boolean useOriginalSize = data5.getBoolean(EXTRA_ORIGINAL_SIZE, false);
                    // A fresh list is sent even when items are skipped, so it can be shorter than
                    // the Intent list, or empty.
                    List<BitmapInfo> bitmaps = new ArrayList<BitmapInfo>();
                    List<Intent> datas = (List<Intent>) data5
                            .getSerializable(ImageProcessor.EXTRA_DATA);
                    if (context != null) {
                        for (Intent data6 : datas) {
                            BitmapInfo bitmapInfo5 = null;
                            Uri selectedImage2 = data6.getData();
                            // An intent without a Uri skips this item; later intents are still processed.
                            if (selectedImage2 == null) {
                                continue;
                            }

                            String path2 = null;
                            String scheme2 = selectedImage2.getScheme();
                            Log.i(logTag, "ACTION_PICK_PHOTOS - scheme = " + scheme2);
                            if (scheme2 != null) {
                                if (scheme2.equals("content")) {
                                    path2 = GalleryUtil.getFilePathFromContent(context,
                                            selectedImage2);
                                } else {
                                    path2 = selectedImage2.getPath();
                                }
                            } else {
                                path2 = selectedImage2.getPath();
                            }

                            Log.i(logTag, "ACTION_PICK_PHOTOS - path = " + path2);
                            // An unresolved path skips this item; later items are still processed.
                            if (path2 == null) {
                                Log.e(logTag, "ACTION_PICK_PHOTOS - file path is invalid");
                                continue;
                            }

                            bitmapInfo5 = new BitmapInfo();
                            bitmapInfo5.useOriginalSize = useOriginalSize;
                            bitmapInfo5.originalPath = path2;
                            bitmaps.add(bitmapInfo5);

                            // Each entry is added before processing, so a failed decode can leave
                            // it in the list with path still null.
                            processBitmapWithSize(bitmapInfo5, false, true, useOriginalSize);
                        }
                        callback_msg.obj = bitmaps;
                    }
                }
                break;

            // Handles a recorded video already on disk at videoInfo.path; a missing obj, empty
            // path or absent file still returns the reply, just without obj.
            case ACTION_CREATE_RECORD:
                callback_msg.what = 1013;
                if (message.obj == null) {
                    break;
                }
                VideoInfo videoInfo = (VideoInfo) message.obj;
                if (TextUtils.isEmpty(videoInfo.path)) {
                    break;
                }
                File videoFile = new File(videoInfo.path);
                if (!videoFile.exists()) {
                    Log.e(logTag, "file not found");
                    break;
                }
                File videoFolder = videoFile.getParentFile();
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(videoInfo.path);

                    String sduration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    try {
                        videoInfo.length = Long.parseLong(sduration);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // Seeking starts 3 seconds past the reported duration: length 10000 ms gives
                    // 13.0 s, passed as 13,000,000 because getFrameAtTime takes microseconds.
                    float seconds = (videoInfo.length / 1000.0F) + 3.0F;
                    Log.d(logTag, "doInBackground seconds =" + seconds);

                    Bitmap frame = retriever.getFrameAtTime((int) (seconds * 1000 * 1000));
                    // Each null frame steps back one second; once seconds reaches 0 without a
                    // frame, the no-argument getFrameAtTime result is used. With length 0, tries
                    // run at 3, 2, 1 and 0 seconds before that fallback.
                    while (frame == null) {
                        seconds -= 1.0F;
                        frame = retriever.getFrameAtTime((int) (seconds * 1000 * 1000));
                        if (seconds <= 0 || frame != null) {
                            if (frame == null) {
                                // Just get default frame
                                frame = retriever.getFrameAtTime();
                            }
                            break;
                        }
                    }
                    if (frame != null) {
                        String time = String.valueOf(System.currentTimeMillis());
                        // Background and thumbnail share one millisecond timestamp prefix and are
                        // written beside the video file.
                        File bgFile = new File(videoFolder, time + "background.jpg");
                        // Fits the width and height the caller put on videoInfo into 1024x1024;
                        // those fields are replaced below by the saved background's real size.
                        int[] bgSize = getSizeInFrameWithAspect(videoInfo.width,
                                videoInfo.height, 1024, 1024);
                        videoInfo.backgroupPath = ImageUtil.createScaledBitmap(frame,
                                bgFile, bgSize[0], bgSize[1], 85);
                        File thumbFile = new File(videoFile.getParentFile(), time + "thumbnail.jpg");
                        videoInfo.thumbnailPath = ImageUtil.createThumbnail(frame, thumbFile, 380, 336, 90);

                        BitmapFactory.Options opts = ImageUtil
                                .getBitmapOptions(videoInfo.backgroupPath);
                        // Reading the written file back makes width and height match the saved
                        // background rather than the source video.
                        videoInfo.width = opts.outWidth;
                        videoInfo.height = opts.outHeight;
                    }
                } catch (Exception e) {
                    Log.e(logTag, "ACTION_CREATE_RECORD - ", e);
                } finally {
                    // release sits in finally so the retriever is freed even when setDataSource or
                    // frame extraction throws.
                    retriever.release();
                }
                callback_msg.obj = videoInfo;
                break;

            case ACTION_PICK_VIDEO:
            case ACTION_TAKE_VIDEO:
                callback_msg.what = 1012;
                if (message.obj == null) {
                    break;
                }
                Bundle data2 = message.getData();
                if (data2 == null) {
                    break;
                }
                VideoInfo videoInfo2 = (VideoInfo) message.obj;
                Intent data3 = (Intent) data2.getParcelable(ImageProcessor.EXTRA_DATA);
                // The Intent under EXTRA_DATA supplies the video Uri, stored on videoInfo2 before
                // any metadata is read.
                final Uri vuri2 = data3.getData();
                final ExifBitmapUtils bitmaputils = ExifBitmapUtils
                        .createExifBitmapAdjusterFromUri(vuri2);
                bitmaputils.getRotation();
                videoInfo2.uri = vuri2;
                MediaMetadataRetriever retriever2 = new MediaMetadataRetriever();
                try {
                    retriever2.setDataSource(context, vuri2);
                    // Size comes from metadata here rather than from the caller; if width fails to
                    // parse, height is not assigned either.
                    String swidth = retriever2.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String sheight = retriever2.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    try {
                        videoInfo2.width = Integer.valueOf(swidth);
                        videoInfo2.height = Integer.valueOf(sheight);
                    } catch (NumberFormatException nf) {
                        Log.e(logTag, "ACTION_TAKE_VIDEO/ACTION_PICK_VIDEO", nf);
                    }

                    String sduration = retriever2.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    try {
                        videoInfo2.length = Long.parseLong(sduration);
                    } catch (NumberFormatException e) {
                        Log.e(logTag, "ACTION_TAKE_VIDEO/ACTION_PICK_VIDEO", e);
                    }
                    // Only the default frame is tried; outputs go to the app pictures folder, and
                    // width and height keep the metadata values.
                    Bitmap frame = retriever2.getFrameAtTime();
                    if (frame != null) {
                        String time = String.valueOf(System.currentTimeMillis());
                        File bgFile = new File(ApplicationDelegate.getPicturesFolder(), time + "background.jpg");
                        int[] bgSize = getSizeInFrameWithAspect(videoInfo2.width,
                                videoInfo2.height, 1024, 1024);
                        videoInfo2.backgroupPath = ImageUtil.createScaledBitmap(frame,
                                bgFile, bgSize[0], bgSize[1], 85);
                        File thumbFile = new File(ApplicationDelegate.getPicturesFolder(), time + "thumbnail.jpg");
                        videoInfo2.thumbnailPath = ImageUtil.createThumbnail(frame, thumbFile, 380, 336, 90);
                    }
                } catch (Exception e) {
                    Log.e(logTag, "ACTION_TAKE_VIDEO/ACTION_PICK_VIDEO", e);
                } finally {
                    retriever2.release();
                }
                Log.i(logTag, "ACTION_TAKE_VIDEO/ACTION_PICK_VIDEO, info: {}", videoInfo2);
                callback_msg.obj = videoInfo2;
                break;

            case ACTION_PICK_PHOTO:
                callback_msg.what = 1012;
                if (message.obj == null) {
                    break;
                }
                Bundle data4 = message.getData();
                if (data4 == null) {
                    break;
                }
                BitmapInfo bitmapInfo4 = (BitmapInfo) message.obj;
                Intent pickIntent = (Intent) data4.getParcelable(ImageProcessor.EXTRA_DATA);
                if (context != null) {
                    Uri vuri4 = pickIntent.getData();
                    bitmapInfo4.uri = vuri4;
                    // Clearing originalPath forces the Uri branch of processing: a random UUID
                    // base name, streams from the ContentResolver, and a re-encoded temp JPEG.
                    bitmapInfo4.originalPath = null;
                    processBitmap2(bitmapInfo4, false, true);
                    callback_msg.obj = bitmapInfo4;
                }
                break;

            case ACTION_INSERT_PICTURE:
                callback_msg.what = 1012;
                if (message.obj == null) {
                    break;
                }
                Bundle data6 = message.getData();
                if (data6 == null) {
                    break;
                }
                BitmapInfo bitmapInfo6 = (BitmapInfo) message.obj;
                Intent data7 = (Intent) data6.getParcelable(ImageProcessor.EXTRA_DATA);
                if (context != null) {
                    Uri vuri6 = data7.getData();
                    // This case resolves the Uri to a file path first and asks for no preview, so
                    // thumbnailPath stays as the caller left it.
                    String path6 = extractFilePath(vuri6);
                    if (TextUtils.isEmpty(path6)) {
                        Log.e(logTag, "ACTION_INSERT_PICTURE - file path is invalid");
                        break;
                    }
                    bitmapInfo6.originalPath = path6;
                    processBitmap2(bitmapInfo6, false, false);
                    callback_msg.obj = bitmapInfo6;
                }
                break;

            case ACTION_GEO_LOCATION:
                callback_msg.what = 1012;
                if (message.obj == null) {
                    break;
                }
                Bundle geoData = message.getData();
                if (geoData == null) {
                    break;
                }
                BitmapInfo mapbitmapInfo = (BitmapInfo) message.obj;
                Intent geoData2 = (Intent) geoData.getParcelable(EXTRA_DATA);
                if (context != null) {
                    // The place arrives as a Serializable extra named place, and its original path
                    // is the image to process.
                    MXPlace place = (MXPlace) geoData2.getSerializableExtra("place");
                    String path8 = place.getOriginalPath();
                    if (TextUtils.isEmpty(path8)) {
                        Log.e(logTag, "ACTION_GEO_LOCATION - file path is invalid");
                        break;
                    }
                    mapbitmapInfo.originalPath = path8;

                    // Builds title, address and a nested location with lat and lng stored as
                    // strings; a null title or address is absent, since put with a null value
                    // removes the key, and whatever was put before a JSONException is still kept.
                    JSONObject locationJson = new JSONObject();
                    JSONObject geoLocationJson = new JSONObject();
                    try {
                        locationJson.put("lat", String.valueOf(place.getLatitude()));
                        locationJson.put("lng", String.valueOf(place.getLongitude()));

                        geoLocationJson.put("title", place.getTitle());
                        geoLocationJson.put("address", place.getAddress());
                        geoLocationJson.put("location", locationJson);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Map<String, String> tags = new HashMap<>();
                    tags.put("geo_location", geoLocationJson.toString());
                    mapbitmapInfo.tags = tags;

                    processBitmap2(mapbitmapInfo, false, true);
                    callback_msg.obj = mapbitmapInfo;
                }
                break;

            default:
                break;
        }
        return callback_msg;
    }

    /**
     * Same rule as the ACTION_PICK_PHOTOS loop: content Uris go through the gallery helper, other
     * schemes or none use getPath, and a null Uri returns null.
     */
    private String extractFilePath(Uri selectedImage) {
        if (selectedImage == null) {
            return null;
        }

        String path = null;
        String scheme = selectedImage.getScheme();
        Log.i(logTag, "extractFilePathFromUri(), scheme = " + scheme);
        if (scheme != null) {
            if (scheme.equals("content")) {
                path = GalleryUtil.getFilePathFromContent(context, selectedImage);
            } else {
                path = selectedImage.getPath();
            }
        } else {
            path = selectedImage.getPath();
        }
        Log.i(logTag, "extractFilePathFromUri(), path = " + path);
        return path;
    }

    /**
     * Shorthand that passes false for useOriginalSize.
     */
    private void processBitmap2(BitmapInfo info, boolean removeOriginal, boolean generateThumbnail) {
        processBitmapWithSize(info, removeOriginal, generateThumbnail, false);
    }

    /**
     * Results go into fields of info rather than a return value; a null info, or one with neither
     * originalPath nor uri, returns with nothing changed.
     */
    private void processBitmapWithSize(BitmapInfo info, boolean removeOriginal, boolean generateThumbnail, boolean useOriginalSize) {
        Log.d(logTag, "processBitmap(), useOriginalSize = " + useOriginalSize);
        if (info == null || (TextUtils.isEmpty(info.originalPath) && info.uri == null)) {
            return;
        }

        // A non-empty originalPath takes priority even when uri is also set.
        boolean usePath = !TextUtils.isEmpty(info.originalPath);
        Bitmap mainBitmap = null;
        ContentResolver contentResolver = context.getContentResolver();
        BitmapFactory.Options opt = null;
        String baseFileName;
        ExifBitmapUtils bitmapAdjuster;

        if (usePath) {
            baseFileName = FilenameUtils.getBaseName(info.originalPath);
            // A path source keeps the file's base name (/x/IMG_1.jpg gives IMG_1); a Uri source
            // gets a random UUID as its base name.
            bitmapAdjuster = ExifBitmapUtils.createExifBitmapAdjusterFromUri(Uri.parse(info.originalPath));
        } else {
            baseFileName = UUID.randomUUID().toString();
            bitmapAdjuster = ExifBitmapUtils.createExifBitmapAdjusterFromUri(info.uri);
        }

        opt = new BitmapFactory.Options();
        // Get dimensions only
        opt.inJustDecodeBounds = true;
        if (usePath) {
            BitmapFactory.decodeFile(info.originalPath, opt);
        } else {
            try {
                BitmapFactory.decodeStream(contentResolver.openInputStream(info.uri), null, opt);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // The limit is on pixel count, not bytes: 4000x3000 = 12,000,000 takes the downsampling
        // branch, while exactly 1024x1024 = 1,048,576 does not, since the test is strictly
        // greater.
        int maxSize = 1048576; // 1M pixels
        Bitmap bmp2 = null;
        if (opt.outWidth * opt.outHeight > maxSize) {
            try {
                if (usePath) {
                    // Decode a downsampled bitmap
                    bmp2 = ImageResizer.decodeFile(info.originalPath,
                            1024, 1024);
                } else {
                    // Decode a downsampled bitmap
                    bmp2 = ImageResizer.decodeFile(contentResolver, info.uri,
                            1024, 1024);
                }
            } catch (OutOfMemoryError e) {
                Log.e(logTag, "processBitmap()", e);
            }

            // When decoding ran out of memory bmp2 is null, so path and thumbnailPath keep
            // whatever values they had.
            if (bmp2 != null) {
                // Only this branch applies the EXIF orientation; the saved JPEG and the preview
                // both come from the adjusted bitmap.
                mainBitmap = bitmapAdjuster.getOrientationAdjustedBitmap(bmp2);
                info.path = BitmapHelper.saveImage(mainBitmap, false,
                        Bitmap.CompressFormat.JPEG, PageSourceHelper
                                .createTempImageFile(baseFileName));

                // The preview's base name is the image's base name plus _Preview, e.g.
                // IMG_1_Preview.
                if (generateThumbnail) {
                    info.thumbnailPath = BitmapHelper.createThumbnailImage(mainBitmap,
                            0, PageSourceHelper.createTempImageFile(String
                                    .format("%s_Preview", baseFileName)));
                }
            }
        } else {
            // Images at or under the limit are processed here; a thumbnail is made only when requested.
            // Create the thumbnail directly from the source
            if (!usePath || generateThumbnail) {
                try {
                    // Decode the full image
                    opt.inJustDecodeBounds = false;
                    if (usePath) {
                        mainBitmap = BitmapFactory.decodeFile(info.originalPath,
                                opt);
                    } else {
                        mainBitmap = BitmapFactory.decodeStream(contentResolver
                                .openInputStream(info.uri), null, opt);
                    }
                } catch (OutOfMemoryError e) {
                    Log.e(logTag, "processBitmap()", e);
                } catch (FileNotFoundException e) {
                    Log.e(logTag, "processBitmap()", e);
                }
            }

            // A file path is used as is; an image from a uri is saved to a temp file
            if (usePath) {
                // A file path is reused without re-encoding.
                info.path = info.originalPath;
            } else {
                // For a Uri source the full decoded bitmap is re-encoded as JPEG into a temp file;
                // mainBitmap is null here if that decode failed.
                info.path = BitmapHelper.saveImage(mainBitmap, false,
                        Bitmap.CompressFormat.JPEG, PageSourceHelper
                                .createTempImageFile(baseFileName));
            }

            // Generate thumbnail
            if (generateThumbnail) {
                info.thumbnailPath = BitmapHelper.createThumbnailImage(mainBitmap,
                        0, PageSourceHelper.createTempImageFile(String
                                .format("%s_Preview", baseFileName)));
            }
        }

        // Size is read back from whatever info.path now names, so it describes the saved or reused
        // file; a null size leaves outWidth and outHeight as they were.
        Pair<Integer, Integer> size = ImageUtil.getImageSize(info.path);
        if (size != null) {
            info.outWidth = size.first;
            info.outHeight = size.second;
        }

        // Delete the original file if requested
        if (removeOriginal) {
            // Deletes originalPath; every call in this class passes false for removeOriginal.
            try {
                FileUtils.forceDelete(new File(info.originalPath));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Recycling comes last, after all JPEGs and previews have been written from these bitmaps.
        ImageRecycler.recycle(bmp2);
        ImageRecycler.recycle(mainBitmap);
    }

    /**
     * Scales and center-crops src to exactly dstWidth x dstHeight with
     * ThumbnailUtils.extractThumbnail, then saves it as JPEG; src itself is not recycled, only the
     * extracted thumbnail.
     */
    public static String createThumbnail(Bitmap src, File output, int dstWidth, int dstHeight, int quality) {
        Bitmap thumb = ThumbnailUtils.extractThumbnail(src, dstWidth, dstHeight);
        return saveBitmapAsJpeg(thumb, output, quality);
    }

    /**
     * Returns the absolute path only when compress reports success; a null or recycled src, or a
     * null output, returns null before any file work.
     */
    private static String saveBitmapAsJpeg(Bitmap src, File output, int quality) {
        if (src == null || src.isRecycled()) {
            return null;
        }
        if (output == null) {
            return null;
        }
        // Parent folders are made for a new file; a failed createNewFile is only logged, and
        // opening the stream below then surfaces any real problem.
        if (!output.exists()) {
            output.getParentFile().mkdirs();
            try {
                output.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String path = null;
        OutputStream fs = null;

        try {
            fs = new FileOutputStream(output);
            boolean bRet = src.compress(Bitmap.CompressFormat.JPEG, quality, fs);
            fs.close();
            // Nulling fs after a successful close keeps the finally block from closing it a second
            // time.
            fs = null;
            if (bRet) {
                path = output.getAbsolutePath();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // src is recycled in finally on every path past the early returns, so callers must not
            // use that bitmap afterwards.
            src.recycle();
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }

    /**
     * Fits srcWidth x srcHeight inside the frame, keeping the aspect ratio and never enlarging;
     * sizes that already fit come back unchanged.
     */
    public static int[] getSizeInFrameWithAspect(int srcWidth, int srcHeight,
                                                 int frameWidth, int frameHeight) {
        int sizes[] = new int[2];
        if (srcWidth <= frameWidth && srcHeight <= frameHeight) {
            sizes[0] = srcWidth;
            sizes[1] = srcHeight;
        } else {
            // The smaller scale factor binds: 1920x1080 in 1024x1024 gives min(0.533, 0.948) =
            // 0.533, so 1024 x 576.
            float ratio = Math.min((float) frameWidth / (float) srcWidth,
                    (float) frameHeight / (float) srcHeight);
            // Casting truncates, so a side can end up below the exact value: 3000x2000 in
            // 1024x1024 makes the 2000 side 682.67, stored as 682.
            sizes[0] = (int) ((float) srcWidth * ratio);
            sizes[1] = (int) ((float) srcHeight * ratio);
        }
        return sizes;
    }
}
