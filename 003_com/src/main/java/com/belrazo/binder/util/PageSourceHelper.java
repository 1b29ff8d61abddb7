/*
 * Turns camera, gallery, video and picker activity results into messages for a MediaProcessTask,
 * which works on them and then hands its result message to a PageSourceCallback. onActivityResult
 * ignores results that are not RESULT_OK and sends each known request code to a handler. The
 * handler builds a message with what 1, an arg1 tag and the returned intent under the "data" key.
 * The camera path depends on the static filePath. createPhotoFile or setFilePath must set it
 * before the camera starts, and the request-3 branch reads and then clears it.
 */
package com.belrazo.binder.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.media.MediaProcessTask;
import com.belrazo.binder.media.MediaProcessTask.MediaInfo;
import com.belrazo.binder.media.MediaProcessTask.PhotoInfo;
import com.belrazo.binder.multiimagepicker.PickerIntentBuilder;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PageSourceHelper {

    private static final String TAG = "PageSourceHelper";

    /**
     * Gives names a year-month-day, underscore, hour-minute-second pattern, so files made in the
     * same second get the same name.
     */
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    /**
     * The path of the photo the camera is expected to write, shared between createPhotoFile and
     * handleTakePhoto.
     */
    private static String filePath;

    public static void setFilePath(String filePath) {
        PageSourceHelper.filePath = filePath;
    }

    private static abstract class StorageDirProvider {
        abstract public File getDir(String name);
    }

    private static class PicturesDirProvider extends StorageDirProvider {
        public File getDir(String name) {
            File storageDir = null;
            storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);

            return storageDir;
        }
    }

    /**
     * The only provider here; it places albums under the public Pictures directory.
     */
    private static StorageDirProvider dirProvider = new PicturesDirProvider();

    private static File getAlbumDir() {
        File storageDir = null;

        // Without mounted external storage no directory is chosen and null is returned.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            storageDir = dirProvider.getDir(getAlbumName());
            if (storageDir != null) {
                // mkdirs returns false both on failure and when the directory already exists, so
                // exists() tells the two apart.
                if (!storageDir.mkdirs()) {
                    if (!storageDir.exists()) {
                        Log.d("CameraSample", "failed to create directory");
                        return null;
                    }
                }
            }

        }

        return storageDir;
    }

    public static File newCacheFile() {
        String timeStamp = timestampFormat.format(new Date());
        return getCacheFile(timeStamp);
    }

    public static File getCacheFile(String baseName) {
        if (TextUtils.isEmpty(baseName)) {
            // An empty name would give a file named just ".jpg", so it is rejected.
            throw new IllegalArgumentException("base name must be non-empty.");
        }
        String fileName = baseName + ".jpg";
        File dir = getCacheDir2();
        return new File(dir, fileName);
    }

    public static File getCacheDir2() {
        return ApplicationDelegate.getContext().getCacheDir();
    }

    private static String getAlbumName() {
        return "Belrazo";
    }

    public static File createPhotoFile() {
        String timeStamp = timestampFormat.format(new Date());
        String imageFileName = "IMG_" + timeStamp + ".jpg";

        File albumDir = getAlbumDir();
        File imageF = new File(albumDir, imageFileName);
        // Recording the path here is what lets the request-3 result find the photo later.
        filePath = imageF.getAbsolutePath();

        return imageF;
    }

    public static void onActivityResult(Context context, PageSourceCallback callback, int requestCode, int resultCode,
            Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Request codes route to handlers: 3 take photo, 2 gallery, 6 picked video, 5 taken video,
        // 7 multi-photo picker, 8 insert picture; any other code is ignored.
        switch (requestCode) {
        case 3:
            handleTakePhoto(context, data, callback);
            // The path is cleared even if handleTakePhoto returned early. This is safe because the
            // path was already copied into the PhotoInfo before the task runs.
            PageSourceHelper.setFilePath(null);
            break;

        case 2:
            handleGalleryPhoto(context, data, callback);
            break;

        case 6:
            handleVideoPicked(context, data, callback);
            break;

        case 5:
            handleTakeVideo(context, data, callback);
            break;
        case 7:
            handleMultiPhotoPicked(context, data, callback);
            break;
        case 8:
            handleInsertPicture(context, data, callback);
            break;
        default:
            break;
        }
    }

    private static void handleGalleryPhoto(Context context, Intent data, PageSourceCallback callback) {
        Message msg = Message.obtain(null, 1);
        // arg1 tags the message type for MediaProcessTask: 6 here, and 1, 4, 5, 2 and 7 in the
        // other handlers.
        msg.arg1 = 6;
        msg.obj = new PhotoInfo();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        msg.setData(bundle);
        executeTask(context, msg, callback);
    }

    private static void handleTakePhoto(Context context, Intent data, PageSourceCallback callback) {
        Log.d(TAG, "onTakePhotoRequest()");
        // The camera result has no file reference here, so an empty filePath means there is
        // nothing to process.
        if (TextUtils.isEmpty(filePath)) {
            Log.e(TAG, "onTakePhotoRequest() - filepath is empty");
            return;
        }

        Message msg = Message.obtain(null, 1);
        msg.arg1 = 1;
        PhotoInfo info = new PhotoInfo();
        info.filePath = filePath;
        msg.obj = info;
        executeTask(context, msg, callback);
    }

    private static void handleTakeVideo(Context context, Intent data, PageSourceCallback callback) {
        Message msg = Message.obtain(null, 1);
        msg.arg1 = 4;
        msg.obj = new MediaInfo();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        msg.setData(bundle);
        executeTask(context, msg, callback);
    }

    private static void handleVideoPicked(Context context, Intent data, PageSourceCallback callback) {
        // A missing intent or data URI stops the call before any task is started.
        Uri selectedImageUri = data != null ? data.getData() : null;
        if (selectedImageUri == null) {
            Log.e(TAG, "onTakeVideoRequest(), it does not work well on some devices.");
            return;
        }

        Message msg = Message.obtain(null, 1);
        msg.arg1 = 5;
        msg.obj = new MediaInfo();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        msg.setData(bundle);
        executeTask(context, msg, callback);
    }

    private static void handleMultiPhotoPicked(Context context, Intent data, PageSourceCallback callback) {
        PickerIntentBuilder intentBuilder = new PickerIntentBuilder(data);
        // Each path from the picker becomes a URI and is wrapped in a bare intent, matching the
        // single-item handlers that pass intents.
        ArrayList<String> mediaItems = intentBuilder.getPathList();
        List<Uri> uriLst = new ArrayList<Uri>();
        Uri uri;
        for (String path : mediaItems) {
            uri = Uri.parse(path);
            uriLst.add(uri);
        }

        List<Intent> intentLst = new ArrayList<Intent>();
        Intent intent;
        for (Uri uri1 : uriLst) {
            intent = new Intent();
            intent.setData(uri1);
            intentLst.add(intent);
        }

        Message msg = Message.obtain(null, 1);
        msg.arg1 = 2;
        Bundle bundle = new Bundle();
        // The list is stored as one Serializable under "data", and no obj is set, unlike the other
        // handlers.
        bundle.putSerializable("data", (Serializable) intentLst);
        // Carries the picker's original-size choice to the task under "original_size".
        bundle.putBoolean("original_size", intentBuilder.isOriginalSize());
        msg.setData(bundle);
        executeTask(context, msg, callback);
    }

    private static void handleInsertPicture(Context context, Intent data, PageSourceCallback callback) {
        // Unlike handleTakeVideo, both a null intent and a missing data URI stop the call.
        if (data == null) {
            return;
        }

        // Some devices return no data URI.
        Uri selectedImageUri = data.getData();
        if (selectedImageUri == null) {
            Log.e(TAG, "onInsertPictureRequest(), it does not work well on some devices.");
            return;
        }

        Message msg = Message.obtain(null, 1);
        msg.arg1 = 7;
        msg.obj = new PhotoInfo();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        msg.setData(bundle);
        executeTask(context, msg, callback);
    }

    public interface PageSourceCallback {
        public void onPostExecute(Message msg);
    }

    private static void executeTask(Context context, Message msg, PageSourceCallback callback) {
        // A fresh task is built per message, and its onPostExecute forwards the result message to
        // the callback.
        MediaProcessTask task = new MediaProcessTask(context) {

            @Override
            protected void onPostExecute(Message result) {
                notifyCallback(result);
            }

            protected void notifyCallback(Message msg) {
                // A null callback is allowed; the result is then dropped.
                if (null != callback) {
                    callback.onPostExecute(msg);
                }
            }

        };
        task.execute(msg);

    }
}
