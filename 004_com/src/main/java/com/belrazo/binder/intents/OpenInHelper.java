package com.belrazo.binder.intents;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.R;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.AppUtils;

import java.io.File;
import java.net.URI;

/**
 * Helper class to support "open-in" intents via VIEW action intent.
 *
 */
public class OpenInHelper {
    public static void handleOpenInIntent(Context context, Intent intent) {
        if (!isViewAction(intent)) {
            return;
        }

        Uri uri = intent.getData();
        Logger.debug("MXOpenInHelper", "execute(), uri = " + uri);

        if (null == uri) {
            return;
        }

        String path = null;
        File file = null;
        if (uri.toString().startsWith("file://")) {
            URI ret = null;
            try {
                // URI.create throws IllegalArgumentException for a malformed string; the user then
                // sees a toast and nothing is passed on.
                ret = URI.create(uri.toString());
            } catch (IllegalArgumentException e) {
                Logger.error("MXOpenInHelper", "execute()", e);
                AppUtils.showToast(context, R.string.Failed_to_convert_uploaded_file_to_pages);
                return;
            }
            file = new File(ret);
            path = file.toString();
            Logger.debug("MXOpenInHelper", "execute(), file path: " + path);
            // Passes the original intent, not the path computed above, which is used only for
            // logging.
            FileHandler.handleFileIntent(context, intent);
        }
    }

    private static boolean isViewAction(Intent intent) {
        // Returns false both for a null intent and for any action other than ACTION_VIEW.
        return (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()));

    }
}
