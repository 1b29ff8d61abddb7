package com.belrazo.isdk.util;

/**
 * String checks of the SDK core client that do not need android.text.
 */
public class TextUtils {

    /**
     * True for null or a sequence of length 0.
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
