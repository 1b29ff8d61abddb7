package com.belrazo.binder.ui.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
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

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.imagepicker.ChoosePhotosActivityIntentWrapper;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * GalleryUtil is used to pick photo/video from gallery and save the photo/video to gallery.
 */
public class GalleryUtil {
    private static final String logTag = GalleryUtil.class.getSimpleName();

    private GalleryUtil() {
    }

    /**
     * Start a intent to pick a photo image from gallery.
     * @param source 			The parent activity
     * @param requestCode		The request code of the pick result
     */
    public static void pickPhoto(Activity source, int requestCode) {
        // This overload performs no permission check, unlike the fragment version.
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        source.startActivityForResult(i, requestCode);
    }

    /**
     * Start a intent to pick a photo image from gallery.
     * @param fragment 			The fragment
     * @param requestCode		The request code of the pick result
     */
    public static void pickPhoto(Fragment fragment, int requestCode) {
        if (null == fragment) {
            return;
        }

        // When checkSelfPermission reports true, the permission is requested with code 120 and the
        // picker is not started. The caller has to start it again from the permission result.
        if (AndroidUtils.checkSelfPermission(fragment.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            fragment.requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 120);
            return;
        }

        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        fragment.startActivityForResult(i, requestCode);
    }

    /**
     * Start a intent to pick multiple photo images from gallery.
     * @param source 			The parent activity
     * @param requestCode		The request code of the pick result
     */
    public static void pickPhotos(Activity source, int requestCode) {
        ChoosePhotosActivityIntentWrapper wrapper = new ChoosePhotosActivityIntentWrapper(source);
        wrapper.startActivityForResult(source, requestCode);
    }

    /**
     * Start a intent to pick multiple photo images from gallery.
     * @param fragment 			The parent fragment
     * @param requestCode		The request code of the pick result
     */
    public static void pickPhotos(Context context, Fragment fragment, int requestCode)
    {
        if (null == fragment) {
            return;
        }

        // The wrapper is built from context, while the result is delivered to fragment.
        ChoosePhotosActivityIntentWrapper wrapper = new ChoosePhotosActivityIntentWrapper(context);
        wrapper.startActivityForResult(fragment, requestCode);
    }

    /**
     * Start a intent to pick video from gallery.
     * @param source 			The parent activity
     * @param requestCode		The request code of the pick result
     */
    public static void pickVideos(Activity source, int requestCode) {
        Intent i = null;
        // GET_CONTENT with EXTRA_LOCAL_ONLY limits the choice to videos already on the device.
        i = new Intent(Intent.ACTION_GET_CONTENT);
        i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        i.setType("video/*");
        source.startActivityForResult(i, requestCode);
    }

    /**
     * Start a intent to pick video from gallery.
     * @param fragment 			The parent fragment
     * @param requestCode		The request code of the pick result
     */
    public static void pickVideos(Fragment fragment, int requestCode) {
        if (null == fragment) {
            return;
        }

        // Same permission flow as pickPhoto, with request code 115.
        if (AndroidUtils.checkSelfPermission(fragment.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            fragment.requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 115);
            return;
        }

        Intent i = null;
        i = new Intent(Intent.ACTION_GET_CONTENT);
        i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        i.setType("video/*");
        fragment.startActivityForResult(i, requestCode);
    }

    /**
     * Get the photo gallery folder path
     * @param context
     * @return
     */
    private static String getPictureFolderPath(Context context) {
        File app_folder = null;
        // fall back to the internal files dir when no external storage is available
        if (context.getExternalFilesDir(null) == null) {
            app_folder = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        } else {
            app_folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
        // Both branches end in a "Belrazo" subfolder of the chosen directory.
        File f = new File(app_folder, "Belrazo");
        return f.getAbsolutePath();
    }

    /**
     * Get the video gallery folder path
     * @param context
     * @return
     */
    private static String getVideoFolderPath(Context context) {
        File app_folder = null;
        // fall back to the internal files dir when no external storage is available
        if (context.getExternalFilesDir(null) == null) {
            app_folder = new File(context.getFilesDir(), Environment.DIRECTORY_MOVIES);
        } else {
            app_folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        }
        File f = new File(app_folder, "Belrazo");
        return f.getAbsolutePath();
    }

    /**
     * check if the photo image exist.
     * @param filename
     * @return
     */
    public static boolean exist(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return false;
        }

        // Names follow saveToAlbum, so "abc" is checked as ".../Belrazo/abc.jpg". This uses the
        // application context, so no caller context is needed.
        File f = new File(getPictureFolderPath(ApplicationDelegate.getInstance().getApplication()), filename + ".jpg");
        return f.exists();
    }

