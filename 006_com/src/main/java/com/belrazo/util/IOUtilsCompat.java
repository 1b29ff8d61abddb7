/*
 * Routes four I/O helpers by the running Android API level: on Nougat or later each call goes to
 * Apache Commons IO's IOUtils, below it to LegacyIOUtils with the same arguments, keeping no
 * state.
 */
package com.belrazo.util;

import android.os.Build;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

public class IOUtilsCompat {

    public static void closeQuietly(Closeable closeable) {
        // VERSION_CODES.N is API level 24; every method below repeats this check on each call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            IOUtils.closeQuietly(closeable);
        } else {
            LegacyIOUtils.closeQuietly(closeable);
        }
    }

    public static byte[] toByteArray(InputStream input) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return IOUtils.toByteArray(input);
        } else {
            return LegacyIOUtils.toByteArray(input);
        }
    }

    public static String toString(InputStream input,
                                  Charset encoding) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return IOUtils.toString(input, encoding);
        } else {
            return LegacyIOUtils.toString(input, encoding);
        }
    }

    /**
     * On the Commons IO branch, the URI's content is read and decoded with the given charset.
     */
    public static String toString(URI uri, Charset encoding) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return IOUtils.toString(uri, encoding);
        } else {
            return LegacyIOUtils.toString(uri, encoding);
        }
    }
}
