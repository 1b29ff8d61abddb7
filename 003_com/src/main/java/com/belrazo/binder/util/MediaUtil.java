/*
 * Static helpers for media. They launch image, multi-image and video pickers from an activity or a
 * fragment, and the result comes back to that caller's onActivityResult under the request code
 * passed in. Other helpers save a bitmap as a JPEG in a Pictures subfolder and have it scanned,
 * copy a video into a Movies subfolder and announce it to the media scanner, and resolve a content
 * Uri to a file path through MediaStore.
 */
package com.belrazo.binder.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.belrazo.binder.multiimagepicker.PickerIntentBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;


public class MediaUtil {
    private static final String TAG = MediaUtil.class.getSimpleName();

    /**
     * The private constructor keeps this static-only class from being created.
     */
    private MediaUtil() {
    }

    public static void startImagePicker(Activity activity, int requestCodeForPicker) {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("image/*");
        activity.startActivityForResult(pickIntent, requestCodeForPicker);
    }

    /**
     * A null fragment returns without starting anything; the Activity overload has no such check.
     */
    public static void startImagePicker(Fragment fragment, int requestCodeForPicker) {
        if (fragment == null)
            return;
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("image/*");
        fragment.startActivityForResult(pickIntent, requestCodeForPicker);
    }

    public static void startMultiImagePicker(Activity activity, int requestCode) {
        new PickerIntentBuilder(activity).startForResult(activity,requestCode);
    }

    public static void startMultiImagePicker(Context ctx,Fragment fragment, int requestCode) {
        if (fragment == null)
            return;
        new PickerIntentBuilder(ctx).startForResult(fragment,requestCode);
    }

    public static void startVideoPicker(Activity activity, int requestCodeForPicker) {
        Intent pickIntent = null;
        // Amazon devices get ACTION_GET_CONTENT; every other device gets ACTION_PICK.
        if (AppUtils.isAmazonDevice()) {
            pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        } else {
            pickIntent = new Intent(Intent.ACTION_PICK);
        }
        pickIntent.setType("video/*");
        activity.startActivityForResult(pickIntent, requestCodeForPicker);
    }

    public static void startVideoPicker(Fragment fragment, int requestCodeForPicker) {
        if (fragment == null)
            return;

        Intent pickIntent = null;
        if (AppUtils.isAmazonDevice()) {
            pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        } else {
            pickIntent = new Intent(Intent.ACTION_PICK);
        }
        pickIntent.setType("video/*");
        fragment.startActivityForResult(pickIntent, requestCodeForPicker);
    }

    /**
     * When getExternalFilesDir(null) returns null, the base is a Pictures folder inside the app's
     * internal files directory; otherwise it is the public Pictures directory. A fixed subfolder
     * is appended in both cases, and the directory is not created here.
     */
    private static String getPicturesDir(final Context context) {
        File picturesDir = null;
        if (context.getExternalFilesDir(null) == null) {
            picturesDir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        } else {
            picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
        File belrazoPicturesDir = new File((picturesDir), "Belrazo");
        return belrazoPicturesDir.getAbsolutePath();
    }

    /**
     * Same choice as getPicturesDir, but with the Movies directory as the base.
     */
    private static String getMoviesDir(final Context context) {
        File picturesDir = null;
        if (context.getExternalFilesDir(null) == null) {
            picturesDir = new File(context.getFilesDir(), Environment.DIRECTORY_MOVIES);
        } else {
            picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        }
        File videosDir = new File((picturesDir), "Belrazo");
        return videosDir.getAbsolutePath();
    }

    /**
     * Does nothing for a null bitmap or an empty name. Otherwise it writes fileName plus ".jpg" at
     * quality 100, so "avatar" becomes "avatar.jpg", and an existing file is overwritten. The
     * bitmap is recycled after compressing, and the scan request is sent even if writing failed.
     */
    public static void saveBitmapAsJpeg(final Context context, final Bitmap bitmap, String fileName) {

        if (bitmap == null || TextUtils.isEmpty(fileName)) {
            return;
        }

        final File picturesDir = new File(getPicturesDir(context));
        if (!picturesDir.exists()) {
            picturesDir.mkdirs();
        }

        final File saveFile = new File(getPicturesDir(context), fileName + ".jpg");
        // A createNewFile failure is only printed; opening the FileOutputStream is still
        // attempted.
        if (!saveFile.exists()) {
            try {
                saveFile.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(saveFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            // Recycling happens only when the stream opened, so the caller must treat the bitmap
            // as unusable after a successful call.
            ViewRecycler.recycleBitmap(bitmap);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        scanMediaFile(context,saveFile.getAbsolutePath());
    }
    /**
     * Asks the media scanner to index the file so gallery apps can list it; the completion
     * callback only logs.
     */
    private static void scanMediaFile(final Context context,final String path){
        MediaScannerConnection.scanFile(context, new String[]{path},
                new String[]{"image/jpeg","video/*"},
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Logger.debug(TAG,"onScanCompleted path=" + path);
                    }
                }
        );
    }
    /**
     * A null path returns at once. The copy is named after the source file with ".mp4" appended,
     * so "clip" becomes "clip.mp4" and "clip.mp4" becomes "clip.mp4.mp4". A copy failure is only
     * printed, and the scan broadcast is still sent for the target path.
     */
    public static void copyVideoToGallery(Context ctx, String videoPath) {

        if (videoPath == null) {
            return;
        }
        File inFile = new File(videoPath);
        File moviesDir = new File(MediaUtil.getMoviesDir(ctx));
        if (!moviesDir.exists()) {
            moviesDir.mkdirs();
        }
        File outFile = new File(moviesDir.getAbsolutePath(), inFile.getName() + ".mp4");
        try {
            org.apache.commons.io.FileUtils.copyFile(inFile, outFile);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outFile)));
    }

    /**
     * Resolves a Uri to a filesystem path through the MediaStore DATA column, using the first row.
     * Returns null for a null Uri, a null or empty cursor, or one without that column.
     */
    public static String getFilePathFromUri(Context context, Uri contentUri) {
        if (contentUri == null) {
            return null;
        }

        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);

        Logger.debug(TAG, "file path=" + contentUri.toString());

        if (cursor == null) {
            Logger.error(TAG, "Cursor is null at file path " + contentUri);
            return null;
        }

        // An empty cursor is closed before returning null.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        int columnIndex = cursor.getColumnIndex(proj[0]);
        // getColumnIndex gives -1 when the DATA column is missing, which is mapped to null.
        String picturePath = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
        cursor.close();
        return picturePath;
    }
}
