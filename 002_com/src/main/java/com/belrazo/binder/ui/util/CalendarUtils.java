/*
 * Wraps the Android calendar provider. Events are found, replaced and deleted by their location
 * string, which acts as the event's key. updateEvent finds the newest event with that location,
 * deletes it, then inserts a new event into the last calendar the provider lists and attaches a
 * 10-minute alert reminder. getGoogleCalendarID separately returns the first calendar of a
 * com.google account. formatDate and parseDate convert between epoch milliseconds and yyyy-MM-dd
 * strings in the default time zone.
 */
package com.belrazo.binder.ui.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.CalendarContract;

import com.belrazo.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CalendarUtils {

    private static final String logTag = "CalendarUtils";

    // Projection array.
    public static final String[] EVENT_PROJECTION = new String[] {
            CalendarContract.Calendars._ID, // 0
            CalendarContract.Calendars.ACCOUNT_NAME, // 1
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME // 2

    };

    /**
     * Calendar id that addEvent uses only when the provider lists no calendars at all.
     */
    private static long defaultCalendarId = 1;

    private CalendarUtils() {
    }

    /**
     * Returns the _ID of the first calendar whose account type is com.google, or 0 when there is
     * none; the cursor is closed on both paths.
     */
    public static long getGoogleCalendarID(Context context) {

        Cursor calCursor = context.getContentResolver().query(
                CalendarContract.Calendars.CONTENT_URI,
                EVENT_PROJECTION,
                "(" + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?)",
                new String[] { "com.google" },
                null);

        if (calCursor.moveToNext()) {
            long calendarId = calCursor.getLong(0);
            calCursor.close();
            return calendarId;
        }

        calCursor.close();

        return 0;
    }

    /**
     * Replaces rather than duplicates: an existing event with the same location is deleted first.
     * Calling twice with location L leaves one event for L, carrying the second call's values.
     */
    public static void updateEvent(Context context, long startDate, long endDate, String title, String description, String location, String rrule) {
        long preId = getEventIDByLocation(context, location);
        if (preId != -1) {
            deleteEvent(context, preId);
        }
        addEvent(context, startDate, endDate, title, description, location, rrule);
    }

    /**
     * @return eventId column or -1 if event not found
     */
    public static long getEventIDByLocation(Context context, String m_location) {

        Cursor c = null;
        c = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, CalendarContract.Events.EVENT_LOCATION
                + " = ?", new String[] {
                m_location
        }, null);

        if (c == null) {
            Log.e(logTag, "getEventIDByLocation(), query(CalendarContract.Events.CONTENT_URI, ...) returns null");
            return -1;
        }

        // With several matches only the last row is used. The equals check repeats the selection
        // in Java, and a missing _ID column also yields -1.
        if (c.getCount() > 0) {

            c.moveToLast();
            String location = c.getString(c.getColumnIndex(CalendarContract.Events.EVENT_LOCATION));
            if (m_location.equals(location)) {
                int eventIdx = c.getColumnIndex(CalendarContract.Events._ID);
                if (eventIdx != -1) {
                    long eventId = c.getLong(eventIdx);
                    c.close();
                    return eventId;
                }
            }
        }

        c.close();

        return -1;

    }

    /**
     * Returns true only when both the event and its reminder were inserted. The event goes into
     * the last calendar in the provider's list, or into defaultCalendarId when that list is empty;
     * a null cursor returns false before any insert.
     */
    private static boolean addEvent(Context context, long startDate, long endDate, String m_title, String m_desc, String m_location, String rule) {

        Cursor cursor;

        cursor = context.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"), null, null, null, null);

        long calId = defaultCalendarId;

        if (cursor == null) {
            Log.e(logTag, "getEventIDByLocation(), query(Uri.parse(CalenderURL), ...) returns null");
            return false;
        }

        // Example: calendars with ids 1, 3 and 7, listed in that order, give calId 7.
        if (cursor.getCount() > 0) {
            cursor.moveToLast();
            calId = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        cursor.close();

        TimeZone timeZone = TimeZone.getDefault();

        ContentValues values = new ContentValues();

        values.put(CalendarContract.Events.DTSTART, startDate);
        values.put(CalendarContract.Events.DTEND, endDate);
        values.put(CalendarContract.Events.TITLE, m_title);
        values.put(CalendarContract.Events.DESCRIPTION, m_desc);
        values.put(CalendarContract.Events.CALENDAR_ID, calId);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.EVENT_LOCATION, m_location);
        // Marks the event as having an alarm, matching the reminder row inserted below.
        values.put(CalendarContract.Events.HAS_ALARM, 1);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
        values.put(CalendarContract.Events.RRULE, rule);

        Uri uri = context.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), values);

        // set reminder
        if (uri != null) {

            long eventId;

            try {
                // The insert returns the new event's uri; its last segment is the numeric event id
                // that the reminder row must reference.
                eventId = Long.parseLong(uri.getLastPathSegment());

                ContentValues reminders = new ContentValues();
                reminders.put(CalendarContract.Reminders.EVENT_ID, eventId);
                // The alert fires 10 minutes before DTSTART.
                reminders.put(CalendarContract.Reminders.MINUTES, 10);
                reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                context.getContentResolver().insert(Uri.parse("content://com.android.calendar/reminders"), reminders);
                return true;
            } catch (SQLiteException e) {
                Log.e(logTag, "addEvent()", e);
                return false;
            }
        }
        return false;
    }

    /**
     * Deletes by row id. Failures of any kind are only logged, and the deleted-row count goes to
     * the debug log.
     */
    private static void deleteEvent(Context context, long m_eventId) {

        Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, m_eventId);
        int rows = 0;

        try {
            rows = context.getContentResolver().delete(deleteUri, null, null);
            Log.d(logTag, "Rows deleted: " + rows);

        } catch (Throwable e) {
            Log.e(logTag, "deleteEvent()", e);
        }
    }

    public static void deleteEventByLocation(Context context, final String location) {
        long eventId = getEventIDByLocation(context, location);
        deleteEvent(context, eventId);
    }

    /**
     * Builds yyyy-MM-dd in the default time zone. Calendar.MONTH is zero-based, hence the +1;
     * values under 10 get a leading zero, so month index 2 and day 7 give "03" and "07".
     */
    public static String formatDate(long millSec) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millSec);

        int iMonth = calendar.get(Calendar.MONTH) + 1;
        int iDay = calendar.get(Calendar.DAY_OF_MONTH);

        StringBuilder builder = new StringBuilder();

        builder.append(calendar.get(Calendar.YEAR));
        builder.append("-");
        builder.append(iMonth < 10 ? "0" + iMonth : iMonth);
        builder.append("-");
        builder.append(iDay < 10 ? "0" + iDay : iDay);

        return builder.toString();
    }

    /**
     * Inverse of formatDate: the month is made zero-based again and the time is set to local
     * midnight with milliseconds cleared, so equal date strings give equal Date values. Input
     * without three numeric dash-separated parts throws.
     */
    public static Date parseDate(String date) {
        String s[] = date.split("-");
        Calendar cal = Calendar.getInstance();
        cal.set(Integer.parseInt(s[0]), Integer.parseInt(s[1]) - 1, Integer.parseInt(s[2]), 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
