package com.belrazo.binder.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as text in a given pattern.
 */
public class DateUtils2 {
    private static final String TIMESTAMP_PATTERN = "MM-dd-yyyy.HH.mm.ss";

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String format(long time, String pattern) {
        return format(new Date(time), pattern);
    }

    /** The current time, for names of things made now (a whiteboard, a clip). */
    public static String getTimestamp(Context context) {
        return format(new Date(), TIMESTAMP_PATTERN);
    }
}
