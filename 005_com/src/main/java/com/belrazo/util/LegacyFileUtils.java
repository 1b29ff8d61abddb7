package com.belrazo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * The file helpers that FileUtilsCompat uses on API levels where Commons IO cannot run: plain
 * java.io, no java.nio.file.
 */
class LegacyFileUtils {

    private static final long ONE_KB = 1024;
    private static final long ONE_MB = ONE_KB * ONE_KB;
    private static final long ONE_GB = ONE_KB * ONE_MB;

    static void moveFile(File srcFile, File destFile) throws IOException {
        if (!srcFile.exists()) {
            throw new FileNotFoundException("Source '" + srcFile + "' does not exist");
        }
        if (destFile.exists()) {
            throw new IOException("Destination '" + destFile + "' already exists");
        }
        if (!srcFile.renameTo(destFile)) {
            copyFile(srcFile, destFile);
            if (!srcFile.delete()) {
                deleteQuietly(destFile);
                throw new IOException("Failed to delete original file '" + srcFile + "' after copy to '" + destFile + "'");
            }
        }
    }

    static boolean deleteQuietly(File file) {
        if (file == null) {
            return false;
        }
        try {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        deleteQuietly(child);
                    }
                }
            }
            return file.delete();
        } catch (Exception ignored) {
            return false;
        }
    }

    static void copyFile(File srcFile, File destFile) throws IOException {
        copyFile(srcFile, destFile, true);
    }

    static void copyFile(File srcFile, File destFile, boolean preserveFileDate) throws IOException {
        if (!srcFile.exists()) {
            throw new FileNotFoundException("Source '" + srcFile + "' does not exist");
        }
        File parent = destFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Destination '" + parent + "' directory cannot be created");
        }
        InputStream input = new FileInputStream(srcFile);
        try {
            copyInputStreamToFile(input, destFile);
        } finally {
            LegacyIOUtils.closeQuietly(input);
        }
        if (preserveFileDate) {
            destFile.setLastModified(srcFile.lastModified());
        }
    }

    static void forceDelete(File file) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    forceDelete(child);
                }
            }
        }
        if (!file.delete()) {
            if (!file.exists()) {
                throw new FileNotFoundException("File does not exist: " + file);
            }
            throw new IOException("Unable to delete file: " + file);
        }
    }

    static long sizeOf(File file) {
        if (!file.exists()) {
            throw new IllegalArgumentException(file + " does not exist");
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    static void write(File file, CharSequence data, String encoding) throws IOException {
        write(file, data, encoding, false);
    }

    static void write(File file, CharSequence data, String encoding, boolean append) throws IOException {
        Charset charset = encoding == null ? Charset.defaultCharset() : Charset.forName(encoding);
        writeByteArrayToFile(file, data == null ? new byte[0] : data.toString().getBytes(charset), append);
    }

    static void writeByteArrayToFile(File file, byte[] data, boolean append) throws IOException {
        FileOutputStream out = openOutputStream(file, append);
        try {
            out.write(data);
        } finally {
            LegacyIOUtils.closeQuietly(out);
        }
    }

    static String byteCountToDisplaySize(long size) {
        if (size / ONE_GB > 0) {
            return size / ONE_GB + " GB";
        } else if (size / ONE_MB > 0) {
            return size / ONE_MB + " MB";
        } else if (size / ONE_KB > 0) {
            return size / ONE_KB + " KB";
        }
        return size + " bytes";
    }

    static void copyInputStreamToFile(InputStream source, File destination) throws IOException {
        FileOutputStream out = openOutputStream(destination);
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = source.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            LegacyIOUtils.closeQuietly(out);
            LegacyIOUtils.closeQuietly(source);
        }
    }

    static FileOutputStream openOutputStream(File file) throws IOException {
        return openOutputStream(file, false);
    }

    private static FileOutputStream openOutputStream(File file, boolean append) throws IOException {
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException("File '" + file + "' exists but is a directory");
            }
        } else {
            File parent = file.getParentFile();
            if (parent != null && !parent.mkdirs() && !parent.isDirectory()) {
                throw new IOException("Directory '" + parent + "' could not be created");
            }
        }
        return new FileOutputStream(file, append);
    }

    static String readFileToString(File file, String encoding) throws IOException {
        InputStream input = new FileInputStream(file);
        try {
            return LegacyIOUtils.toString(input, encoding == null ? Charset.defaultCharset() : Charset.forName(encoding));
        } finally {
            LegacyIOUtils.closeQuietly(input);
        }
    }
}
