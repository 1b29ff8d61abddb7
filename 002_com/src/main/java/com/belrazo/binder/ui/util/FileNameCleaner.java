package com.belrazo.binder.ui.util;

/**
 * Makes a text usable as a file name.
 */
public class FileNameCleaner {

    /**
     * The name with each character that file systems refuse (control characters and
     * {@code " * / : < > ? \ |}) replaced by '_'.
     */
    public static String cleanFileName(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder cleaned = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 32 || c == 127 || "\"*/:<>?\\|".indexOf(c) >= 0) {
                cleaned.append('_');
            } else {
                cleaned.append(c);
            }
        }
        return cleaned.toString();
    }
}
