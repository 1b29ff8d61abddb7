/*
 * Serves one fixed JPEG file in the app's temp folder through a content provider, so another app
 * can read or write it by URI. onCreate creates the empty file and notifies observers of the
 * cameraPicture URI. openFile recreates the file if it is missing and returns a read-write
 * descriptor, whatever URI or mode is passed. Query, insert, delete and update do nothing, and
 * getType decides the type from the URI path's extension alone.
 */
package com.belrazo.binder.ui.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Exposes the camera's output picture in the app's temp folder as a content URI.
 */
public class CameraPictureProvider extends ContentProvider {
    /**
     * Name of the single file that both onCreate and openFile build under the temp folder.
     */
    public static final String FILENAME = "taken_picture.jpg";
    /**
     * The %s is replaced with the package name to form the URI that onCreate notifies.
     */
    public static final String CONTENT_URI_PATTERN = "content://%s/cameraPicture";

    @Override
    public boolean onCreate() {
        try {
            File file = new File(ApplicationDelegate.getTempFolder(), FILENAME);
            if (file.exists() || !file.createNewFile()) {
                return false;
            }
            getContext().getContentResolver().notifyChange(
                    Uri.parse(String.format(CONTENT_URI_PATTERN, getContext().getPackageName())), null);
            return true;
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        try {
            File file = new File(ApplicationDelegate.getTempFolder(), FILENAME);
            // The file must exist before it is opened, because MODE_READ_WRITE without MODE_CREATE
            // does not create a missing file.
            if (!file.exists()) {
                file.createNewFile();
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
        // Reached only when an IOException or NullPointerException was caught above.
        return null;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // The path is lowercased first, so "/shot.JPG" gives "image/jpeg", while "/cameraPicture"
        // has no image extension and gives null.
        String path = uri.getPath().toLowerCase();
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
            return "image/jpeg";
        } else {
            return null;
        }
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
