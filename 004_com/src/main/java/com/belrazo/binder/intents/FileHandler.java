/*
 * Takes a file URL from an intent, checks the file, and passes its path to a conversation picker
 * screen. handleFileIntent turns the intent's data URI into a File and requires that the file
 * exists. It then resolves the file to its canonical form and rejects it if it lies inside the
 * app's own data directory or reaches the size limit. Only a file that passes every check reaches
 * AppUtils.startStackActivity, with its absolute path stored under the open_in_file_path key.
 */
package com.belrazo.binder.intents;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MediaPickerActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.share.ConversationPickerFragment;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;


/**
 * A handler to handle file URL
 *
 */
public class FileHandler {
    /**
     * Files of 100,000,000 bytes or more count as too large, so exactly 100,000,000 is rejected
     * and 99,999,999 passes. If sizeOf throws IllegalArgumentException, the file is reported as
     * not too large.
     */
    private static boolean isFileTooLarge(File file) {
        try {
            long fileSize = org.apache.commons.io.FileUtils.sizeOf(file);
            long MaxSize = 100000000L;
            if (fileSize >= MaxSize) {
                return true;
            }
        } catch (IllegalArgumentException e) {
            Logger.error("MXFileHandler", "isExceedImportFileSize(), " + e);
        }
        return false;
    }

    private static boolean isInsideDir(File file, String dir) {
        if (dir == null) {
            return false;
        }
        try {
            String base = new File(dir).getCanonicalPath();
            String path = file.getCanonicalPath();
            // Comparing against the base plus a separator keeps a sibling such as /data/app2 from
            // matching the base /data/app, while the base itself still matches through equals.
            return path.equals(base) || path.startsWith(base + File.separator);
        } catch (IOException e) {
            Logger.error("MXFileHandler", "isInsideDir(), " + e);
            // Failing to resolve either path counts as being inside, so handleFileIntent rejects
            // the file rather than letting it through.
            return true;
        }
    }

    public static void handleFileIntent(Context context, Intent intent) {
        Logger.debug("MXFileHandler", "process(), intent: " + intent);
        if (null == intent) {
            return;
        }

        Uri url = intent.getData();
        Logger.debug("MXFileHandler", "process(), url = " + url);
        if (null == url) {
            return;
        }
        File file;
        try {
            // URI.create and the File(URI) constructor throw IllegalArgumentException for a
            // malformed URI or one that is not an absolute file URI, such as a content URI. Both
            // cases end here with nothing done.
            file = new File(URI.create(url.toString()));
        } catch (IllegalArgumentException e) {
            Logger.error("MXFileHandler", "process(), " + e);
            return;
        }
        if (!file.exists()) {
            Logger.error("MXFileHandler", "process(), file not exist");
            return;
        }

        try {
            // Canonicalising after the existence check resolves ".." segments and symbolic links,
            // so the data-directory test below sees the file's real location.
            file = file.getCanonicalFile();
        } catch (IOException e) {
            Logger.error("MXFileHandler", "process(), " + e);
            return;
        }

        if (isInsideDir(file, context.getApplicationInfo().dataDir)) {
            Logger.error("MXFileHandler", "process(), file not accessible");
            return;
        }

        if (isFileTooLarge(file)) {
            // The alert only appears when the context is a MediaPickerActivity; any other context
            // returns with no feedback.
            if (context instanceof MediaPickerActivity) {
                ((MediaPickerActivity) context).showAlert(R.string.Failed,
                        ApplicationDelegate.getString(R.string.You_have_exceeded_the_limit_on_file_size));
            }
            return;
        }

        Bundle args = new Bundle();
        args.putString("com.belrazo.binder.open_in_file_path", file.getAbsolutePath());

        AppUtils.startStackActivity(context, MXStackActivity.class, ConversationPickerFragment.class.getName(), args);
    }
}
