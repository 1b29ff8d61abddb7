/*
 * Imports files into the board of a conversation fragment. The source is either one file path from
 * an open-in action or a list of URIs received from another app's share. handleIntent takes at
 * most one of these per call and removes its key afterwards, so handling the same bundle a second
 * time imports nothing. A shared content URI is copied into the cache directory first, because the
 * board imports and uploads files only by path.
 */
package com.belrazo.binder.share2;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.MeetSessionState;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.conversation.AbsConversationFragment;
import com.belrazo.binder.widget.ProgressHud;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;


public class OpenInHelper {

    /**
     * Imports the file path or the shared URIs carried by the bundle, then removes them from it.
     */
    public static void handleIntent(Bundle intent, AbsConversationFragment fragment, Context context) {

        Log.d("OpenInHelper", "Check intent got: " + intent);
        if (intent == null) {
            return;
        }
        // The path key is checked first; if both keys are present, the URIs stay in the bundle
        // until a later call.
        if (intent != null && intent.containsKey("com.belrazo.binder.open_in_file_path")) {
            String filePath = intent.getString("com.belrazo.binder.open_in_file_path");
            openFilePath(filePath, fragment, context);
            intent.remove("com.belrazo.binder.open_in_file_path");
        } else if (intent != null && intent.containsKey("com.belrazo.binder.share_received_uris")) {
            ArrayList<Uri> uris = intent.getParcelableArrayList("com.belrazo.binder.share_received_uris");
            shareReceivedUris(uris, fragment, context);
            intent.remove("com.belrazo.binder.share_received_uris");
        }
    }

    private static void openFilePath(String filePath, AbsConversationFragment fragment, Context context) {
        Log.d("OpenInHelper", "doOpenIn(), filePath = " + filePath);
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        if (fragment == null) {
            return;
        }
        BoardBase pm = fragment.getBoard();
        if (pm != null) {
            ProgressHud.show(context, ApplicationDelegate.getString(R.string.Import_));
            // The same path is passed as both the first and third argument, with no page.
            pm.setPageProperty(filePath, (PageItem) null, filePath);
        }
    }

    /**
     * file: URIs are imported in place unless they lie inside the app's data directory. Other URIs
     * are first copied to a temp file in the cache dir, then uploaded into the meet's board. URIs
     * that yield no path are skipped.
     */
    private static void shareReceivedUris(List<Uri> uris, AbsConversationFragment fragment, Context context) {
        Log.d("OpenInHelper", "doShareReceived, uris = " + uris);
        if (fragment == null) {
            return;
        }
        BoardBase pm = fragment.getBoard();
        ProgressHud.show(context, ApplicationDelegate.getString(R.string.Import_));
        if (pm != null) {
            ContentResolver resolver = context.getContentResolver();

            for (Uri uri : uris) {
                String filePath = null;
                if (uri.getScheme().equals("file")) {
                    filePath = uri.getPath();
                    // Dropping paths under the app's own data directory stops a shared file URI
                    // from importing the app's private files.
                    if (isInAppDataDir(filePath, context)) {
                        Log.w("OpenInHelper", "Ignore file in app data dir: " + filePath);
                        filePath = null;
                    }
                } else {
                    // copy the content into a temp file so it can be imported by path
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String mimeExtension = mime.getExtensionFromMimeType(context.getContentResolver().getType(uri));
                    // For "image/png" the map gives "png" and the suffix becomes ".png". An
                    // unknown type gives null, and createTempFile then uses ".tmp".
                    String extension = mimeExtension != null ? "." + mimeExtension : null;
                    try {
                        // On an IOException the URI is skipped and the loop goes on with the next
                        // one.
                        File tempFile = File.createTempFile("share", extension, context.getCacheDir());
                        InputStream inputStream = resolver.openInputStream(uri);
                        org.apache.commons.io.FileUtils.copyInputStreamToFile(inputStream, tempFile);
                        filePath = tempFile.getAbsolutePath();
                    } catch (IOException e) {
                        Log.e("OpenInHelper", "Error when create temp file", e);
                    }
                }
                if (filePath != null) {
                    // Uploads go to the board held by MeetSessionState, not only to the fragment's
                    // board.
                    pm.uploadFile(filePath, null, 0L, MeetSessionState.getInstance().getBoard());
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. With dataDir
     * "/data/data/pkg", "/data/data/pkg/files/a" matches, but "/data/data/pkg2/a" does not because
     * of the appended separator. A path that cannot be resolved counts as inside, so it is
     * skipped.
     */
    private static boolean isInAppDataDir(String path, Context context) {
        if (path == null) {
            return false;
        }
        try {
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            Log.e("OpenInHelper", "Error when resolve file path", e);
            return true;
        }
    }
}
