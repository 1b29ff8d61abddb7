package com.belrazo.binder.model.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Helpers that read names and extensions from uris and paths.
 */
public class FileUriUtil {
    /**
     * Get a file name from a Uri: its display name, or else the name in its _data path.
     *
     * @param context The context.
     * @param uri     The Uri to query.
     * @return the file name, or null if none was found
     */
    public static String getFileName(Context context, Uri uri) {
        String fileName = null;
        if (null != context && null != uri) {
            Cursor cursor = null;
            try {
                // Any exception, including a missing column index of -1, is caught. The result is
                // then null or whatever name was read before it.
                cursor = context.getContentResolver().query(uri, null, null, null, null, null);
                if (null != cursor && cursor.moveToFirst()) {
                    fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                    if (TextUtils.isEmpty(fileName)) {
                        // No display name, so fall back to the file path
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                        // We can only get its file name from its path.
                        fileName = getFileName(path);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != cursor) {
                    // The cursor is closed on every path, including after an exception.
                    cursor.close();
                }
            }
        }
        return fileName;
    }


    @Nullable
    public static String getMimeType(Context mContext, Uri uri) {
        String extension;

        //Check uri format to avoid null
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            //If scheme is a content
            final MimeTypeMap mime = MimeTypeMap.getSingleton();
            extension = mime.getExtensionFromMimeType(mContext.getContentResolver().getType(uri));
        } else {
            //If scheme is a File
            //This will replace white spaces with %20 and also other special characters. This will avoid returning null values on file name with spaces and special characters.
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());

        }

        return extension;
    }

    /**
     * This function will be used to fetch the filename from file's path
     *
     * @param path fullPath of the file
     * @return fileName
     */
    public static String getFileName(String path) {
        if (null == path) return null;
        int lastIndexSeparator = indexOfLastSeparator(path);
        // Splits on the last '/'. "a/b/c.txt" gives "c.txt", a string with no slash is returned
        // whole (index -1 + 1 = 0), and a trailing slash gives "".
        return path.substring(lastIndexSeparator + 1);
    }

    public static int indexOfLastSeparator(String filename) {
        if (filename == null) {
            return -1;
        } else {
            // Only '/' counts as a separator; '\' does not.
            int lastUnixPos = filename.lastIndexOf("/");
            return lastUnixPos;
        }
    }
}
