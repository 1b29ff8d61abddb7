package com.belrazo.binder.ui.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.belrazo.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images down-sampled to about a requested size (files, content Uris and streams), with the
 * older client's sample-size rule.
 */
public class ImageResizer extends com.belrazo.binder.image.ImageResizer {

    private static final String TAG = "ImageResizer";

    public static Bitmap decodeFile(String filename, int reqWidth, int reqHeight) {
        return decodeSampledBitmapFromFile2(filename, reqWidth, reqHeight, false);
    }

    public static Bitmap decodeFile(String filename, int reqWidth, int reqHeight, boolean mutable) {
        return decodeSampledBitmapFromFile2(filename, reqWidth, reqHeight, mutable);
    }

    /**
     * Null when the Uri can't be read or decoded.
     */
    public static Bitmap decodeFile(ContentResolver resolver, Uri uri, int reqWidth, int reqHeight) {
        try {
            InputStream is = resolver.openInputStream(uri);
            if (is == null) {
                return null;
            }
            try {
                return decodeInputStream(is, reqWidth, reqHeight, false);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "decodeFile()", e);
            return null;
        }
    }

    /**
     * Reads the stream to its end (the caller closes it). Null when it can't be read or decoded.
     */
    public static Bitmap decodeInputStream(InputStream is, int reqWidth, int reqHeight, boolean mutable) {
        byte[] data;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            data = out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "decodeInputStream()", e);
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inMutable = mutable;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
