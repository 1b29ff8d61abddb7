/*
 * Keeps one device-calendar event per location string, through the CalendarContract provider.
 * saveEvent and deleteEventByLocation first resolve a calendar the app may write to into the
 * shared static calendarId. They then look the event up by its location with findEventId.
 * saveEvent updates the row it finds or inserts a new one, and each insert also adds a reminder.
 * Before any write, the code checks calendarId through isCalendarAvailable, and it logs failed
 * provider calls instead of throwing them.
 */
package com.belrazo.binder.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.TimeZone;

public class CalendarUtils {
    /**
     * Column order matters: resolveCalendarId reads index 0 as the calendar id. findEventId reuses
     * this projection on the events table and reads only the _ID column, by name.
     */
    public static final String[] CALENDAR_PROJECTION = new String[] {
            CalendarContract.Calendars._ID,           // 0
            CalendarContract.Calendars.ACCOUNT_NAME,  // 1
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME // 2
    };

    /**
     * Shared state: 0 means not yet resolved, Long.MIN_VALUE means no suitable calendar was found,
     * and a positive value is the cached id. resolveCalendarId queries again whenever the value is
     * not positive, so a missing calendar is looked up again on the next call.
     */
    private static long calendarId = 0L;
    /**
     * The location is set to infourl because that is the key findEventId matches on later. The
     * event uses the device's default time zone.
     */
    private static void insertEvent(Context ctx, long start,long end,String title,String description,String infourl){
        if (!isCalendarAvailable()) {
            return;
        }
        ContentResolver cr = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART,start);
        values.put(CalendarContract.Events.DTEND,end);
        values.put(CalendarContract.Events.TITLE,title);
        values.put(CalendarContract.Events.DESCRIPTION,description);
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.EVENT_LOCATION,infourl);
        try {
            Uri uri =cr.insert(CalendarContract.Events.CONTENT_URI, values);
            // The provider returns the new event's content uri, and its last path segment is the
            // row id the reminder must point to. A null uri or a non-numeric segment throws here
            // and is caught below, so no reminder is added.
            long rowId = Long.parseLong(uri.getLastPathSegment());
            //add reminder
            addReminder(ctx,rowId);
            Logger.debug("CalendarUtils","Rows added: "+rowId);
        } catch (Throwable e) {
            Logger.error("CalendarUtils", "addEvent()", e);
        }
    }

    /**
     * Works as an upsert keyed by location. An existing event in the chosen calendar whose
     * location equals infourl gets its times, title and description replaced, and its location and
     * reminders stay as they are. Otherwise a new event with a reminder is inserted.
     */
    public static void saveEvent(Context ctx, long start,long end, String title,String description,String infourl){
        resolveCalendarId(ctx);
        if (!isCalendarAvailable()) {
            return;
        }
        long rowId = findEventId(ctx,infourl);
        if (rowId!=-1){
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.DTSTART,start);
            values.put(CalendarContract.Events.DTEND,end);
            values.put(CalendarContract.Events.TITLE,title);
            values.put(CalendarContract.Events.DESCRIPTION,description);
            Uri updateUri = null;
            updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, rowId);
            try {
                ctx.getContentResolver().update(updateUri, values, null, null);
                Logger.debug("CalendarUtils","Rows updated: "+rowId);
            } catch (Throwable e) {
                Logger.error("CalendarUtils", "updateEvent()", e);
            }
        } else {
            insertEvent(ctx,start,end,title,description,infourl);
        }

    }

    private static void deleteEvent(Context ctx,long rowId){
        if (!isCalendarAvailable()) {
            return;
        }
        ContentValues values = new ContentValues();
        Uri deleteUri = null;
        deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, rowId);
        int rows =0;
        try {
            rows=ctx.getContentResolver().delete(deleteUri, null, null);
            Logger.debug("CalendarUtils","Rows deleted: "+rows);
        } catch (Throwable e) {
            Logger.error("CalendarUtils", "deleteEvent()", e);
        }
    }

    private static boolean isCalendarAvailable() {
        return calendarId != Long.MIN_VALUE;
    }

    /**
     * Picks the first calendar the provider returns with an access level of at least
     * CAL_ACCESS_CONTRIBUTOR. calendarId is set to Long.MIN_VALUE before the query, so it stays
     * marked unavailable if the cursor is null or empty.
     */
    private static void resolveCalendarId(Context ctx) {
        if (calendarId > 0) {
            return;
        }
        calendarId = Long.MIN_VALUE;
        Cursor cursor = ctx.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, CALENDAR_PROJECTION,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                calendarId = cursor.getLong(0);
            }
            cursor.close();
        }
    }

    public static void deleteEventByLocation(Context ctx,String infourl){
        // The calendar is resolved first so that findEventId searches the calendar the event was
        // written to.
        resolveCalendarId(ctx);
        if (!isCalendarAvailable()) {
            return;
        }
        deleteEvent(ctx, findEventId(ctx,infourl));
    }

    /**
     * Returns the _ID of the first event in calendarId whose location equals infoUrl exactly. It
     * returns -1 when nothing matches or the query returns no cursor.
     */
    public static long findEventId(Context ctx, String infoUrl) {
        resolveCalendarId(ctx);
        ContentResolver resolver = ctx.getContentResolver();
        Cursor cursor = resolver.query(CalendarContract.Events.CONTENT_URI, CALENDAR_PROJECTION, "(eventLocation = ?)" +
                        "AND (calendar_id = ?)", new String[]{infoUrl, String.valueOf(calendarId)}, null);
        if (cursor != null) {
            if (cursor.moveToNext()){
                long eventId = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events._ID));
                cursor.close();
                return eventId;
            }
            cursor.close();
            return -1;
        }else {
            return -1;
        }
    }

    private static void addReminder(Context ctx, long eventId) {
        if (!isCalendarAvailable()) {
            return;
        }
        ContentResolver cr = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        // Adds one alert, 15 minutes before the event. It runs inside insertEvent's try block, so
        // if this insert throws, the exception is logged there.
        values.put(CalendarContract.Reminders.MINUTES, 15);
        values.put(CalendarContract.Reminders.EVENT_ID, eventId);
        values.put(CalendarContract.Reminders.METHOD,
                CalendarContract.Reminders.METHOD_ALERT);
        cr.insert(CalendarContract.Reminders.CONTENT_URI,values);
    }
}
