package com.belrazo.binder.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CameraUtils {
    private final static String TAG = CameraUtils.class.getSimpleName();

    /**
     * External DCIM directory. The static block below creates its Camera subfolder when the class
     * loads, ignoring whether mkdirs succeeds.
     */
    public static final String PHOTO_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
    public static final String CAMERA_DIR = PHOTO_DIR + "/Camera";

    static {
        File fd = new File(CAMERA_DIR);
        if(!fd.exists()) {
            fd.mkdirs();
        }
    }

    private CameraUtils() {
    }

    /**
     * Open camera to take photo. The callback will be activity's onActivityResult, see {@link android.app.Activity#onActivityResult(int, int, android.content.Intent)}.
     * One must check if the return data is intent or null.
     */
    public static void takePhoto(Activity from, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When you want to use MediaStore defined by Android,
        // set to "output" if you want to set to the specific uri,
        // or leave it if you want to retrieve result from intent.
        try {
            // With EXTRA_OUTPUT set, the camera writes the photo to that file, and the result
            // intent may be null. If the file cannot be created, no camera starts and the stored
            // file name is cleared.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(ActivityResultHelper.createImageFile()));
            from.startActivityForResult(intent, requestCode);
        } catch (IOException i) {
            Logger.error(TAG, "takePhoto(), ERROR!", i);
            ActivityResultHelper.setImageFilename(null);
        }
    }

    /**
     * Open camera to take photo. The callback will be Fragment's onActivityResult,
     * see {@link android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)}.
     * One must check if the return data is intent or null.
     */
    public static void takePhoto(Fragment from, int requestCode) {
        if (from == null) {
            // defending code here, no need break our flow.
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // Same flow as the Activity variant, but the result is delivered to the Fragment.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(ActivityResultHelper.createImageFile()));
            from.startActivityForResult(intent, requestCode);
        } catch (IOException i) {
            Logger.error(TAG, "takePhoto(), ERROR!", i);
            ActivityResultHelper.setImageFilename(null);
        }
    }

    /**
     * Same as {@link #takePhoto(Fragment, int)}, but the camera writes to the given uri, which the
     * caller has made and remembers (ProfileAvatarFragment).
     */
    public static void startImageCaptureWithUri(Fragment from, int requestCode, Uri output) {
        if (from == null) {
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        from.startActivityForResult(intent, requestCode);
    }

    public static void recordVideo(Activity from, int requestCode) {
        // Checked first because startActivityForResult throws ActivityNotFoundException when no
        // app handles the action.
        if (!isIntentAvailable(from, MediaStore.ACTION_VIDEO_CAPTURE)) {
            return;
        }
        from.startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), requestCode);
    }

    public static void recordVideo(Context context, Fragment from, int requestCode) {
        if (from == null) {
            return;
        }
        if (!isIntentAvailable(context, MediaStore.ACTION_VIDEO_CAPTURE)) {
            return;
        }
        from.startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), requestCode);
    }

    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        // MATCH_DEFAULT_ONLY limits matches to activities that accept CATEGORY_DEFAULT, which
        // implicit starts require.
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static void cropImage(Fragment fragment, int requestCode, String image) {
        cropImage(fragment, requestCode, Uri.fromFile(new File(image)));
    }

    public static void cropImage(Fragment fragment, int requestCode, Uri image) {
        if (fragment == null) {
            return;
        }
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        // Uses the "com.android.camera.action.CROP" action. Nothing is started when no activity
        // resolves it.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
        int size = list.size();
        if (size > 0) {
            intent.setData(image);
            // Requests a 1:1 crop scaled to 200x200, returned as data rather than written to a
            // file.
            intent.putExtra("outputX", 200);
            intent.putExtra("outputY", 200);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", true);
            Intent i = new Intent(intent);
            ResolveInfo res = list.get(0);
            // Targets the first resolved activity explicitly, so no chooser is shown.
            i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            fragment.startActivityForResult(i, requestCode);
        }

    }
}
