/*
 * Starts photo-capture, video-capture and crop activities whose results come back to a Fragment's
 * onActivityResult under the given request code. Photos are written to a uri built by
 * FileUriParser, and every activity that can handle the capture intent is granted read and write
 * access to it before launch. Cropping uses the Crop library and writes a square image of at most
 * 400 by 400 pixels into the cache directory.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.List;

public class CameraUtil {
    public static String APPLICATION_ID;
    public final static String FILENAME = "taken_picture.jpg";

    private CameraUtil() {
    }

    public static void takePhoto(Fragment fragment, int requestCode) {
        // Each call reuses the same temp file name, so a new photo overwrites the previous one.
        File file = new File(ApplicationDelegate.getTempFolder(), CameraUtil.FILENAME);
        takePhoto(fragment, requestCode, getUriFromFile(file));
    }

    /**
     * The camera app writes the photo to the given uri.
     */
    public static void takePhoto(Fragment fragment, int requestCode, Uri fileUri) {
        Context context = ApplicationDelegate.getContext();
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // Uses MATCH_DEFAULT_ONLY, the same filter that applies when an implicit intent is
        // started.
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);

        // let every camera app that can handle the intent write to the output uri
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The intent flags give the same access to whichever activity receives the intent.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        fragment.startActivityForResult(intent, requestCode);
    }

    public static Uri getUriFromFile(File file) {
        return FileUriParser.fileToUri(ApplicationDelegate.getContext(), file);
    }

    /**
     * Returns silently, with no result delivered, when the fragment is null or no activity handles
     * video capture. No output uri is set, so the capture app picks where the video is stored.
     */
    public static void takeVideo(Fragment fragment, int requestCode) {
        if (fragment == null) {
            return;
        }

        if (!isIntentAvailable(ApplicationDelegate.getContext(), MediaStore.ACTION_VIDEO_CAPTURE)) {
            return;
        }

        Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
        fragment.startActivityForResult(intent, requestCode);
    }

    public static boolean isIntentAvailable(Context context, final String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> mResolveInfoList = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return mResolveInfoList.size() > 0;
    }

    public static void cropImage(Context activity, Fragment fragment, String imageFile) {
        Uri image = Uri.fromFile(new File(imageFile));
        cropImage(activity, fragment, image);
    }

    public static void cropImage(Context activity, Fragment fragment, Uri image) {
        // The output file name is fixed, so each crop overwrites the previous one.
        Crop.of(image, Uri.fromFile(new File(activity.getCacheDir(), "cropped")))
                .asSquare().withMaxSize(400, 400).start(activity, fragment);
    }
}
