package com.belrazo.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;

/**
 * The IO helpers that IOUtilsCompat uses on API levels where Commons IO cannot run: plain java.io,
 * no java.nio.file.
 */
class LegacyIOUtils {

    private static final int BUFFER_SIZE = 4096;

    static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // quietly
        }
    }

    static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    static String toString(InputStream input, Charset encoding) throws IOException {
        return new String(toByteArray(input), encoding == null ? Charset.defaultCharset() : encoding);
    }

    static String toString(URI uri, Charset encoding) throws IOException {
        InputStream input = uri.toURL().openStream();
        try {
            return toString(input, encoding);
        } finally {
            closeQuietly(input);
        }
    }
}
