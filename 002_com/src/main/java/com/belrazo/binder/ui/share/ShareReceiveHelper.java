/*
 * Turns an incoming ACTION_SEND or ACTION_SEND_MULTIPLE intent into a list of URIs, stores it on
 * the ApplicationDelegate singleton, and only then opens OpenInFragment for a result. selectBinder
 * picks a handler by action and MIME type: shared text becomes either the URL itself or a
 * temporary cache file, while streams are passed on after dropping file URIs inside the app's own
 * data directory. Each handler returns whether it stored URIs, and the fragment is shown only when
 * one did, so the stored list is always set before the UI opens.
 */
package com.belrazo.binder.ui.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ShareReceiveHelper {
    private static final String TAG = "ShareReceiveHelper";

    private ShareReceiveHelper() {

    }

    /**
     * requestCode is passed through so the caller's onActivityResult can recognise the result;
     * intents with no MIME type or another action are ignored silently.
     */
    public static void selectBinder(Activity activity, int requestCode, Intent intent) {

        Log.d(TAG, "Share intent: " + intent);
        if (isShareIntent(intent)) {
            final String action = intent.getAction();
            final String type = intent.getType();

            if (Intent.ACTION_SEND.equals(action) && type != null) {

                if ("text/plain".equals(type)) { // plain text

                    if (ShareReceiveHelper.handleSharedText(activity, intent, ".txt")) {
                        UIDevice.showAdaptiveUIForResult(activity,
                                requestCode,
                                Navigator.getActivity(Navigator.STACK_ACTIVITY),
                                OpenInFragment.class.getName(),
                                null);
                    }
                } else if ("text/html".equals(type)) { // html text

                    if (ShareReceiveHelper.handleSharedText(activity, intent, ".html")) {
                        UIDevice.showAdaptiveUIForResult(activity,
                                requestCode,
                                Navigator.getActivity(Navigator.STACK_ACTIVITY),
                                OpenInFragment.class.getName(),
                                null);
                    }
                } else { // other media type

                    if (ShareReceiveHelper.handleSharedStream(activity, intent)) {
                        UIDevice.showAdaptiveUIForResult(activity,
                                requestCode,
                                Navigator.getActivity(Navigator.STACK_ACTIVITY),
                                OpenInFragment.class.getName(),
                                null);
                    }
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                // Only a non-null type is required here; every URI in the list is handled alike
                // whatever the type.
                if (ShareReceiveHelper.handleSharedStreams(activity, intent)) {
                    UIDevice.showAdaptiveUIForResult(activity,
                            requestCode,
                            Navigator.getActivity(Navigator.STACK_ACTIVITY),
                            OpenInFragment.class.getName(),
                            null);
                }
            }
        }
    }

    /**
     * Returns true after storing one URI: the parsed URL when the whole text matches a web URL,
     * otherwise a file holding the text. Text with words around a link is not a whole match, so it
     * is saved to a file.
     */
    private static boolean handleSharedText(Context context, Intent intent, String fileTypeSuffix) {
        // Extract text from intent
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null && Patterns.WEB_URL.matcher(sharedText).matches()) { // url text, share the url itself
            ApplicationDelegate.getInstance().setOpenInUris(
                    Arrays.asList(Uri.parse(sharedText)));
            return true;
        } else if (!TextUtils.isEmpty(sharedText)) { // plain text, create text file.
            List<Uri> textUris = new ArrayList<>(1);
            try {
                // Each call creates a new uniquely named file in the cache dir, so repeated shares
                // don't overwrite each other.
                final File tempFile = File.createTempFile("share", fileTypeSuffix, context.getCacheDir());
                FileUtils.write(tempFile, sharedText);
                textUris.add(Uri.fromFile(tempFile));
            } catch (IOException e) {
                Log.e(TAG, "Error when save text file.", e);
            }
            // If writing failed the list stays empty and the method returns false, so no UI is
            // shown.
            if (!textUris.isEmpty()) {
                ApplicationDelegate.getInstance().setOpenInUris(textUris);
                return true;
            }
        } else {
            // Null or empty text falls back to EXTRA_STREAM, so a text share carrying only an
            // attachment still works.
            return handleSharedStream(context, intent);
        }
        return false;
    }

    private static boolean handleSharedStream(Context context, Intent intent) {
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (uri != null && !isPrivateFileUri(context, uri)) {
            ArrayList<Uri> uriList = new ArrayList<>(1);
            uriList.add(uri);
            ApplicationDelegate.getInstance().setOpenInUris(uriList);
            return true;
        }
        return false;
    }

    private static boolean handleSharedStreams(Context context, Intent intent) {
        ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uriList != null) {
            ArrayList<Uri> acceptedUris = new ArrayList<>(uriList.size());
            for (Uri uri : uriList) {
                // Null entries pass this filter and are kept; only non-null file URIs under the
                // data directory are dropped. With three URIs of which one is private, two are
                // stored.
                if (uri == null || !isPrivateFileUri(context, uri)) {
                    acceptedUris.add(uri);
                }
            }
            // Fails only when every URI was filtered out; an empty input list is stored as empty
            // and returns true.
            if (acceptedUris.isEmpty() && !uriList.isEmpty()) {
                return false;
            }
            ApplicationDelegate.getInstance().setOpenInUris(acceptedUris);
            return true;
        }
        return false;
    }

    /**
     * Any non-file scheme, such as content, and a file URI without a path count as not private.
     */
    public static boolean isPrivateFileUri(Context context, Uri uri) {
        if (!"file".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        try {
            // Canonical paths resolve ".." segments and symbolic links, so a path climbing back
            // into the data directory is still caught.
            String filePath = new File(path).getCanonicalPath();
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            // Appending the separator stops a sibling directory whose name merely begins with the
            // data directory's name from passing the prefix test.
            return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            Log.e(TAG, "Error when resolve shared file path.", e);
            // An unresolvable path is treated as private, so the caller rejects it.
            return true;
        }
    }

    private static boolean isShareIntent(Intent intent) {
        return intent != null && (Intent.ACTION_SEND.equals(intent.getAction())
                || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()));
    }
}
