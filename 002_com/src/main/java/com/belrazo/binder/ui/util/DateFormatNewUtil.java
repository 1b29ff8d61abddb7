/*
 * Turns millisecond timestamps into short, locale-aware labels relative to the current day, using
 * Android DateUtils plus the app's Today, Tomorrow and Yesterday strings. Every relative decision
 * goes through getDiffDay, which compares calendar midnights in the default time zone, so tomorrow
 * means the next calendar day rather than the next 24 hours. formatTime and formatDateTime include
 * the clock time, with the hour style taken from AndroidUtils.getSystemHourFormat, while
 * formatDate gives date-only labels. The overloads only fill in defaults for the flag arguments.
 */
package com.belrazo.binder.ui.util;

import android.text.format.DateUtils;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.common.framework.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatNewUtil {
    private DateFormatNewUtil() {
    }

    public static String formatTime(long time) {
        // Without showTime, even a timestamp from today goes to formatDateTime and gets the Today
        // prefix.
        return formatTime(time,false);
    }


    public static String formatTime(long time,boolean showTime) {
        // Only today's timestamps with showTime set get the bare time; every other case falls
        // through to formatDateTime with its defaults.
        if (DateUtils.isToday(time) && showTime) {
            int flags = AndroidUtils.getSystemHourFormat(ApplicationDelegate.getInstance().getApplication()) |
                    DateUtils.FORMAT_SHOW_TIME |
                    DateUtils.FORMAT_NUMERIC_DATE;

            return DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), time, flags);
        } else {
            return formatDateTime(time);
        }
    }

    public static String formatDateTime(long time) {
        // Defaults both showToday and showDay to true; the two-argument overload below always sets
        // showToday true.
        return formatDateTime(time, true);
    }

    public static String formatDateTime(long time,boolean showDay) {
        return formatDateTime(time, true, showDay);
    }

    public static String formatDateTime(long time, boolean showToday,boolean showDay) {
        String ret = "";
        // Branches are checked in order, so the weekday branch only sees timestamps two to six
        // days back, because today, tomorrow and yesterday are taken first. Example: for a
        // timestamp three days ago getDiffDay gives -3, isInWeekly is true, and with showDay the
        // result is the weekday name, a comma and the time.
        if (DateUtils.isToday(time)) {
            int flags = AndroidUtils.getSystemHourFormat(ApplicationDelegate.getInstance().getApplication()) |
                    DateUtils.FORMAT_SHOW_TIME |
                    DateUtils.FORMAT_NUMERIC_DATE;
            if(showToday){
                ret = ApplicationDelegate.getString(R.string.Today) + ", " + DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), time, flags);
            }else{
                ret = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), time, flags);
            }
        } else if (isTomorrow(time)) {
            int flags = AndroidUtils.getSystemHourFormat(ApplicationDelegate.getInstance().getApplication()) |
                    DateUtils.FORMAT_SHOW_TIME |
                    DateUtils.FORMAT_NUMERIC_DATE;
            ret = ApplicationDelegate.getString(R.string.Tomorrow) + ", " + DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), time, flags);
        }else if (isYesterday(time)) {
            int flags = AndroidUtils.getSystemHourFormat(ApplicationDelegate.getInstance().getApplication()) |
                    DateUtils.FORMAT_SHOW_TIME |
                    DateUtils.FORMAT_NUMERIC_DATE;
            ret = ApplicationDelegate.getString(R.string.Yesterday) + ", " + DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), time, flags);
        } else if (isInWeekly(time) && showDay) {
            String day = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), time, DateUtils.FORMAT_SHOW_WEEKDAY);
            int flags = AndroidUtils.getSystemHourFormat(ApplicationDelegate.getInstance().getApplication()) |
                    DateUtils.FORMAT_SHOW_TIME;
            ret = day + ", " + DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), time, flags);
        } else if (isThisYear(time)) {
            int flags = AndroidUtils.getSystemHourFormat(ApplicationDelegate.getInstance().getApplication()) |
                    DateUtils.FORMAT_SHOW_TIME |
                    DateUtils.FORMAT_SHOW_DATE |
                    DateUtils.FORMAT_ABBREV_ALL;

            ret = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), time, flags);
        } else {
            int flags = AndroidUtils.getSystemHourFormat(ApplicationDelegate.getInstance().getApplication()) |
                    DateUtils.FORMAT_SHOW_TIME |
                    DateUtils.FORMAT_SHOW_DATE |
                    DateUtils.FORMAT_SHOW_YEAR |
                    DateUtils.FORMAT_ABBREV_ALL;
            ret = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), time, flags);
        }
        return ret;
    }

    public static String formatDate(long time) {
        // Expands to formatDate(time, false, true, false): today shows only the Today label, the
        // weekday form is allowed, and other years use the abbreviated date with the year.
        return formatDate(time, false,false);
    }

    public static String formatDate(long time,boolean showToday,boolean showDay) {
        return formatDate(time , showToday ,true , showDay);
    }

    public static String formatDate(long time,boolean showToday,boolean showWeek , boolean showDay) {
        String ret = "";
        // The current time goes first, so diffDay is positive for future timestamps: 1 is
        // tomorrow, -1 yesterday, 0 today.
        long diffDay = getDiffDay(System.currentTimeMillis(), time);
        if (diffDay == 0) {
            if(showToday) {
                // formatTime with showTime set prints the clock time alone, since the timestamp is
                // today here.
                ret = formatTime(time,true);
            }else {
                ret = ApplicationDelegate.getString(R.string.Today);
            }
        }else if(diffDay == 1){
            ret = ApplicationDelegate.getString(R.string.Tomorrow);
        } else if(diffDay == -1){
            ret = ApplicationDelegate.getString(R.string.Yesterday);
        }else if (isInWeekly(time) && showWeek) {
            int flags = DateUtils.FORMAT_SHOW_WEEKDAY;
            ret = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), time, flags);
        } else if (isThisYear(time)) {
            int flags = DateUtils.FORMAT_SHOW_DATE |
                    DateUtils.FORMAT_ABBREV_ALL;
            ret = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), time, flags);
        } else {
            int flags;
            // showDay only matters for timestamps outside the current year: true picks the numeric
            // date flags, false the abbreviated date with the year.
            if(showDay)
                flags = DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_NUMERIC_DATE;
            else
                flags = DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_SHOW_YEAR |
                        DateUtils.FORMAT_ABBREV_ALL;
            ret = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), time, flags);
        }
        return ret;
    }

    public static boolean isThisYear(long time) {
        Calendar calendarNow = Calendar.getInstance();
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        calendarNow.setTime(curDate);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        return cal.get(Calendar.YEAR) == calendarNow.get(Calendar.YEAR);
    }

    public static boolean isTomorrow(long time) {
        long diffDay = getDiffDay(System.currentTimeMillis(), time);
        return diffDay == 1;
    }

    public static boolean isYesterday(long time) {
        long diffDay = getDiffDay(System.currentTimeMillis(), time);
        return diffDay == -1;
    }

    public static boolean isToday(long time) {
        long diffDay = getDiffDay(System.currentTimeMillis(), time);
        return diffDay == 0;
    }

    public static boolean isInWeekly(long time) {
        long diffDay = getDiffDay(System.currentTimeMillis(), time);
        // True only for diffDay from -6 to -1, the six calendar days before today; future dates
        // never qualify.
        if (diffDay > -7 && diffDay < 0)
            return true;
        else
            return false;
    }

    /**
     * Returns the days from pastTime's midnight to nowTime's midnight, so a later nowTime gives a
     * positive count. Example: with pastTime Monday 23:00 and nowTime Tuesday 01:00 the midnights
     * are one day apart and the result is 1, though only two hours separate the instants.
     */
    public static long getDiffDay(long pastTime, long nowTime) {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(pastTime);
        // Clearing the time-of-day fields puts each instant at the start of its own day, so only
        // the calendar date counts.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long pastTimeTemp = cal.getTimeInMillis();


        cal.setTimeInMillis(nowTime);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long nowTimeTemp = cal.getTimeInMillis();

        // rounded, since a day across a DST change is 23 or 25 hours long
        long days = Math.round((nowTimeTemp - pastTimeTemp) / (double) (24 * 60 * 60 * 1000));
        return days;
    }

}
