/*
 * Chooses Apache Commons IO IOUtils on API level 24 and higher and LegacyIOUtils below it. Each
 * call's arguments are passed through unchanged, and the result or exception comes from the chosen
 * class. The cutoff here is 24, while the file helpers use 26, so the two wrappers switch at
 * different Android versions.
 */
package com.belrazo.util;

import android.os.Build;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

/**
 * A wrapper class of Commons IOUtils that uses org.apache.commons.io.IOUtils on API level 24+,
 * and LegacyIOUtils on older API levels.
 */
public class IOUtilsCompat {
    public static void closeQuietly(Closeable closeable) {
        if (Build.VERSION.SDK_INT >= 24) {
            IOUtils.closeQuietly(closeable);
        } else {
            LegacyIOUtils.closeQuietly(closeable);
        }
    }

    /**
     * Reads the stream to its end into a new array and leaves the stream open for the caller to
     * close.
     */
    public static byte[] toByteArray(InputStream input) throws IOException {
        if (Build.VERSION.SDK_INT >= 24) {
            return IOUtils.toByteArray(input);
        } else {
            return LegacyIOUtils.toByteArray(input);
        }
    }

    public static String toString(InputStream input, Charset encoding) throws IOException {
        if (Build.VERSION.SDK_INT >= 24) {
            return IOUtils.toString(input, encoding);
        } else {
            return LegacyIOUtils.toString(input, encoding);
        }
    }

    public static String toString(URI uri, Charset encoding) throws IOException {
        if (Build.VERSION.SDK_INT >= 24) {
            return IOUtils.toString(uri, encoding);
        } else {
            return LegacyIOUtils.toString(uri, encoding);
        }
    }
}
