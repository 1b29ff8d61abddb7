package com.belrazo.binder.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BoardResource;
import com.belrazo.binder.share2.OpenFileInTask;

/**
 * "Open with" for a chat feed: hands a binder file to another app through the "Open in" chooser.
 */
public class OpenWithUtils {

    /**
     * Downloads the resource when it has no local copy yet, then offers it (OpenFileInTask).
     */
    public static void openResource(Activity activity, BoardResource resource) {
        new OpenFileInTask(activity, resource).execute(false);
    }

    /**
     * Offers the file at the given URI, typed by the mime type of its name.
     */
    public static void openFile(Activity activity, Uri uri, String name) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(MimeUtils.getMimeType(name));
        activity.startActivity(Intent.createChooser(intent, ApplicationDelegate.getString(R.string.Open_in)));
    }
}
