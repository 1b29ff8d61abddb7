/*
 * Tests whether target appears contiguously in source, checking only the run that starts at
 * source's first occurrence of target's first character; an empty target matches.
 */
package com.belrazo.binder.ui.widget.indexFastScrollView.utilities_fs;

public class StringMatcher {
    public static boolean match(String source, String target) {
        if (source == null || target == null) {
            return false;
        }
        if (target.length() > source.length()) {
            // target string cannot be contained in source string
            return false;
        }
        int i = 0;
        for (int i1 = 0; i1 < source.length() && i < target.length(); i1++) {
            if (target.charAt(i) == source.charAt(i1)) {
                i++;
            } else if (i > 0) {
                break;
            }
        }
        return (i == target.length());
    }

}
