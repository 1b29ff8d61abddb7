package com.belrazo.binder.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Local files by path. The stream openers return null when the file cannot be opened, and the
 * callers check for it.
 */
public class LocalStorage {

    public static boolean fileExists(String path) {
        return path != null && new File(path).isFile();
    }

    /**
     * 0 when the file does not exist.
     */
    public static long getFileSize(String path) {
        if (path == null) {
            return 0;
        }
        return new File(path).length();
    }

    public static InputStream openInputStream(String path) {
        try {
            return new FileInputStream(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Creates the parent folders when they are missing, and replaces an existing file.
     */
    public static OutputStream openOutputStream(String path) {
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            return new FileOutputStream(file);
        } catch (IOException e) {
            return null;
        }
    }
}
