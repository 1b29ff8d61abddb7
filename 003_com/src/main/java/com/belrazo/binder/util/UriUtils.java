/*
 * Null-safe wrappers that turn a string or URL into an Android Uri, passing null through as null.
 */
package com.belrazo.binder.util;

import android.net.Uri;

import java.net.URL;

public class UriUtils {
    public static Uri toUri(String uriString) {
        if (uriString == null) {
            return null;
        } else {
            return Uri.parse(uriString);
        }
    }

    public static Uri toUri(URL url) {
        if (url == null) {
            return null;
        } else {
            return Uri.parse(url.toString());
        }
    }
}
