/*
 * Turns millisecond durations into localized hour and minute labels, and also extracts whole hours
 * or leftover minutes on their own. The minute part is always rounded up to the next whole minute,
 * while getHour and getMinute return zero for anything under one second.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;

import com.belrazo.binder.R;

public class DurationUtils {
    /**
     * ONE_SECOND, ONE_MINUTE, ONE_HOUR and ONE_DAY are lengths in milliseconds, while SECONDS,
     * MINUTES and HOURS count how many of the smaller unit fit in the next one.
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

    public static String format(Context context, long duration) {
        StringBuffer res = new StringBuffer();
        long d = 0;
        // Anything under a minute, including zero or negative input, is shown as 1 min.
        if (duration < ONE_MINUTE) {
            res.append(context.getString(R.string._min, 1));
            return res.toString();
        }
        if (duration >= ONE_SECOND) {

            d = duration / ONE_HOUR;
            if (d > 0) {
                duration = duration - d * ONE_HOUR;

                if (d > 1) {
                    res.append(context.getString(R.string._hrs, d));
                } else {
                    res.append(context.getString(R.string._hr, d));
                }
                res.append(' ');
            }

            // Leftover minutes round up: 3,720,001 ms leaves 120,001 ms after one hour, so the _hr
            // label for 1 is followed by the _mins label for 3. An exact hour leaves 0 and adds
            // the _min label for 0.
            if (duration % ONE_MINUTE == 0) {
                d = duration / ONE_MINUTE;
            } else {
                d = duration / ONE_MINUTE + 1;
            }

            if (d > 0) {
                if (d > 1) {
                    res.append(context.getString(R.string._mins, d));
                } else {
                    res.append(context.getString(R.string._min, d));
                }
            } else {
                res.append(context.getString(R.string._min, 0));
            }

            return res.toString();
        }

        return "";
    }

    public static String formatAsMinutes(Context context, long duration) {
        StringBuffer res = new StringBuffer();
        // getMinute drops whole hours, so 3,600,000 ms gives 0 and, like any value up to one, is
        // shown as 1 min.
        int d = getMinute(duration);
        if (d > 1) {
            res.append(context.getString(R.string._mins, d));
        } else {
            res.append(context.getString(R.string._min, 1));
        }
        return res.toString();
    }

    public static int getHour(long duration) {
        long d = 0;
        if (duration >= ONE_SECOND) {
            d = duration / ONE_HOUR;
        }
        return (int) d;
    }

    public static int getMinute(long duration) {
        long d = 0;
        if (duration >= ONE_SECOND) {
            // Hours are removed first, so only the minutes past the last whole hour are counted,
            // rounded up as in format.
            d = duration / ONE_HOUR;
            if (d > 0) {
                duration = duration - d * ONE_HOUR;
            }

            if (duration % ONE_MINUTE == 0) {
                d = duration / ONE_MINUTE;
            } else {
                d = duration / ONE_MINUTE + 1;
            }
        }

        return (int) d;
    }
}
