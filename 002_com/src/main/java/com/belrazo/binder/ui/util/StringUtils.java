package com.belrazo.binder.ui.util;

import android.util.Patterns;

/**
 * Small string helpers of the screens and the SDK.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /**
     * Null equals only null.
     */
    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.toString().equals(b.toString());
    }

    /**
     * The items' strings with the separator between them; "" for a null or empty list.
     */
    public static String join(Iterable<?> items, String separator) {
        if (items == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * "" for null, else the string itself.
     */
    public static String avoidNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * The part of an email address before '@' (the whole string when it has none).
     */
    public static String getEmailPrefix(String email) {
        if (email == null) {
            return "";
        }
        int at = email.indexOf('@');
        return at < 0 ? email : email.substring(0, at);
    }

    public static boolean isValidEmail(CharSequence email) {
        return !isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A full web address: http or https, then a valid URL.
     */
    public static boolean isWeblink(String s) {
        if (isEmpty(s)) {
            return false;
        }
        String lower = s.toLowerCase();
        return (lower.startsWith("http://") || lower.startsWith("https://")) && Patterns.WEB_URL.matcher(s).matches();
    }
}
