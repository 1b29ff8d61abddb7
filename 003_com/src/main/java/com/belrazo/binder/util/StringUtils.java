package com.belrazo.binder.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtils {

    /**
     * @param string
     * @return true, if string is null or blank, false otherwise
     */
    public static boolean isEmpty(String string) {
        // Text that is only whitespace counts as empty, so "  " is empty here.
        return string == null || string.trim().length() == 0;
    }

    /**
     * @param string The string to check
     * @return true, if string is not null and not blank, false otherwise
     */
    public static boolean isNotEmpty(String string) {
        return !isEmpty(string);
    }

    /**
     * Returns the empty string if the given string is null or blank
     * 
     * @param string The string to check
     * @return The given string or empty string if the given string is null or blank
     */
    public static String nullToEmpty(String string) {
        // Blank strings are replaced too, so "  " becomes "".
        if (isEmpty(string)) {
            return "";
        } else {
            return string;
        }
    }

    /**
     * Compares two <code>CharSequence</code> objects, returning true if they represent the
     * same sequence of characters.
     * 
     * @param cs1 the first <code>CharSequence</code>, may be <code>null</code>
     * @param cs2 the second <code>CharSequence</code>, may be <code>null</code>
     * @return <code>true</code> if the <code>CharSequence</code>s are equal, case sensitive, or both <code>null</code>
     */
    public static boolean isEqual(final CharSequence cs1, final CharSequence cs2) {
        return cs1 == null ? cs2 == null : cs1.equals(cs2);
    }

    /**
     * A null or blank url is returned unchanged, and a blank encoding falls back to utf-8.
     * URLEncoder turns spaces into "+", and a literal plus becomes "%2B" first, so the replace
     * only rewrites spaces: "a b+c" gives "a%20b%2Bc".
     */
    public static String urlEncode(String url, String encoding) throws UnsupportedEncodingException {
        if (isEmpty(url)) {
            return url;
        }

        String ret = null;
        encoding = isEmpty(encoding) ? "utf-8" : encoding;

        try {
            ret = URLEncoder.encode(url, encoding);

            // Replace all + with %20
            ret = ret.replaceAll("\\+", "%20");

        } catch (UnsupportedEncodingException e) {
            throw e;
        }

        return ret;
    }

    public static float parseFloatOrZero(String s) {
        return parseFloat(s, 0);
    }

    /**
     * Returns the fallback for null or unparsable text. Float.parseFloat trims surrounding
     * whitespace and accepts values such as "NaN" and "Infinity".
     */
    public static float parseFloat(String s, float or) {
        if (null == s) {
            return or;
        }

        float ret;
        try {
            ret = Float.parseFloat(s);
        } catch (NumberFormatException e) {
            ret = or;
        }

        return ret;
    }

    public static String emptyString() {
        return "";
    }

}