    /**
     * Save a bitmap image to the photo gallery folder
     * @param context 				The parent context
     * @param bitmap				The bitmap object to be saved to the gallery folder
     * @param filename				The destination file name
     */
    public static void saveToAlbum(Context context, Bitmap bitmap, String filename) {
        if (bitmap == null || TextUtils.isEmpty(filename)) {
            return;
        }

        File root = new File(getPictureFolderPath(context));
        // mkdir creates only the last folder, so the parent directory must already exist.
        if (!root.exists()) {
            root.mkdir();
        }

        File src_file = new File(getPictureFolderPath(context), filename + ".jpg");
        // A creation failure is only logged. FileOutputStream below also creates the file when it
        // is missing.
        if (!src_file.exists()) {
            try {
                src_file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileOutputStream out = null;
        try {
            // Opening the stream truncates any earlier file with the same name, so saving again
            // overwrites it.
            out = new FileOutputStream(src_file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // The caller's bitmap is recycled after compressing and must not be used again. When
            // the file cannot be opened, the bitmap is left untouched.
            ImageRecycler.recycle(bitmap);
        } catch (FileNotFoundException e) {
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

        // The scan runs even if writing failed.
        scanNewFile(context, src_file.getAbsolutePath());
    }

    private static void scanNewFile(Context context, String file_path) {
        String[] paths = new String[1];
        paths[0] =  file_path;

        String[] mimeTypes = new String[2];
        mimeTypes[0] = "image/jpeg";
        mimeTypes[1] = "video/*";

        // The scan completes asynchronously after this method returns, and the listener only logs.
        MediaScannerConnection.scanFile(context, paths, mimeTypes, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.d(logTag, "onScanCompleted path=" + path);
            }
        });
    }

    /**
     * Save a video record to the video gallery folder
     * @param context 				The parent context
     * @param file_path				The file path to be saved to the gallery folder
     */
    public static void saveVideoToAlbum(Context context, String file_path) {
        if (file_path == null) {
            return;
        }

        File src_file = new File(file_path);
        File pic_dir = new File(getVideoFolderPath(context));
        if (!pic_dir.exists()) {
            pic_dir.mkdir();
        }

        // ".mp4" is appended to the source name, e.g. "rec1" becomes "rec1.mp4" and "clip.mp4"
        // becomes "clip.mp4.mp4". The source is copied, not moved.
        File dst_file = new File(pic_dir.getAbsolutePath(), src_file.getName() + ".mp4");
        try {
            // copyFile overwrites an existing destination, and a failure is only logged.
            FileUtils.copyFile(src_file, dst_file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The broadcast asks the media scanner to index the copy and is sent even when copying
        // failed.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dst_file)));
    }

    /**
     * Get file path from the content URI
     * @param context  				The parent context
     * @param uri					The uri to be parsed.
     * @return String
     */
    public static String getFilePathFromContent(Context context, Uri uri) {
        if (null == uri) {
            return null;
        }

        String[] filepathCol = {MediaStore.Images.Media.DATA};
        ContentResolver resolver = context.getContentResolver();
        // Reads the DATA column of the first row only. A null uri or null cursor returns null.
        Cursor cursor = resolver.query(uri, filepathCol, null, null, null);
        Log.d(logTag, "file path="+uri.toString());
        if (null == cursor) {
            Log.e(logTag, "Cursor is null at file path " + uri);
            return null;
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        int colIndex = cursor.getColumnIndex(filepathCol[0]);
        String sourceFile = cursor.getString(colIndex);
        cursor.close();
        return sourceFile;
    }
}
