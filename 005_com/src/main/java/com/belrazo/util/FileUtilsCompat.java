/*
 * Routes each file operation to Apache Commons IO FileUtils when the device runs API level 26 or
 * higher, and to LegacyFileUtils with the same arguments below that. Every method makes this
 * choice on each call by reading Build.VERSION.SDK_INT. The class holds no state, and each method
 * returns or throws whatever the chosen implementation returns or throws, so callers use one API
 * on every Android version.
 */
package com.belrazo.util;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

/**
 * A wrapper class of Commons FileUtils that uses org.apache.commons.io.FileUtils on API level 26+,
 * and LegacyFileUtils on older API levels.
 */

public class FileUtilsCompat {

    /**
     * An IOException from either branch, such as a missing source file, reaches the caller
     * unchanged.
     */
    public static void moveFile(File srcFile, File destFile) throws IOException {
        if (Build.VERSION.SDK_INT >= 26) {
            FileUtils.moveFile(srcFile, destFile);
        } else {
            LegacyFileUtils.moveFile(srcFile, destFile);
        }
    }

    /**
     * Reports failure through the boolean result rather than an exception. With Commons IO the
     * result is false when the file could not be deleted.
     */
    public static boolean deleteQuietly(File file) {
        if (Build.VERSION.SDK_INT >= 26) {
            return FileUtils.deleteQuietly(file);
        } else {
            return LegacyFileUtils.deleteQuietly(file);
        }
    }

    public static void copyFile(File srcFile, File destFile) throws IOException {
        if (Build.VERSION.SDK_INT >= 26) {
            FileUtils.copyFile(srcFile, destFile);
        } else {
            LegacyFileUtils.copyFile(srcFile, destFile);
        }
    }

    /**
     * preserveFileDate is passed through unchanged, while the two-argument overload above leaves
     * that choice to the chosen implementation's default.
     */
    public static void copyFile(File srcFile, File destFile, boolean preserveFileDate) throws IOException {
        if (Build.VERSION.SDK_INT >= 26) {
            FileUtils.copyFile(srcFile, destFile, preserveFileDate);
        } else {
            LegacyFileUtils.copyFile(srcFile, destFile, preserveFileDate);
        }
    }

    public static void forceDelete(File file) throws IOException {
        if (Build.VERSION.SDK_INT >= 26) {
            FileUtils.forceDelete(file);
        } else {
            LegacyFileUtils.forceDelete(file);
        }
    }

    public static long sizeOf(File file) {
        if (Build.VERSION.SDK_INT >= 26) {
            return FileUtils.sizeOf(file);
        } else {
            return LegacyFileUtils.sizeOf(file);
        }
    }

    /**
     * encoding is a charset name given as a String, and both branches receive it as is.
     */
    public static void write(File file, CharSequence data, String encoding) throws IOException {
        if (Build.VERSION.SDK_INT >= 26) {
            FileUtils.write(file, data, encoding);
        } else {
            LegacyFileUtils.write(file, data, encoding);
        }
    }

    /**
     * Under the Commons IO contract, append set to true adds data after the existing contents, and
     * false replaces them.
     */
    public static void write(File file, CharSequence data, String encoding, boolean append) throws IOException {
        if (Build.VERSION.SDK_INT >= 26) {
            FileUtils.write(file, data, encoding, append);
        } else {
            LegacyFileUtils.write(file, data, encoding, append);
        }
    }

    public static void writeByteArrayToFile(File file, byte[] data, boolean append) throws IOException {
        if (Build.VERSION.SDK_INT >= 26) {
           FileUtils.writeByteArrayToFile(file, data, append);
        } else {
            LegacyFileUtils.writeByteArrayToFile(file, data, append);
        }
    }

    /**
     * Turns a byte count into display text. With Commons IO, 1536 becomes "1 KB", because the
     * count is divided by 1024 and rounded down.
     */
    public static String byteCountToDisplaySize(long size) {
        if (Build.VERSION.SDK_INT >= 26) {
            return FileUtils.byteCountToDisplaySize(size);
        } else {
            return LegacyFileUtils.byteCountToDisplaySize(size);
        }
    }

    public static void copyInputStreamToFile(InputStream source, File destination) throws IOException {
        if (Build.VERSION.SDK_INT >= 26) {
            FileUtils.copyInputStreamToFile(source, destination);
        } else {
            LegacyFileUtils.copyInputStreamToFile(source, destination);
        }
    }

    /**
     * The returned stream is open, and the caller owns it and must close it.
     */
    public static FileOutputStream openOutputStream(File file) throws IOException {
        if (Build.VERSION.SDK_INT >= 26) {
           return FileUtils.openOutputStream(file);
        } else {
           return LegacyFileUtils.openOutputStream(file);
        }
    }

    /**
     * Reads the whole file into memory as one String decoded with the named charset.
     */
    public static String readFileToString(File file, String encoding) throws IOException {
        if (Build.VERSION.SDK_INT >= 26) {
            return FileUtils.readFileToString(file, encoding);
        } else {
            return LegacyFileUtils.readFileToString(file, encoding);
        }

    }
}
