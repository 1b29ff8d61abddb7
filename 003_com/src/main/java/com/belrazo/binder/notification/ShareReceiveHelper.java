/*
 * Takes an Android share intent, stores what was shared as a list of URIs in the MeetSessionState
 * singleton, and then opens OpenBinderFragment in MXStackActivity for a result under the caller's
 * request code. Shared text or HTML is first written to a temporary file in the cache directory so
 * it can be passed on as a file URI, while other content comes from the stream extra. The screen
 * opens only when a URI list was stored.
 */
package com.belrazo.binder.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.MeetSessionState;
import com.belrazo.binder.share2.OpenBinderFragment;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ShareReceiveHelper
{
    public static void handleShareIntent(Activity activity, int requestCode, Intent intent)
    {
        Logger.debug("MXShareReceiveHelper", "Share intent: " + intent);
        if (!isShareIntent(intent)) {
            return;
        }
        String action = intent.getAction();
        String type = intent.getType();
        boolean showDialog = false;
        // SEND accepts only text/plain, text/html and the image, video, audio and application
        // prefixes, so text/csv matches none and is ignored. SEND_MULTIPLE accepts any type
        // starting with text.
        if (("android.intent.action.SEND".equals(action)) && (type != null)) {
            if ("text/plain".equals(type))
            {
                if (saveTextToFile(activity, intent, ".txt"))
                    showDialog = true;
            }
            else if ("text/html".equals(type))
            {
                if (saveTextToFile(activity, intent, ".html"))
                    showDialog = true;
            }
            else {
                if ((type.startsWith("image/")) || (type.startsWith("video/")) || (type.startsWith("audio/")) || (type.startsWith("application/")))
                {
                    if (addStreamUri(activity, intent))
                        showDialog = true;
                }
            }
        }
        else {
            if (("android.intent.action.SEND_MULTIPLE".equals(action)) && (type != null) && (
                    (type.startsWith("text")) || (type.startsWith("image/")) || (type.startsWith("video/")) || (type.startsWith("audio/")) || (type.startsWith("application/")))) {
                if (addStreamUriList(activity, intent)) {
                    showDialog = true;
                }
            }
        }
        // requestCode lets the calling activity match the result of the opened screen.
        if (showDialog)
            AppUtils.startStackActivityForResult(activity, requestCode, MXStackActivity.class, OpenBinderFragment.class.getName(), null);
    }

    /**
     * Empty or missing text falls back to the stream extra. An IOException is logged and yields
     * false without touching the stored URIs.
     */
    private static boolean saveTextToFile(Context context, Intent intent, String suffix)
    {
        boolean ret = false;
        String extraText = intent.getStringExtra("android.intent.extra.TEXT");
        if (!TextUtils.isEmpty(extraText)) {
            List localUris = new ArrayList(1);
            try {
                // createTempFile adds a unique part between the share prefix and the suffix, so
                // repeated shares do not overwrite each other.
                File tempFile = File.createTempFile("share", suffix, context.getCacheDir());
                FileUtils.write(tempFile, (CharSequence) extraText);
                localUris.add(Uri.fromFile(tempFile));
            } catch (IOException e) {
                Logger.error("MXShareReceiveHelper", "Error when save text file.", e);
            }
            if (!localUris.isEmpty()) {
                MeetSessionState.getInstance().setUris(localUris);
                ret = true;
            }
        }
        else {
            ret = addStreamUri(context, intent);
        }
        return ret;
    }

    private static boolean addStreamUri(Context context, Intent intent) {
        boolean ret = false;
        Uri uri = (Uri)intent.getParcelableExtra("android.intent.extra.STREAM");
        if (uri != null) {
            List shareUris = new ArrayList(1);
            shareUris.add(uri);
            MeetSessionState.getInstance().setUris(shareUris);
            ret = true;
        }
        return ret;
    }

    private static boolean addStreamUriList(Context context, Intent intent) {
        boolean ret = false;
        ArrayList uris = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
        // A missing extra returns false, but an empty list is still stored and counts as success.
        if (uris != null) {
            MeetSessionState.getInstance().setUris(uris);
            ret = true;
        }
        return ret;
    }

    /**
     * Null-safe check that lets only SEND and SEND_MULTIPLE through.
     */
    private static boolean isShareIntent(Intent intent) {
        return (intent != null) && (
                ("android.intent.action.SEND".equals(intent.getAction())) || ("android.intent.action.SEND_MULTIPLE".equals(intent.getAction())));
    }
}
