package com.belrazo.binder.ui.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;

import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns files into URIs other apps may open, and content URIs back into files.
 */
public class FileUriParser {
    private static final String TAG = "FileUriParser";

    /**
     * A file URI on old systems; from Android N on a content URI of the app's file provider.
     */
    public static Uri fileToUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".mxfileprovider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * The display name the content provider gives for the URI, or null.
     */
    public static String getFileNameFromContentUri(Uri uri, ContentResolver resolver) {
        if (uri == null || resolver == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getLastPathSegment();
        }
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Log.w(TAG, "getFileNameFromContentUri(), uri={}", uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The last segment of a name, so "docs/a.pdf" gives "a.pdf"; null when nothing usable is left
     * (null, empty, "." or "..").
     */
    public static String toSafeFileName(String name) {
        if (name == null) {
            return null;
        }
        name = new File(name).getName();
        return name.isEmpty() || ".".equals(name) || "..".equals(name) ? null : name;
    }

    /**
     * The path of a file holding the URI's content: the file itself for a file URI, else a copy in
     * the app's cache folder. Null when it can't be read.
     */
    public static String uriToCacheFilepath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        ContentResolver resolver = context.getContentResolver();
        String name = toSafeFileName(getFileNameFromContentUri(uri, resolver));
        if (name == null) {
            name = String.valueOf(System.currentTimeMillis());
        }
        File target = new File(context.getCacheDir(), name);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = resolver.openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return target.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "uriToCacheFilepath(), uri={}", uri, e);
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
