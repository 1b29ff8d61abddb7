/*
 * Converts a string or URL into an Android Uri, returning null for null input instead of parsing
 * it.
 */
package com.belrazo.binder.util;

import android.net.Uri;

import java.net.URL;

/**
 *  Provide common method for URI
 */
public class UriUtils {

    public static Uri toUri(String uriStr) {
        if (uriStr == null) return null;
        return Uri.parse(uriStr);
    }

    public static Uri toUri(URL uri) {
        if (uri == null) return null;
        return Uri.parse(uri.toString());
    }
}
