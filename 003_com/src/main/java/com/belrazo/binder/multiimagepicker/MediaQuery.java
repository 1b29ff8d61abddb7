/*
 * Queries the device's external image store for the ID and file path of every image, newest first
 * by date taken.
 */
package com.belrazo.binder.multiimagepicker;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

public class MediaQuery {
    public static final String TAG = MediaQuery.class.getSimpleName();

    private MediaQuery() {}

    public static Cursor queryImages(Context context) {
        String[] projection = new String[] {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
        };

        // With no selection, every image is returned. ContentResolver.query can return null, and
        // bindCursor checks for that.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null, null,
                "datetaken DESC");
        return cursor;
    }

}
