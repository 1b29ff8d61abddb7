/*
 * Turns the result of a picker, camera, video or location activity into a Message, passes it to an
 * ImageProcessor, and hands the processed result back to a caller-supplied callback.
 * onActivityResult routes by request code to one handler per source. Each handler builds a Message
 * with what 1011 and an arg1 code for its source, and usually puts the result Intent in the data
 * bundle under "data"; it then calls processMessage. The class also names temporary JPEG files
 * from a shared timestamp format with one-second resolution.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.imagepicker.ChoosePhotosActivityIntentWrapper;
import com.belrazo.binder.ui.task.ImageProcessor;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class PageSourceHelper {

    private static final String TAG = "PageSourceHelper";

    /**
     * Produces 15-character names at one-second resolution, so two names made within the same
     * second are equal.
     */
    public static final SimpleDateFormat FILE_NAME_GENERATOR = new SimpleDateFormat("yyyyMMdd_HHmmss");

    static {
        new PageSourceDefault();
    }

    private PageSourceHelper() {
    }

    public static File createTempImageFile() {
        String baseName = FILE_NAME_GENERATOR.format(new Date());
        return createTempImageFile(baseName);
    }

    /**
     * Only builds a path, baseName plus ".jpg" in the app cache directory; no file is created on
     * disk. A null or empty baseName throws IllegalArgumentException.
     */
    public static File createTempImageFile(String baseName) {
        if (TextUtils.isEmpty(baseName)) {
            throw new IllegalArgumentException("base name must be non-empty.");
        }
        String filename = baseName + ".jpg";
        return new File(getTempFolder(), filename);
    }

    public static File getTempFolder() {
        return ApplicationDelegate.getContext().getCacheDir();
    }

    /**
     * Any resultCode other than RESULT_OK, and any request code without a case, is dropped, so the
     * callback is not invoked for them.
     */
    public static void onActivityResult(Context context, PageSourceCallback callback,
            int requestCode, int resultCode,
            Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 2:
                onPickFileRequest(context, data, callback);
                break;
            case 3:
                onTakePhotoRequest(context, data, callback);
                break;
            case 6:
                onTakeVideoRequest(context, data, callback);
                break;
            case 5:
                onRecordVideoResult(context, data, callback);
                break;
            case 7:
                onChoosePhotosRequest(context, data, callback);
                break;
            case 8:
                onInsertPictureRequest(context, data, callback);
                break;
            case 10:
                onGeoLocationRequest(context, data, callback);
                break;
            default:
                break;
        }
    }

    private static void onPickFileRequest(Context context, Intent data, PageSourceCallback callback) {

        Message msg = Message.obtain(null, 1011);
        msg.arg1 = 6;
        msg.obj = new ImageProcessor.BitmapInfo();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        msg.setData(bundle);

        processMessage(context, msg, callback);
    }

    /**
     * The returned Intent is not read. The capture is expected at taken_picture.jpg in
     * ApplicationDelegate's temp folder and is renamed to IMG_ plus a timestamp, which frees the
     * fixed name for the next capture.
     */
    private static void onTakePhotoRequest(Context context, Intent data, PageSourceCallback callback) {

        Log.d(TAG, "onTakePhotoRequest()");

        Message msg = Message.obtain(null, 1011);
        msg.arg1 = 1;

        ImageProcessor.BitmapInfo bmpInfo = new ImageProcessor.BitmapInfo();

        File takenPicture = new File(ApplicationDelegate.getTempFolder(), "taken_picture.jpg");
        String baseName = FILE_NAME_GENERATOR.format(new Date());
        String originName = "IMG_" + baseName + ".jpg";
        File originPicture = new File(ApplicationDelegate.getTempFolder(), originName);
        try {
            // moveFile throws IOException when the source is missing or the target already exists.
            // originalPath is then left at BitmapInfo's default, and the message is still
            // processed.
            FileUtils.moveFile(takenPicture, originPicture);
            bmpInfo.originalPath = originPicture.getAbsolutePath();
        } catch (IOException err) {
            err.printStackTrace();
        }

        msg.obj = bmpInfo;

        processMessage(context, msg, callback);
    }

    /**
     * Like onPickFileRequest, this forwards data without checking it for null.
     */
    private static void onRecordVideoResult(Context context, Intent data, PageSourceCallback callback) {

        Message msg = Message.obtain(null, 1011);
        msg.arg1 = 4;
        msg.obj = new ImageProcessor.VideoInfo();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        msg.setData(bundle);

        processMessage(context, msg, callback);
    }

    /**
     * Returns without reaching the callback when the Intent or its data URI is null.
     */
    private static void onTakeVideoRequest(Context context, Intent data, PageSourceCallback callback) {
        if (data == null || data.getData() == null) {
            Log.e(TAG, "onTakeVideoRequest(), it does not work well on some devices.");
            return;
        }

        Message msg = Message.obtain(null, 1011);
        msg.arg1 = 5;
        msg.obj = new ImageProcessor.VideoInfo();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        msg.setData(bundle);

        processMessage(context, msg, callback);
    }

    /**
     * getAssetPathList must return non-null. Each path is parsed into a Uri and wrapped in a bare
     * Intent. The list and the original_size flag travel in the bundle, and unlike the other
     * handlers no obj is set.
     */
    private static void onChoosePhotosRequest(Context context, Intent data, PageSourceCallback callback) {
        ChoosePhotosActivityIntentWrapper wrapper = new ChoosePhotosActivityIntentWrapper(data);
        List<String> assetPathList = wrapper.getAssetPathList();

        List<String> pathList = new ArrayList<>();
        for (String path : assetPathList) {
            pathList.add(path);
        }

        ArrayList<Intent> intents = new ArrayList<>();
        for (String path : pathList) {
            Uri uri = Uri.parse(path);
            Intent pagerIntent = new Intent();
            pagerIntent.setData(uri);
            intents.add(pagerIntent);
        }

        Message msg = Message.obtain(null, 1011);
        msg.arg1 = 2;
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", intents);
        bundle.putBoolean("original_size", wrapper.isOriginalSize());
        msg.setData(bundle);

        processMessage(context, msg, callback);
    }

    /**
     * A null Intent and a null data URI both end here without reaching the callback.
     */
    private static void onInsertPictureRequest(Context context, Intent data, PageSourceCallback callback) {

        if (data == null) {
            return;
        }
        if (data.getData() == null) {
            Log.e(TAG, "onInsertPictureRequest(), it does not work well on some devices.");
            return;
        }

        Message msg = Message.obtain(null, 1011);
        msg.arg1 = 7;
        msg.obj = new ImageProcessor.BitmapInfo();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        msg.setData(bundle);

        processMessage(context, msg, callback);
    }

    /**
     * Public, unlike the other handlers. It checks only for a null Intent, not for its data URI.
     */
    public static void onGeoLocationRequest(Context context, Intent data, PageSourceCallback callback) {

        if (data == null) {
            return;
        }

        Message msg = Message.obtain(null, 1011);
        msg.arg1 = 8;
        msg.obj = new ImageProcessor.BitmapInfo();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        msg.setData(bundle);

        processMessage(context, msg, callback);
    }

    /**
     * Each call builds a new ImageProcessor and starts it with msg through execute. The Message
     * that its onPostExecute receives is forwarded to callback, and a null callback drops the
     * result.
     */
    private static void processMessage(Context context, Message msg, PageSourceCallback callback) {
        (new ImageProcessor(context) {
            @Override
            protected void onPostExecute(Message message) {
                if (null != callback) {
                    callback.onPostExecute(message);
                }
            }
        }).execute(msg);
    }

    /**
     * Callback for receiving messages from the page source.
     */
    public interface PageSourceCallback {

        /**
         * Receives the Message produced for one activity result. Handlers that return early never
         * call it.
         */
        void onPostExecute(Message msg);
    }

    private static class PageSourceDefault extends PageSourceBase {

    }

    private static abstract class PageSourceBase {

    }
}
