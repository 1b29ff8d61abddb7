package com.belrazo.binder.util;

/**
 * File names made from user text.
 */
public class FileNameUtils {
    /** The text with each character that a file name cannot hold (/ \ : * ? " < > | and controls) as "_". */
    public static String toSafeFileName(String text) {
        if (text == null) {
            return "";
        }
        return text.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }
}
