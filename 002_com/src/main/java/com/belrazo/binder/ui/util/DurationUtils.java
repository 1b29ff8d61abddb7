/*
 * Turns a duration in milliseconds into short hour and minute text from string resources, and
 * extracts hour and minute counts. Leftover seconds always round the minutes up to the next whole
 * minute.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;

import com.belrazo.common.framework.R;

public class DurationUtils {

    /**
     * The ONE_ constants hold millisecond sizes; SECONDS, MINUTES and HOURS hold unit counts.
     */
    public static final long ONE_SECOND = 1000;
    public static final long SECONDS = 60;
    public static final long ONE_MINUTE = ONE_SECOND * 60;
    public static final long MINUTES = 60;
    public static final long ONE_HOUR = ONE_MINUTE * 60;
    public static final long HOURS = 24;
    public static final long ONE_DAY = ONE_HOUR * 24;

    private DurationUtils() {

    }

    /**
     * Anything under one minute reads as the singular _min text with 1. Longer durations take
     * whole hours out first, then the remaining minutes rounded up. For example, 3,661,000 ms is 1
     * hour plus 61,000 ms, giving the _hr text, a space, then 2 through _mins. Exactly two hours
     * leaves 0 minutes, so the text ends with the space.
     */
    public static String format(Context context, long duration) {
        StringBuffer sb = new StringBuffer();
        if (duration < ONE_MINUTE) {
            sb.append(context.getString(R.string._min, 1));
        } else if (duration < ONE_SECOND) {
            return "";
        } else {
            long hour = duration / ONE_HOUR;
            if (hour > 0) {
                duration -= (ONE_HOUR * hour);
                if (hour > 1) {
                    sb.append(context.getString(R.string._hrs, hour));
                } else {
                    sb.append(context.getString(R.string._hr, hour));
                }
                sb.append(' ');
            }
            long minute = duration % ONE_MINUTE == 0 ? (duration / ONE_MINUTE) : (duration / ONE_MINUTE + 1);
            if (minute > 0) {
                if (minute > 1) {
                    sb.append(context.getString(R.string._mins, minute));
                } else {
                    sb.append(context.getString(R.string._min, minute));
                }
            }
        }
        return sb.toString();
    }

    /**
     * getMinute leaves out whole hours, so 90 minutes gives 30. Both 0 and 1 minute show the
     * singular text with 1.
     */
    public static String formatAsMinutes(Context context, long duration) {
        StringBuffer sb = new StringBuffer();

        int minute = getMinute(duration);
        if (minute > 1) {
            sb.append(context.getString(R.string._mins, minute));
        } else {
            sb.append(context.getString(R.string._min, 1));
        }

        return sb.toString();
    }

    /**
     * Whole hours by truncation; anything under one second gives 0.
     */
    public static int getHour(long duration) {
        long hour = 0;
        if (duration >= ONE_SECOND) {
            hour = duration / ONE_HOUR;
        }

        return (int) hour;
    }

    /**
     * Minutes left after whole hours, rounded up: 61,000 ms gives 2, 3,600,000 gives 0, and
     * anything under one second gives 0.
     */
    public static int getMinute(long duration) {
        long minute = 0;
        if (duration >= ONE_SECOND) {
            long hours = duration / ONE_HOUR;
            if (hours > 0) {
                duration -= (ONE_HOUR * hours);
            }
            minute = duration % ONE_MINUTE == 0 ? (duration / ONE_MINUTE) : (duration / ONE_MINUTE + 1);
        }

        return (int) minute;
    }

}
