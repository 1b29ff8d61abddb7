/*
 * Turns epoch-millisecond timestamps into date and time strings for display, and answers calendar
 * questions about them. The relative wording (Today, Tomorrow, Yesterday, a weekday) comes from
 * getDiffDay, which truncates both instants to local midnight and counts whole days between them.
 * isToday, isTomorrow, isYesterday, isInWeekly, isSameDay and the branches of formatDate all
 * compare its result. Formatting goes through Android's DateUtils.formatDateTime with the
 * application from ApplicationDelegate, and the 12/24-hour flag comes from
 * AndroidUtils.getSystemHourFormat. Every relative check reads the clock and the default time zone
 * at call time, so the same timestamp can render differently later.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.common.framework.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatUtil {

    private DateFormatUtil() {
    }

    /**
     * Joins the medium date, the user's time format and a separately formatted seconds part. The
     * seconds go straight after the time text, so a 24-hour format gives something like 15:07
     * followed by :09.
     */
    public static String getLocalDateTimeString(Context context) {
        SimpleDateFormat sdSeconds = new SimpleDateFormat(":ss");
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        // One captured instant feeds all three formatters, so the date, time and seconds parts
        // cannot straddle a second or midnight boundary.
        Date curTime = new Date(System.currentTimeMillis());
        return dateFormat.format(curTime) + " " + timeFormat.format(curTime)
                + sdSeconds.format(curTime);
    }

    /**
     * format time only.
     */
    public static String formatOnlyTime(long ms) {
        // Prints only the clock time, honouring the system 12/24-hour setting, and never checks
        // which day ms falls on.
        int flags = DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getSystemHourFormat(ApplicationDelegate.getInstance().getApplication()) | DateUtils.FORMAT_NUMERIC_DATE;
        return DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), ms, flags);
    }

    public static String formatTime(long ms) {
        // A timestamp from today shows just the time. Any other day falls through to
        // formatDateTime, which adds a Yesterday or Tomorrow label, a weekday or a date.
        if (DateUtils.isToday(ms)) {
            int flags = DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getSystemHourFormat(ApplicationDelegate.getInstance().getApplication()) | DateUtils.FORMAT_NUMERIC_DATE;
            return DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), ms, flags);
        }
        return formatDateTime(ms);
    }

    /**
     * format date and time.
     *
     * @return Today, Tomorrow or Yesterday with the time, the weekday with the time
     * within the last week, otherwise the date with the time.
     */
    public static String formatDateTime(long ms) {
        return formatDateTime(ms, true);
    }

    /**
     * Branches are tested in order, so a timestamp from yesterday gets the Yesterday label even
     * though it also falls in isInWeekly's range. With withWeek false, a time three days ago skips
     * the weekday form and shows an abbreviated date. Future days after tomorrow are never in
     * isInWeekly's range, which takes only negative day differences, so they also show a date.
     */
    public static String formatDateTime(long ms, boolean withWeek) {
        if (DateUtils.isToday(ms)) {
            int flags = DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getSystemHourFormat(ApplicationDelegate.getInstance().getApplication()) | DateUtils.FORMAT_NUMERIC_DATE;
            // The Today string resource is joined to the formatted time with a single space;
            // Tomorrow and Yesterday below follow the same pattern.
            return ApplicationDelegate.getString(R.string.Today) + " " + DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), ms, flags);
        } else if (isTomorrow(ms)) {
            int flags = DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getSystemHourFormat(ApplicationDelegate.getInstance().getApplication()) | DateUtils.FORMAT_NUMERIC_DATE;
            return ApplicationDelegate.getString(R.string.Tomorrow) + " " + DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), ms, flags);
        } else if (isYesterday(ms)) {
            int flags = DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getSystemHourFormat(ApplicationDelegate.getInstance().getApplication()) | DateUtils.FORMAT_NUMERIC_DATE;
            return ApplicationDelegate.getString(R.string.Yesterday) + " " + DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), ms, flags);
        } else if (isInWeekly(ms) && withWeek) {
            int flags = DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getSystemHourFormat(ApplicationDelegate.getInstance().getApplication()) | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NUMERIC_DATE;
            return DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), ms, flags);
        } else if (isThisYear(ms)) {
            // Same calendar year: the date and time with abbreviated month and weekday names, and
            // no year.
            int flags = DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getSystemHourFormat(ApplicationDelegate.getInstance().getApplication()) | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
            return DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), ms, flags);
        } else {
            // Other years add FORMAT_SHOW_YEAR and ask for the numeric date form.
            int flags = DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getSystemHourFormat(ApplicationDelegate.getInstance().getApplication()) | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NUMERIC_DATE;
            return DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), ms, flags);
        }
    }

    /**
     * format date.
     *
     * @param ms Date in millisecond.
     * @return Today, Tomorrow, Yesterday, the weekday within the last week,
     * otherwise the date.
     */
    public static String formatDate(long ms) {
        return formatDate(ms, false);
    }

    public static String formatDate(long ms, boolean showTime) {
        return formatDate(ms, showTime, true);
    }

    /**
     * Computes the day difference once and picks the wording from it. 0 gives the Today string, or
     * formatTime's time-only output when showTime is set. +1 and -1 give Tomorrow and Yesterday
     * with no time even when showTime is true. -2 to -6 give the weekday when withWeek is set.
     * Everything else gives an abbreviated date, with the year only outside the current year.
     */
    public static String formatDate(long ms, boolean showTime, boolean withWeek) {
        String dateStr;
        // Now is the from value and ms is the to value, so a positive result means ms lies in the
        // future; a time tomorrow at noon gives +1.
        long dayDiff = getDiffDay(System.currentTimeMillis(), ms);
        if (dayDiff == 0) {
            if (showTime) {
                dateStr = formatTime(ms);
            } else {
                dateStr = ApplicationDelegate.getString(R.string.Today);
            }
        } else if (dayDiff == 1) {
            dateStr = ApplicationDelegate.getString(R.string.Tomorrow);
        } else if (dayDiff == -1) {
            dateStr = ApplicationDelegate.getString(R.string.Yesterday);
        } else if (isInWeekly(ms) && withWeek) {
            dateStr = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), ms, DateUtils.FORMAT_SHOW_WEEKDAY);
        } else if (isThisYear(ms)) {
            dateStr = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), ms, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        } else {
            dateStr = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), ms, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NUMERIC_DATE);
        }
        return dateStr;
    }

    /**
     * format date.
     */
    public static String formatOOODate(long ms) {
        // The date with an abbreviated month is always produced. Today and tomorrow get their
        // label in front, separated by ", ". Yesterday and all other days get no prefix.
        String dateStr = DateUtils.formatDateTime(ApplicationDelegate.getContext(), ms, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        if (isToday(ms)) {
            dateStr = ApplicationDelegate.getString(R.string.Today) + ", " + dateStr;
        } else if (isTomorrow(ms)) {
            dateStr = ApplicationDelegate.getString(R.string.Tomorrow) + ", " + dateStr;
        }
        return dateStr;
    }

    /**
     * check the given time is passed.
     *
     * @param milliSeconds the given time with millisecond.
     * @return true if already passed, otherwise false.
     */
    public static boolean isPassed(long milliSeconds) {
        // Compares calendar dates only, field by field, in the default time zone. An earlier year
        // counts as passed; so does the same year with an earlier month, or the same year and
        // month with an earlier day. A moment earlier today returns false because the time of day
        // is ignored.
        Time time = new Time();
        time.set(milliSeconds);
        int passedYear = time.year;
        int passedMonth = time.month;
        int passedDay = time.monthDay;

        // The same Time object is reused, so from here on its fields hold the current date. The
        // given date's year, month and day were copied out above for that reason.
        time.set(System.currentTimeMillis());
        int curYear = time.year;

        if (passedYear < curYear) {
            return true;
        }

        if (passedYear == curYear) {
            if (passedMonth < time.month)
                return true;
        }

        if (passedYear == time.year && passedMonth == time.month) {
            if (passedDay < time.monthDay)
                return true;
        }

        return false;
    }

    /**
     * get weather the given time is this year.
     */
    public static boolean isThisYear(long when) {
        // Compares only the YEAR field of two calendars in the default zone, so any instant in the
        // current calendar year returns true.
        Calendar today = Calendar.getInstance();
        today.setTime(new Date(System.currentTimeMillis()));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(when);
        if (calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return true;
        }
        return false;
    }

    /**
     * get weather the given time when is tomorrow.
     */
    public static boolean isTomorrow(long when) {
        long dayDiff = getDiffDay(System.currentTimeMillis(), when);
        if (dayDiff == 1) {
            return true;
        }
        return false;
    }

    /**
     * get weather the given time when is yestoday.
     */
    public static boolean isYesterday(long when) {
        long dayDiff = getDiffDay(System.currentTimeMillis(), when);
        if (dayDiff == -1) {
            return true;
        }
        return false;
    }

    /**
     * get weather the given time when is today.
     */
    public static boolean isToday(long when) {
        long dayDiff = getDiffDay(System.currentTimeMillis(), when);
        if (dayDiff == 0) {
            return true;
        }
        return false;
    }

    /**
     * get weather the given time when is last seven days.
     */
    public static boolean isInWeekly(long when) {
        // Accepts day differences -1 through -6, the six days before today; today and all future
        // days return false. formatDateTime and formatDate test Yesterday first, so in those
        // methods the weekday form covers only -2 through -6.
        long dayDiff = getDiffDay(System.currentTimeMillis(), when);
        if (dayDiff > -7 && dayDiff < 0) {
            return true;
        }
        return false;
    }

    /**
     * get days between two timestamp.
     *
     * @param from the from timestamp.
     * @param to   the to timestamp.
     */
    public static long getDiffDay(long from, long to) {
        // Sets both instants to local midnight on one calendar, divides the millisecond gap by
        // 86,400,000 and rounds. Rounding instead of truncating absorbs days that are 23 or 25
        // hours long across a daylight-saving change: a 23-hour gap gives 0.958, which rounds to
        // 1. The result is signed, so a to value earlier than from gives a negative count; today
        // 10:00 against two days ago 23:59 gives -2.
        Calendar cal1 = Calendar.getInstance(Locale.getDefault());
        cal1.setTimeInMillis(from);
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MILLISECOND, 0);
        long fromTime = cal1.getTimeInMillis();

        // fromTime has already been read out, so reusing the calendar for the second instant loses
        // nothing.
        cal1.setTimeInMillis(to);
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MILLISECOND, 0);
        long toTime = cal1.getTimeInMillis();

        return Math.round((toTime - fromTime) / 86400000.0);
    }

    /**
     * To check weather two timestamp is same day.
     *
     * @param first  The first timestamp
     * @param second The second timestamp
     * @return true if two timestamp is same day, otherwise false.
     */
    public static boolean isSameDay(long first, long second) {
        // Only a difference of zero counts, so the order of the two arguments does not matter.
        long dayDiff = getDiffDay(first, second);
        if (dayDiff == 0) {
            return true;
        }
        return false;
    }

    public static String formatScheduleMeetDate(long ms) {
        // The date with year and abbreviated names, with no time and no relative wording.
        return DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), ms, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String formatDaysAgo(long currentTime, long previousTime) {

        final int MILLIS_TO_SEC = 1000;

        final int to_minutes = 60;

        final int to_hours = 60;

        final int to_days = 24;

        long milliseconds = currentTime - previousTime;

        // Counts whole 24-hour periods by integer division, not calendar days: a 47-hour gap gives
        // 1 and a 49-hour gap gives 2. A previousTime in the future makes the gap negative and
        // days zero or less, which also takes the first branch.
        int days = (int) (milliseconds / MILLIS_TO_SEC / to_minutes / to_hours / to_days);

        //if days between and current date < 2 days
        if (days < 2) {
            // Under two elapsed periods, the relative label-plus-time form from formatDateTime is
            // used.
            return formatDateTime(previousTime);
        } else {
            // The days_ago string resource is used as a format pattern, with days as its only
            // argument.
            return String.format(ApplicationDelegate.getString(R.string.days_ago), days);
        }
    }

    // fixed specific date time format
    public static Date formatDate(String str) {
        // Expects year-month-day followed by a 24-hour hour:minute, read in the default time zone.
        // Text that cannot be parsed prints the stack trace and yields null, so callers must check
        // for null.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = null;
        try {
            date = format.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * The zone's current offset from GMT, as "GMT+hh:mm".
     */
    public static String getTimeZoneOffset(TimeZone timeZone) {
        // getOffset includes any daylight-saving shift in effect at this moment. Sign and
        // magnitude are handled separately so negative offsets format correctly: -210 minutes
        // gives GMT-03:30, because 210/60 is 3 and 210%60 is 30.
        int offsetMinutes = timeZone.getOffset(System.currentTimeMillis()) / 60000;
        // Locale.US keeps the digits in ASCII whatever the device locale is.
        return String.format(Locale.US, "GMT%s%02d:%02d", offsetMinutes < 0 ? "-" : "+",
                Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60);
    }
}
