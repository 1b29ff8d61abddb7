/*
 * Static helpers that open a media URL or path in another app. Each public method builds an
 * ACTION_VIEW intent with a MIME type taken from its input and the NEW_TASK flag, then passes it
 * to startIntentChooser. That method lists the activities able to handle the intent, drops this
 * app's own packages and starts a chooser over the rest. Every method returns false and starts
 * nothing when the input is empty or no outside handler is left.
 */
package com.belrazo.binder.model.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CoreDeviceUtil {

    private CoreDeviceUtil() {
    }

    /**
     * Shows a chooser limited to handlers outside com.belrazo packages. Returns false when the
     * intent is null or no handler remains, and true once the chooser has been started.
     */
    private static boolean startIntentChooser(Context context, Intent innerIntent) {
        if (innerIntent == null) {
            return false;
        }

        List<Intent> targetedShareIntents = new ArrayList<Intent>();

        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(innerIntent,
                0);

        if (resInfo == null || resInfo.isEmpty()) {
            return false;
        }

        // Offer every handler except this app's own packages
        for (ResolveInfo info : resInfo) {
            // Each handler gets its own clone, so that the setPackage call below pins only that
            // copy to one package.
            Intent targetedShare = (Intent) innerIntent.clone();
            // contains() matches "com.belrazo" anywhere in the package name, not only as a prefix.
            if (TextUtils.isEmpty(info.activityInfo.packageName)
                    || info.activityInfo.packageName.contains("com.belrazo")) {
                continue;
            }
            targetedShare.setPackage(info.activityInfo.packageName);

            targetedShareIntents.add(targetedShare);
        }

        if (targetedShareIntents.isEmpty()) {
            return false;
        }

        // The first remaining intent becomes the chooser's main target, and removing it keeps it
        // from appearing a second time among the extras. With three handlers, one is the target
        // and two go into EXTRA_INITIAL_INTENTS.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),
                null);
        // Starting an activity from a Context that is not an Activity requires a new task, so the
        // flag is set on the chooser as well.
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                targetedShareIntents.toArray(new Parcelable[0]));
        context.startActivity(chooserIntent);

        return true;
    }

    public static boolean playVideo(Context context, String url, String title) {
        if (TextUtils.isEmpty(url))
            return false;

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (title.toLowerCase().endsWith(".mov")) {
            intent.setDataAndType(uri, "video/quicktime");
        } else {
            intent.setDataAndType(uri, "video/*");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return startIntentChooser(context, intent);

    }

    public static boolean playVideo(Context context, String url) {
        if (TextUtils.isEmpty(url))
            return false;

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (url.toLowerCase().endsWith(".mov")) {
            intent.setDataAndType(uri, "video/quicktime");
        } else {
            intent.setDataAndType(uri, "video/*");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return startIntentChooser(context, intent);

    }

    public static boolean playAudio(Context context, String path) {
        if (TextUtils.isEmpty(path))
            return false;

        Uri uri = Uri.parse(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "audio/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return startIntentChooser(context, intent);
    }
}
