package com.belrazo.binder.model.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that launch media players and app choosers.
 */
public class CoreDeviceUtil {
    private CoreDeviceUtil() {
    }

    /**
     * Allows user to select activity when choosing an intent
     *
     * @param context {@link Context}
     * @param intent  {@link Intent}
     * @return true if a chooser was started
     */
    private static boolean startChooser(Context context, Intent intent) {
        // invalid parameters
        if (null == intent) {
            return false;
        }

        //Query all activities that accept this type of intent
        List<Intent> chooserList = new ArrayList<Intent>();
        final PackageManager packageManager = context.getPackageManager();
        // Flags 0 lists every match, not only activities in the default category.
        List<ResolveInfo> chooserInfos = packageManager.queryIntentActivities(intent, 0);
        if (null != chooserInfos && !chooserInfos.isEmpty()) {

            Intent sameIntent;
            for (final ResolveInfo resolveInfo : chooserInfos) {
                //If Activity is in our package, discard!
                sameIntent = (Intent) intent.clone();
                // Drops resolvers whose package name contains the app's own prefix, and any with
                // an empty package name.
                if (!TextUtils.isEmpty(resolveInfo.activityInfo.packageName) &&
                        !resolveInfo.activityInfo.packageName.contains("com.belrazo")
                        ) {
                    // Each kept entry is a separate clone pinned to one package, so every chooser
                    // item opens exactly that app.
                    sameIntent.setPackage(resolveInfo.activityInfo.packageName);
                    chooserList.add(sameIntent);
                }
            }

            // no activity outside our package can handle the intent
            if (chooserList.isEmpty()) {
                return false;
            }

            //Create a chooser with the first intent of the list
            Intent chooserIntent = Intent.createChooser(chooserList.remove(0), null);
            // The first kept intent was used as the chooser target; the rest become extra items.
            // For example, 3 matches give 1 target and 2 initial intents. NEW_TASK allows a
            // non-activity context.
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, chooserList.toArray(new Parcelable[]{}));
            context.startActivity(chooserIntent);
            return true;
        }

        return false;
    }

    /**
     * Play binder video
     *
     * @param context     The context
     * @param mediaUri    {@link Uri} the media's uri
     * @param extension   {@link String} the media's extension
     * @param hideActions whether to hide or not all the controls
     * @return true if an activity was started
     */
    public static boolean playVideo(Context context,
                                    Uri mediaUri,
                                    String extension,
                                    boolean hideActions) {

        // we cannot play video without specifying its uri
        if (null == mediaUri) {
            return false;
        }

        return playMedia(context, mediaUri, extension, "video/*", hideActions);
    }

    /**
     * Tells whether it is possible or not to launch an activity for a specific intent
     *
     * @param context the context
     * @param intent  the intent to tests
     * @return true if it is possible to launch an activity
     */
    private static boolean canResolveIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY only finds activities declaring CATEGORY_DEFAULT, which playMedia
        // adds before calling this.
        return list.size() > 0;
    }

    /**
     * Play binder video
     *
     * @param context  the context
     * @param mediaUri {@link String} the media's uri in string format
     * @return true if an activity was started
     */
    public static boolean playVideo(final Context context, final String mediaUri) {
        if (TextUtils.isEmpty(mediaUri)) {
            return false;
        }

        // A null or empty string returns false without building any intent.
        return playMedia(context, Uri.parse(mediaUri), null, "video/*", false);
    }

    /**
     * Play binder audio
     *
     * @param context  the context
     * @param mediaUri {@link Uri} the media's uri
     * @return true if an activity was started
     */
    public static boolean playAudio(final Context context, final Uri mediaUri) {
        // A null uri returns false inside playMedia.
        return playMedia(context, mediaUri, null, "audio/*", false);
    }

    /**
     * Play a media
     *
     * @param context     the context
     * @param mediaUri    {@link Uri} the media's uri
     * @param extension   {@link String} the media's extension
     * @param mimetype    media mime type
     * @param hideActions whether to hide or not all the controls
     * @return true if a player was launched
     */
    private static boolean playMedia(Context context,
                                     Uri mediaUri,
                                     String extension,
                                     String mimetype,
                                     boolean hideActions) {
        // we cannot play video without specifying its uri
        if (null == mediaUri) {
            return false;
        }

        // create intent to play media in our player
        Intent playVideoIntent = new Intent("com.belrazo.binder.player.action.VIEW");

        // The intent will be consumed back by belrazo so we bind it to the package name
        playVideoIntent.setPackage(context.getPackageName());

        // our player gets no extension
        playVideoIntent.putExtra("extension", (String) null);

        // can player force to hide controllers
        playVideoIntent.putExtra("auto_close", hideActions);

        // file uris are shared through the file provider
        if (null != mediaUri.getScheme() && mediaUri.getScheme().startsWith("file") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mediaUri = FileProvider.getUriForFile(context, context.getPackageName() + ".mxfileprovider", new File(mediaUri.getPath()));
            playVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            playVideoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        playVideoIntent.setDataAndType(mediaUri, mimetype);
        playVideoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Required for canResolveIntent, which matches default-category activities only.
        playVideoIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // check whether our player can handle the intent
        if (canResolveIntent(context, playVideoIntent)) {
            // Uses the in-app player when it resolves; otherwise falls back to a chooser of other
            // apps.
            context.startActivity(playVideoIntent);
            return true;
        } else {
            // use any default application to play media
            Intent playAnyIntent = new Intent(Intent.ACTION_VIEW);

            // .mov videos are played as quicktime
            if ("video/*".equals(mimetype) &&
                    (mediaUri.getPath().toLowerCase().endsWith(".mov") ||
                            (!StringUtils.isEmpty(extension) && extension.endsWith(".mov")))) {
                // The path check ignores case ("clip.MOV" matches), but the extension check is
                // case-sensitive.
                playAnyIntent.setDataAndType(mediaUri, "video/quicktime");
            } else {
                playAnyIntent.setDataAndType(mediaUri, mimetype);
            }

            playAnyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Returns false when only the app itself can handle the intent.
            return startChooser(context, playAnyIntent);
        }
    }
}
