package com.belrazo.binder.util;

import android.text.format.DateUtils;

/**
 * Shows a length of time given in milliseconds as h:mm:ss, or mm:ss under an hour.
 */
public class DurationFormatter {
    public static String format(long durationMs) {
        return DateUtils.formatElapsedTime(Math.max(0, durationMs) / 1000);
    }
}
