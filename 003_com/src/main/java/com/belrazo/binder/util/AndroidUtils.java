/*
 * Static UI helpers. Device-class checks read boolean resources, and a customizer flag can force
 * tablet mode. Other helpers control the keyboard and soft input, tear down views, lock
 * orientation, route audio, check the process and telephony, format dates relative to the current
 * day and measure wrapped text. The device-class and keyboard helpers return false or do nothing
 * on a null Context. The audio, telephony, screen-size and time-format helpers use the application
 * context from ApplicationDelegate instead. lockOrientation keeps one static saved orientation, so
 * each lock must come before its matching unlock.
 */
package com.belrazo.binder.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.sdk.MXUICustomizer;


import java.util.Iterator;

public class AndroidUtils {
    /**
     * A null context gives false here and also from isTablet, so neither device class is reported
     * for it.
     */
    public static final boolean isPhone(Context context) {
        if (context == null)
            return false;
        return !isTablet(context);
    }

    public static final boolean isTablet(Context context) {
        if (context == null)
            return false;

        // The customizer's force-tablet flag overrides the resource value, so a forced tablet is
        // never reported as a phone.
        if (MXUICustomizer.isForceTablet())
            return true;

        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    public static final boolean isTwoPane(Context context) {
        if (context == null)
            return false;

        // Two panes need both a tablet and the is_two_panes resource, so a phone never reports two
        // panes even if that resource is true.
        return isTablet(context)
                && context.getResources().getBoolean(R.bool.is_two_panes);
    }

    /**
     * Reads a resource boolean rather than the live Configuration, so the answer follows whichever
     * resource set the system selected.
     */
    public static final boolean isLandscape(Context context) {
        if (context == null)
            return false;

        return context.getResources().getBoolean(R.bool.is_landscape);
    }

    public static final boolean isPortrait(Context context) {
        if (context == null)
            return false;

        return context.getResources().getBoolean(R.bool.is_portrait);
    }

    /** On a phone a popover page fills its own activity, so dismissing it finishes that activity. */
    public static final boolean shouldFinishOnDismiss(Context context) {
        return isPhone(context);
    }

    /**
     * Hides the soft keyboard attached to the view's window. HIDE_NOT_ALWAYS leaves it open if the
     * user opened it explicitly.
     */
    public static void hideKeyboard(Context ctx, View view) {
        if (ctx == null || view == null) {
            return;
        }

        ((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * SHOW_IMPLICIT marks the request as implicit, so a later HIDE_NOT_ALWAYS from hideKeyboard is
     * allowed to close it.
     */
    public static void showKeyboard(Context ctx, View view) {
        if (ctx == null || view == null) {
            return;
        }

        ((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Asks for the keyboard to be shown when this activity's window gets focus. A null activity is
     * ignored.
     */
    public static void setSoftInputState(Activity a) {
        if (a != null) {
            a.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        }
    }

    /**
     * Tears a view tree down. It detaches the background drawable's callback, drops ImageView
     * drawables, recurses into children and then empties each group.
     */
    public static void recycleView(View v) {
        if (v == null)
            return;

        // Clearing the callback stops the drawable from holding a reference back to this view.
        if (v.getBackground() != null) {
            v.getBackground().setCallback(null);
        }

        if (v instanceof ImageView) {
            ((ImageView) v).setImageDrawable(null);
        }

        boolean recycleChildren = true;

        // Children of adapter-backed views are left alone
        if (v instanceof AdapterView || v instanceof it.sephiroth.android.library.widget.AdapterView) {
            recycleChildren = false;
        }

        // Children are recycled before removeAllViews so each one still has its drawables cleared.
        // The loop can re-read getChildCount because nothing is removed until after it.
        if (v instanceof ViewGroup && recycleChildren) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) {
                recycleView(((ViewGroup) v).getChildAt(i));
            }
            ((ViewGroup) v).removeAllViews();
        }
    }

    /**
     * Holds the requested orientation saved by the last lock and restored by the next unlock. -1
     * equals SCREEN_ORIENTATION_UNSPECIFIED, so an unlock without a prior lock requests
     * unspecified.
     */
    private static int savedOrientation = -1;

    /**
     * Locking while the request is unspecified pins the current orientation but lets the sensor
     * flip within it. A landscape screen becomes SENSOR_LANDSCAPE and anything else
     * SENSOR_PORTRAIT.
     */
    public static void lockOrientation(boolean lock, Activity activity) {
        if (activity == null) {
            return;
        }

        int orientation = activity.getResources().getConfiguration().orientation;

        if (lock) {
            if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                savedOrientation = activity.getRequestedOrientation();
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            } else {
                // An activity that already requests a fixed orientation keeps it, and that value
                // is only saved for unlock. Locking twice saves the first lock's sensor value, so
                // the following unlock restores that value rather than unspecified.
                savedOrientation = activity.getRequestedOrientation();
            }
        } else {
            activity.setRequestedOrientation(savedOrientation);
        }
    }

    /**
     * Speaker on is paired with MODE_NORMAL and speaker off with MODE_IN_CALL. In both branches
     * the mode is set before the speaker flag.
     */
    public static void setSpeakerphone(boolean on) {
        AudioManager am = (AudioManager) ApplicationDelegate.getContext().getSystemService(
                Context.AUDIO_SERVICE);
        if (am != null) {
            if (on) {
                am.setMode(AudioManager.MODE_NORMAL);
                am.setSpeakerphoneOn(true);
            } else {
                am.setMode(AudioManager.MODE_IN_CALL);
                am.setSpeakerphoneOn(false);
            }
        }
    }

    public static boolean isSpeakerphoneOn2() {
        AudioManager am = (AudioManager) ApplicationDelegate.getContext().getSystemService(
                Context.AUDIO_SERVICE);
        return am.isSpeakerphoneOn();
    }

    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Scans the running processes for the entry whose pid matches this process and checks whether
     * its name ends in ":remote". It stops at the first pid match and returns false when no entry
     * matches.
     */
    public static boolean isRemoteProcess(Context context) {
        boolean isRemoteProcess = false;
        int pid = android.os.Process.myPid();
        ActivityManager activity_manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        Iterator<ActivityManager.RunningAppProcessInfo> procInfoIter = activity_manager
                .getRunningAppProcesses().iterator();
        while (procInfoIter.hasNext()) {
            ActivityManager.RunningAppProcessInfo proc_info = procInfoIter
                    .next();
            if (proc_info.pid == pid) {
                if (!TextUtils.isEmpty(proc_info.processName)
                        && proc_info.processName.endsWith(":remote")) {
                    isRemoteProcess = true;
                }
                break;
            }
        }
        return isRemoteProcess;
    }

    public static boolean hasTelephony() {
        PackageManager pm = ApplicationDelegate.getContext().getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Returns {width, height} in pixels for the default display, as Display.getSize reports them.
     */
    public static int[] getScreenSize() {
        WindowManager wm = (WindowManager) ApplicationDelegate.getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return new int[]{size.x, size.y};
    }

    /**
     * Shows the date only, abbreviated, adding the year when the timestamp falls in a different
     * calendar year than now. No SHOW_TIME flag is ever set, so the time of day never appears.
     */
    public static String formatTimestamp(Context context, long time) {
        Time now = new Time();
        Time target = new Time();
        target.set(time);
        now.setToNow();

        int flags = DateUtils.FORMAT_ABBREV_ALL;

        if (target.year != now.year) {
            flags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        } else {
            flags |= DateUtils.FORMAT_SHOW_DATE;
        }

        return DateUtils.formatDateTime(context, time, flags);
    }

    /**
     * Format time into human readable string.
     * <p/>
     * Only the time is shown if time is on the same date, otherwise the date
     * is shown, with the year if it is in another year.
     */
    public static String formatMessageTime(Context context, long time, boolean withDate) {
        Time now = new Time();
        Time target = new Time();
        target.set(time);
        now.setToNow();

        // NO_NOON_MIDNIGHT keeps 12:00 as a clock time rather than the words noon or midnight.
        // CAP_AMPM capitalises the AM/PM marker.
        int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_NOON_MIDNIGHT
                | DateUtils.FORMAT_CAP_AMPM;

        if (target.year != now.year) {
            flags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        } else if (target.yearDay != now.yearDay) {
            flags |= DateUtils.FORMAT_SHOW_DATE;
        } else {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        }

        // withDate forces both date and time on top of the earlier choice. For example, a same-day
        // message with withDate true shows date and time, not only the time.
        if (withDate) {
            flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        }

        return DateUtils.formatDateTime(context, time, flags);
    }

    /**
     * Today gives the time only. A time one calendar day away, as judged by isTomorrow or
     * isYesterday, gives a relative day phrase with the time. Anything else gives the date and the
     * time.
     */
    public static String formatRelativeTime(Context context, long time) {

        int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_NOON_MIDNIGHT
                | DateUtils.FORMAT_CAP_AMPM;

        if (DateUtils.isToday(time)) {
            return DateUtils.formatDateTime(context, time, flags | DateUtils.FORMAT_SHOW_TIME);
        }

        if (isTomorrow(time)
                || isYesterday(time)) {
            // DAY_IN_MILLIS is the smallest unit reported and WEEK_IN_MILLIS the span after which
            // an absolute date would be used. For inputs one day away, the day phrase applies.
            return DateUtils.getRelativeDateTimeString(
                    context, time, DateUtils.DAY_IN_MILLIS,
                    DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        }

        flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        return DateUtils.formatDateTime(context, time, flags);
    }

    /**
     * Estimates the line count of text wrapped at width pixels and textSize by breaking greedily
     * with breakText, then pairs that count with a line height. Breaks fall at character counts,
     * not word boundaries. text must not be null, and empty text gives zero lines.
     */
    public static Size measureTextLines(String text, float width, float textSize) {
        TextPaint paint = new TextPaint(
                Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setTextSize(textSize);

        int nbLines = 0;
        int pos = 0;
        final int textLen = text.length();
        // Each pass takes as many characters as fit from pos. For example, a width that fits 10
        // characters splits 25 characters into 10, 10 and 5, giving 3 lines.
        while (pos <= textLen - 1) {
            int measured = paint.breakText(text, pos, textLen, true, width, null);
            // at least one character a line, as a text layout does, so a width under one character ends
            pos += Math.max(measured, 1);
            nbLines++;
        }

        // Line height from the text bounds
        Rect rect = new Rect();
        // Bounds cover the whole string, so the height is the tallest glyph extent rather than the
        // line spacing.
        paint.getTextBounds(text, 0, textLen, rect);
        int lineHeight = rect.height();
        // For example, textSize 10 gives a floor of 12.0. A bounds height of 9 is then raised to
        // (int) 12.0 + 1 = 13.
        if (lineHeight < (textSize * 1.2)) {
            // At least text size * 1.2
            lineHeight = (int) (textSize * 1.2) + 1;
        }

        return new Size(nbLines, lineHeight);
    }

    /**
     * FORMAT_24HOUR or FORMAT_12HOUR
     */
    public static int getTimeFormatFlag() {

        return DateFormat.is24HourFormat(ApplicationDelegate.getContext()) ?
                DateUtils.FORMAT_24HOUR : DateUtils.FORMAT_12HOUR;
    }

    /**
     * Compares calendar fields in the default time zone. It returns true when the target's year
     * and month equal now's and its day of month is exactly one more than today's. Because the
     * check stays within one month, a month boundary gives false.
     */
    private static boolean isYesterday(long time) {
        Time target = new Time();
        target.set(time);
        int year = target.year;
        int month = target.month;
        int day = target.monthDay;
        target.setToNow();
        return ((year == target.year)
                && (month == target.month) && (day - 1 == target.monthDay));
    }

    /**
     * Returns true when year and month match now's and the target's day of month is exactly one
     * less than today's. Together with isYesterday it covers one day either side within the same
     * month.
     */
    private static boolean isTomorrow(long time) {
        Time target = new Time();
        target.set(time);
        int year = target.year;
        int month = target.month;
        int day = target.monthDay;
        target.setToNow();
        return ((year == target.year)
                && (month == target.month) && (day + 1 == target.monthDay));
    }

    /**
     * Builds a list adapter whose labels are the string resources in idsMap and whose item ids are
     * the map keys. For example, {5 -> a, 2 -> b} gives position 0 with id 2 and label b, and
     * position 1 with id 5 and label a.
     */
    public static ArrayAdapter<String> createResourceAdapter(Context context,
                                                             SparseIntArray idsMap) {
        int size = idsMap.size();
        // SparseIntArray returns keys in ascending order, and labels are added in the same index
        // order, so position i matches keys[i].
        final int[] keys = new int[size];
        for (int i = 0; i < size; i++) {
            keys[i] = idsMap.keyAt(i);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1) {
            // Lets selection listeners receive the map key as the item id instead of the position.
            @Override
            public long getItemId(int position) {
                return keys[position];
            }
        };
        for (int i = 0; i < size; i++) {
            adapter.add(context.getString(idsMap.valueAt(i)));
        }
        return adapter;
    }

    /**
     * Compares the current thread's id with the main looper thread's id, and logs both on every
     * call.
     */
    public static boolean isUIThread() {
        long currentThreadId = Thread.currentThread().getId();
        long mainThreadId = Looper.getMainLooper().getThread().getId();
        Logger.debug("AndroidUtils", "isUIThread currentThreadId=" + currentThreadId + " mainThreadId=" + mainThreadId);
        return (currentThreadId == mainThreadId);
    }
}
