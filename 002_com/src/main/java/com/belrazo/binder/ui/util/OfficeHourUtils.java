/*
 * Static helpers for office-hour checks that parse compact date and time strings and compare days,
 * all within a caller-supplied time zone. Parse failures are logged and become null returns.
 */
package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.vo.OfficeHourConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class OfficeHourUtils {
    private OfficeHourUtils() {
    }

    public static Calendar parseDate(String strDate, TimeZone timeZone) {

        // Expects eight digits, year then month then day; the returned Calendar holds midnight of
        // that day in timeZone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        sdf.setTimeZone(timeZone);
        try {
            Calendar cal = Calendar.getInstance(timeZone);
            cal.setTime(sdf.parse(strDate));
            return cal;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int getCurrentDayOfWeek(TimeZone timeZone) {
        Calendar cal = Calendar.getInstance(timeZone);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives 0 for
        // Sunday through 6 for Saturday.
        return cal.get(Calendar.DAY_OF_WEEK) - 1;
    }

    public static Calendar parseTime(String timeSlot, TimeZone timeZone) {
        // Only hours, minutes and seconds are parsed, so the Calendar's date part is the
        // formatter's default day, not today.
        SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
        sdf.setTimeZone(timeZone);
        try {
            Calendar cal = Calendar.getInstance(timeZone);
            cal.setTime(sdf.parse(timeSlot));
            return cal;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static long getDays(Calendar startDate, Calendar endDate) {
        long ret = 0;
        try {
            // convert truncates toward zero, so 47 hours between the instants counts as 1 day and
            // a negative span gives a negative count; any exception, including from null
            // arguments, leaves 0.
            ret = TimeUnit.DAYS.convert(endDate.getTimeInMillis() - startDate.getTimeInMillis(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static boolean isSameDay(Calendar calendar, OfficeHourConfig oh) {
        // Uses the same 0-for-Sunday numbering as getCurrentDayOfWeek, which the config's day
        // value must follow.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        return dayOfWeek == Integer.valueOf(oh.getDayOfWeek());
    }

}
