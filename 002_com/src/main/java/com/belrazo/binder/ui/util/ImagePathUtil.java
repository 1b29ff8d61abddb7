package com.belrazo.binder.ui.util;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.net.URL;

/**
 * Turns image paths and addresses into Uris.
 */
public class ImagePathUtil {

    /**
     * A path with a scheme ({@code http:}, {@code content:}, {@code file:} …) is parsed as it is; a
     * plain file path becomes a {@code file:} Uri. Null for a null or empty path.
     */
    public static Uri toUri(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Uri uri = Uri.parse(path);
        if (TextUtils.isEmpty(uri.getScheme())) {
            return Uri.fromFile(new File(path));
        }
        return uri;
    }

    /**
     * Null for a null address.
     */
    public static Uri toUri(URL url) {
        if (url == null) {
            return null;
        }
        return toUri(url.toString());
    }
}
