/*
 * Static helpers for an Android UI layer. Form-factor and orientation queries read boolean
 * resources. Date, time and clip-length formatters build DateUtils flag sets from how far a
 * timestamp lies from now. Other groups handle permissions, bitmap decode, rotate and save, and
 * network checks that show an MXAlertDialog; a Retry tap there reaches the caller through
 * RetryConfirmListener and RetryRunnable. Two static fields carry state across calls, so each pair
 * must run in order: savedOrientation joins lockScreenRotation(true) to the later
 * lockScreenRotation(false), and speakerWasOn joins turnoffSpeaker to resetSpeaker. The popup
 * builders dim the activity window through backgroundAlpha.
 */
package com.belrazo.binder.ui.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.Manifest;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.telephony.TelephonyManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Base64;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.notification.MXRemoteNotificationService;
import com.belrazo.binder.util.Size;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class AndroidUtils {
    private static final String LOG_TAG = "AndroidUtils";
    /**
     * Requested orientation captured by lockScreenRotation(true) and written back by
     * lockScreenRotation(false). It starts at -1, which is SCREEN_ORIENTATION_UNSPECIFIED.
     */
    private static int savedOrientation = -1;

    /**
     * A null context reports neither phone nor tablet, because this returns false before
     * delegating to isTablet.
     */
    public static final boolean isPhone(final Context context) {
        if (context == null) {
            return false;
        }

        return !isTablet(context);
    }

    /**
     * MXUICustomizer.isForceTablet() overrides the resource. Otherwise R.bool.is_tablet decides,
     * and its value is resolved for the current configuration like any other resource.
     */
    public static final boolean isTablet(final Context context) {
        if (context == null) {
            return false;
        }

        if (MXUICustomizer.isForceTablet()) {
            return true;
        }

        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Two-pane mode needs both a tablet, the forced-tablet case included, and R.bool.is_two_panes
     * set to true.
     */
    public static final boolean isTwoPaneMode(final Context context) {
        if (context == null) {
            return false;
        }

        return isTablet(context) && context.getResources().getBoolean(R.bool.is_two_panes);
    }

    /**
     * Reads a resource flag rather than Configuration.orientation, so the answer follows the
     * resource values chosen for the current configuration. A null context gives false.
     */
    public static final boolean isLandscape(final Context context) {
        if (context == null) {
            return false;
        }

        return context.getResources().getBoolean(R.bool.is_landscape);
    }

    public static final boolean isPortrait(final Context context) {
        if (context == null) {
            return false;
        }

        return context.getResources().getBoolean(R.bool.is_portrait);
    }

    /**
     * Only the view's window token is used, so any attached view in the same window will do.
     * HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED on screen.
     */
    public static void hideSoftKeyboard(final Context context, final View editText) {
        if (context == null || editText == null) {
            return;
        }

        Log.d(LOG_TAG, "hideSoftKeyboard()");
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * SHOW_IMPLICIT is a soft request aimed at the given view, so the system may decline to show
     * the keyboard.
     */
    public static void showSoftKeyboard(final Context context, final View editText) {

        if (context == null || editText == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Sets the window's soft input mode instead of asking InputMethodManager, so the window shows
     * the keyboard according to that mode rather than through an immediate request.
     */
    public static void showSoftKeyboard(Activity activity) {
        if (activity != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Walks a view tree depth-first so that its drawables stop holding references to the views. It
     * clears background callbacks, removes ImageView images, unbinds each child and then empties
     * each ViewGroup. A null view is ignored.
     */
    public static void unbindDrawables(final View pageContainer) {
        if (pageContainer == null) {
            return;
        }

        // Reset background image
        if (pageContainer.getBackground() != null) {
            // Clearing the callback stops the drawable from pointing back at this view for
            // invalidation.
            pageContainer.getBackground().setCallback(null);
        }

        // Reset image
        if (pageContainer instanceof ImageView) {
            ((ImageView) pageContainer).setImageDrawable(null);
        }

        // Loop thru child views if the current child view is a view group
        boolean isAdapterView = false;

        // Skip unreference to any content in adapter view, let the adapter handle that
        if (pageContainer instanceof AdapterView || pageContainer instanceof it.sephiroth.android.library.widget.AdapterView) {
            // Both the framework AdapterView and the library AdapterView count here. Their
            // children belong to the adapter, and AdapterView does not support removeAllViews.
            isAdapterView = true;
        }

        if (pageContainer instanceof ViewGroup && !isAdapterView) {
            final ViewGroup viewGroup = (ViewGroup) pageContainer;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                unbindDrawables(viewGroup.getChildAt(i));
            }

            // The group is emptied only after every child has been unbound, so the loop above
            // still sees all of them.
            viewGroup.removeAllViews();
        }
    }

    /**
     * With enable true and no orientation requested yet, the activity is locked to the side it
     * currently shows, still flipping between the two directions of that side. An activity that
     * already requests an orientation is left as it is. In both cases the prior request is kept in
     * savedOrientation, and enable false writes it back.
     */
    public static void lockScreenRotation(boolean enable, Activity activity) {
        if (activity == null) {
            return;
        }

        final int orientation = activity.getResources().getConfiguration().orientation;
        if (enable) {
            // -1 is SCREEN_ORIENTATION_UNSPECIFIED. Only in that case does the activity follow the
            // device freely and need locking.
            if (activity.getRequestedOrientation() == -1){

                savedOrientation = activity.getRequestedOrientation();

                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    /**** Lock to landscape, still following the sensor between the two landscape directions ****/
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }else{
                    /**** Lock to portrait, still following the sensor between the two portrait directions ****/
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            }else {
                // Saving the existing request means the later unlock restores that request rather
                // than an older saved value.
                savedOrientation = activity.getRequestedOrientation();
            }
        } else {
            // Without an earlier lock this writes -1, the unspecified orientation.
            activity.setRequestedOrientation(savedOrientation);
        }
    }

    // Check if the device is in a VoIP call with audio routed to the earpiece.
    public static boolean isAudioRouteToEarpiece(final Context context) {
        // The earpiece is inferred rather than queried. In MODE_IN_COMMUNICATION, once A2DP
        // Bluetooth, the speakerphone and a wired headset are all ruled out, the earpiece is the
        // output that remains. Any other audio mode returns false at once.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            return false;
        }

        return (audioManager.isBluetoothA2dpOn() == false
                && audioManager.isSpeakerphoneOn() == false && audioManager.isWiredHeadsetOn() == false);
    }

    // Check if the device is above Android 3.0
    public static boolean isAndroid3AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Starts the package's launcher activity with NEW_TASK and RESET_TASK_IF_NEEDED. This brings a
     * running task to the front instead of stacking a new copy.
     */
    public static void bringAppToFront(Context context) {
        String appname = context.getPackageName();
        PackageManager pm = context.getPackageManager();

        // getLaunchIntentForPackage resolves the launcher entry point, so the class name comes
        // from the manifest.
        String launcherActivityClass = pm.getLaunchIntentForPackage(appname).getComponent().getClassName();
        Intent currentIntent = new Intent();
        currentIntent.setClassName(appname, launcherActivityClass);
        currentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(currentIntent);
    }

    /**
     * Finds this process in the running list by pid and reports whether its name ends in one of
     * the three suffixes checked below. A process missing from the list, or one with an empty
     * name, gives false.
     */
    public static boolean isRemoteService(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.pid == pid) {
                // For a process whose name ends in :keep, the endsWith chain returns true. The
                // main process, named after the package with no colon suffix, returns false.
                return (!TextUtils.isEmpty(appProcess.processName))
                        && (appProcess.processName.endsWith(":remote") || appProcess.processName.endsWith(":keep") || appProcess.processName.endsWith(":channel"));
            }
        }
        return false;
    }

    /**
     * Same pid lookup as isRemoteService, but only the :acra suffix counts.
     */
    public static boolean isACRAService(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.pid == pid) {
                return (!TextUtils.isEmpty(appProcess.processName)) && (appProcess.processName.endsWith(":acra"));
            }
        }
        return false;
    }

    /**
     * Scans at most 30 running services, the cap passed to getRunningServices, for
     * MXRemoteNotificationService by class name. A service beyond that cap is not seen.
     */
    public static boolean isRemoteServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(30);
        if (runningServices.size() <= 0) {
            return false;
        }

        for (ActivityManager.RunningServiceInfo service : runningServices) {
            if (service.service.getClassName().equals(MXRemoteNotificationService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares activityName with the base activity of up to 30 running tasks. If getRunningTasks
     * throws or returns an empty list, the result is false.
     */
    public static boolean isActivityExisting(Context context, String activityName) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> rti1 = null;
        try {
            rti1 = mActivityManager.getRunningTasks(30);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (rti1 == null || rti1.size() <= 0) {
            return false;
        }

        for (ActivityManager.RunningTaskInfo task : rti1) {
            // Only each task's root activity is matched, so an activity higher up in a task's
            // stack is not found.
            if (task.baseActivity.getClassName().equals(activityName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasTelephony(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Returns [width, height] in pixels as reported by Display.getSize for the default display.
     * The two values follow the current rotation and swap when the device turns.
     */
    public static int[] getWidthAndHeight(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getSize(size);
        return new int[]{size.x, size.y};
    }

    /**
     * Shows the date only, with no time of day. The year is added only when the timestamp falls in
     * a different calendar year from now, both read in the device time zone through Time.
     */
    public static String formatFileModifiedTime(Context context, long modifiedTime) {
        Time modifiedTimestamp = new Time();
        modifiedTimestamp.set(modifiedTime);

        Time today = new Time();
        today.setToNow();

        int flags;
        if (modifiedTimestamp.year != today.year) {
            flags = DateUtils.FORMAT_ABBREV_ALL
                    | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_YEAR;
        } else {
            flags = DateUtils.FORMAT_ABBREV_ALL
                    | DateUtils.FORMAT_SHOW_DATE;
        }
        return DateUtils.formatDateTime(context, modifiedTime, flags);
    }

    /**
     * Always shows date, year and time. The 12- or 24-hour flag comes from getSystemHourFormat, so
     * the clock matches the system setting.
     */
    public static String formatFileModifiedTimeAddYear(Context context, long modifiedTime) {
        final int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME
                | AndroidUtils.getSystemHourFormat(context);

        return DateUtils.formatDateTime(context, modifiedTime, flags);
    }

    /**
     * Picks the least detail that still identifies the moment. Another year shows date and year,
     * another day of this year shows the date, and today shows only the time. fullFormat adds date
     * and time on top.
     */
    public static String formatTimeStampString(Context context, long when, boolean fullFormat) {
        Time then = new Time();
        then.set(when);
        Time now = new Time();
        now.setToNow();

        int formatFlags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL
                | DateUtils.FORMAT_CAP_AMPM;
        if (then.year != now.year) {
            formatFlags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        } else if (then.yearDay != now.yearDay) {
            formatFlags |= DateUtils.FORMAT_SHOW_DATE;
        } else {
            formatFlags |= DateUtils.FORMAT_SHOW_TIME;
        }

        // With fullFormat, a timestamp from an earlier year gets date, year and time, and one from
        // today gets date and time.
        if (fullFormat) {
            formatFlags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        }

        return DateUtils.formatDateTime(context, when, formatFlags);
    }

    public static String formatDueDate(long dueDate) {
        return DateFormatUtil.formatDate(dueDate, false, false);
    }

    public static String formatRemindDate(long remindDate) {
        return DateFormatUtil.formatDateTime(remindDate, false);
    }

    /**
     * Today shows only the time. Yesterday and tomorrow use the platform's relative wording. Any
     * other day shows the full date, year and time.
     */
    public static String formatRelativeTimeStampString(Context context, long when) {
        if (DateUtils.isToday(when)) {
            final int flags = DateUtils.FORMAT_SHOW_TIME
                    | DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_CAP_AMPM
                    | DateUtils.FORMAT_ABBREV_ALL;
            return DateUtils.formatDateTime(context, when, flags);
        }

        if (isYesterday(when) || isTomorrow(when)) {
            // minResolution DAY_IN_MILLIS and transitionResolution WEEK_IN_MILLIS keep the phrase
            // at day level, followed by the time.
            return DateUtils.getRelativeDateTimeString(context, when,
                    DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        }

        final int formatFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_NOON_MIDNIGHT
                | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_ABBREV_ALL;
        return DateUtils.formatDateTime(context, when, formatFlags);
    }

    /**
     * Counts the lines text needs at the given width and font size, and estimates the height of
     * one line. breakText returns how many characters fit starting at i, so the loop advances by
     * that count and adds one line each time. Empty text gives 0 lines. The pair is returned as
     * Size(numLines, oneLineHeight).
     */
    public static Size getTextHeight(final String text, final float width, final float fontPixelHeight) {
        final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        textPaint.setTextSize(fontPixelHeight);

        int numLines = 0;
        final int textLength = text.length();
        for (int i = 0; i <= textLength - 1; ) {
            int seperatorLength = textPaint.breakText(text, i, textLength, true, width, null);
            i += seperatorLength;
            ++numLines;
        }

        final Rect bounds = new Rect();
        final int textLen = text.length();
        textPaint.getTextBounds(text, 0, textLen, bounds);
        // The bounds cover only the glyphs of the whole string, so this ink height can be smaller
        // than the full spacing of a line.
        int oneLineHeight = bounds.height();

        // The height has a floor of 1.2 times the font size. With fontPixelHeight 20 the floor is
        // 24.0, so measured bounds of 18 become (int) 24.0 + 1 = 25.
        if (oneLineHeight < fontPixelHeight * 1.2) {
            oneLineHeight = (int) (fontPixelHeight * 1.2) + 1;
        }

        return new Size(numLines, oneLineHeight);
    }

    /**
     * Returns a DateUtils flag, not a boolean, ready to be ORed into a flag set as
     * formatFileModifiedTimeAddYear does.
     */
    public static int getSystemHourFormat(Context context) {
        return DateFormat.is24HourFormat(context) ? DateUtils.FORMAT_24HOUR : DateUtils.FORMAT_12HOUR;
    }

    /**
     * Private helper for formatRelativeTimeStampString. It compares date fields read in the device
     * time zone.
     */
    private static boolean isTomorrow(long when) {
        Time tomorrowStamp = new Time();
        tomorrowStamp.set(when);
        int tomorrowYear = tomorrowStamp.year;
        int tomorrowMonth = tomorrowStamp.month;
        int tomorrowMonthDay = tomorrowStamp.monthDay - 1;

        // "when" is tomorrow if the day before it has the same day, month and year as now.
        tomorrowStamp.setToNow();
        return tomorrowYear == tomorrowStamp.year && tomorrowMonth == tomorrowStamp.month
                && tomorrowMonthDay == tomorrowStamp.monthDay;
    }

    private static boolean isYesterday(long when) {
        Time yesterdayStamp = new Time();
        yesterdayStamp.set(when);

        int yesterdayYear = yesterdayStamp.year;
        int yesterdayMonth = yesterdayStamp.month;
        int yesterdayMonthDay = yesterdayStamp.monthDay + 1;

        // "when" is yesterday if the day after it has the same day, month and year as now.
        yesterdayStamp.setToNow();
        return yesterdayYear == yesterdayStamp.year && yesterdayMonth == yesterdayStamp.month
                && yesterdayMonthDay == yesterdayStamp.monthDay;
    }

    /**
     * Convenience overload with -1 as the highlight id, so no row is highlighted unless some key
     * equals -1.
     */
    public static ArrayAdapter<String> createArrayAdapter(Context ctx, SparseIntArray values) {
        return createArrayAdapter(ctx, values, -1);
    }

    /**
     * Builds a single-line list adapter whose item ids are the array keys and whose texts are the
     * string resources stored as values. The row whose id equals highLightMenuId is drawn in the
     * danger color and every other row in black. Keys and values are both read by index, so rows
     * appear in SparseIntArray key order.
     */
    public static ArrayAdapter<String> createArrayAdapter(final Context ctx, final SparseIntArray values, final int highLightMenuId) {
        // Key
        final int[] id = new int[values.size()];
        // Keys are copied into a final array so the anonymous adapter can map a row position back
        // to its key.
        for (int i = 0, size = id.length; i < size; i++) {
            id[i] = values.keyAt(i);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,
                android.R.layout.simple_list_item_1) {
            @Override
            public long getItemId(int position) {
                return id[position];
            }

            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {

                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v
                        .findViewById(android.R.id.text1);
                // Example: values {10 to string A, 20 to string B} with highLightMenuId 20 give
                // row 1 the id 20, drawn in mxColorDanger.
                if (highLightMenuId == getItemId(position)) {
                    tv.setTextColor(ApplicationDelegate.getColor(R.color.mxColorDanger));
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                return v;
            }

        };

        // Value
        for (int i = 0, size = id.length; i < size; i++) {
            // Each value must be a string resource id, since it goes through getString. Adding in
            // the same index order as id keeps each text aligned with its id.
            adapter.add(ctx.getString(values.valueAt(i)));
        }

        return adapter;
    }

    /**
     * Same key-to-id mapping as the SparseIntArray variant, but the values are used as text
     * directly and every row is black.
     */
    public static ArrayAdapter<String> createArrayAdapter(final Context ctx, final SparseArray<String> values) {
        // Key
        final int[] id = new int[values.size()];
        for (int i = 0, size = id.length; i < size; i++) {
            id[i] = values.keyAt(i);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,
                android.R.layout.simple_list_item_1) {
            @Override
            public long getItemId(int position) {
                return id[position];
            }

            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {

                View v = super.getView(position, convertView, parent);
                ((TextView) v
                        .findViewById(android.R.id.text1)).setTextColor(Color.BLACK);
                return v;
            }

        };

        // Value
        for (int i = 0, size = id.length; i < size; i++) {
            adapter.add(values.valueAt(i));
        }

        return adapter;
    }

    /**
     * 检查当前线程是否UI线程,一般的作用于ASSERT
     */
    public static boolean isUIThread() {
        // Compares the current thread id with the id of the main Looper's thread, so it is true
        // only on the main thread. Both ids are logged on every call.
        final long currentThreadId = Thread.currentThread().getId();
        final long mainThreadId = Looper.getMainLooper().getThread().getId();
        Log.d(LOG_TAG, "isUIThread currentThreadId={}, mainThreadId={}",
                currentThreadId, mainThreadId);
        return currentThreadId == mainThreadId;
    }

    /**
     * Returns the MD5 of the file's contents through Guava. If reading fails, a missing file
     * included, it logs the error and returns null.
     */
    public static HashCode hashFile(final String path) {
        Log.d(LOG_TAG, "hashFile(), path={}", path);
        File file = new File(path);

        HashCode hashCode = null;
        try {
            hashCode = Files.hash(file, Hashing.md5());
        } catch (IOException e) {
            Log.e(LOG_TAG, "hashFile()", e);
        }

        return hashCode;
    }

    /**
     * @return 返回是打开震动，true=>打开震动，false=>静音模式
     */
    public static boolean isVibrateOn(Context context) {
        AudioManager audioService = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioService.getRingerMode();
        Log.d(LOG_TAG, "isVibrateOn(), ringerMode={}", ringerMode);
        return ringerMode == AudioManager.RINGER_MODE_VIBRATE;
    }

    /**
     * @return 返回是否开启铃声，true=>打开响铃，false=>未开启
     */
    public static boolean isRingerOn(Context context) {
        AudioManager audioService = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioService.getRingerMode();
        Log.d(LOG_TAG, "isRingerOn(), ringerMode={}", ringerMode);
        return ringerMode == AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * 复制Res下的资源文件到指定文件夹中
     *
     * @param resId
     * @param filename
     * @param directoryName
     * @return the absolute path of the copied file, or null if it cannot be created
     */
    public static String copyRawResTo(final Context context, final int resId, final String filename, final String directoryName) {
        Log.d(LOG_TAG, "copyRawResTo(), resId={}, extension={}, folderName={}", resId, filename, directoryName);
        File dir = context.getFilesDir();

        if (dir.exists() && !TextUtils.isEmpty(filename)) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(dir.getAbsolutePath());
            if (!TextUtils.isEmpty(directoryName)) {
                buffer.append(File.separator).append(directoryName);
            }
            buffer.append(File.separator).append(filename);

            File file = new File(buffer.toString());

            if (!file.exists()) {
                Resources res = context.getResources();
                try {
                    InputStream inputStream = res.openRawResource(resId);
                    FileUtils.copyInputStreamToFile(inputStream, file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return file.getAbsolutePath();
        }

        return null;
    }

    /**
     * 检查系统是否大于等于3
     *
     * @more Honeycomb 3.0 API >= 11
     */
    public static boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * 检查系统是否大于等于4.1
     *
     * @more JellyBean 4.1 API >= 16
     */
    public static boolean isJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isJellyBeanMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isAndroidM() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAndroidL() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Returns true when the permission is missing and false when it is granted. The array
     * overload, requestAudioRecordPermission and requestAllPermissions all rely on this meaning.
     */
    public static boolean checkSelfPermission(Context mContext, String permission) {
        if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;

    }

    /**
     * Speakerphone state recorded by turnoffSpeaker for resetSpeaker to restore. It is false until
     * turnoffSpeaker first runs.
     */
    private static boolean speakerWasOn;

    /**
     * Turns the speakerphone off; resetSpeaker puts back the state it had.
     */
    public static void turnoffSpeaker(Context context) {
        // Two calls in a row lose the original state: the second call records false, because the
        // first one already switched the speaker off.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        speakerWasOn = audioManager.isSpeakerphoneOn();
        audioManager.setSpeakerphoneOn(false);
    }

    /**
     * Example: with the speaker on, turnoffSpeaker saves true and switches it off, then
     * resetSpeaker switches it back on. Without an earlier turnoffSpeaker, this sets the speaker
     * off.
     */
    public static void resetSpeaker(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(speakerWasOn);
    }

    /**
     * Returns true when any of the permissions is NOT granted.
     */
    public static boolean checkSelfPermission(Context mContext, String[] permissions) {
        // Stops at the first missing permission. An empty array gives false.
        for (String permission : permissions) {
            if (checkSelfPermission(mContext, permission)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Asks for the microphone permission when it is missing.
     *
     * @return true if it is granted already; false if it was asked for: the answer then reaches the
     * fragment's onRequestPermissionsResult with requestCode.
     */
    public static boolean requestAudioRecordPermission(FragmentActivity activity, Fragment fragment, int requestCode) {
        // The request goes out only when the microphone permission is absent, since
        // checkSelfPermission returns true in that case.
        if (checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)) {
            fragment.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
            return false;
        }
        return true;
    }

    /**
     * Request code under which the overlay settings screen reports back to the fragment's
     * onActivityResult.
     */
    private static final int REQ_SYSTEM_ALERT_WINDOW = 109;


    /**
     * 系统6.0请求"显示在顶层"设置权限
     */
    public static void requestSystemAlertPermission(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        // Below Android M the overlay permission comes from the manifest, so nothing is asked.
        // When canDrawOverlays already holds, the screen is skipped. A failure to open the
        // settings screen is logged and swallowed.
        if (isAndroidM()) {
            try {
                if (Settings.canDrawOverlays(fragment.getContext())) return;
                fragment.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + ApplicationDelegate.getPackageName())), REQ_SYSTEM_ALERT_WINDOW);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error call SYSTEM_ALERT_WINDOW activity", e);
            }
        }
    }


    //判断'显示在顶层'权限是否允许。
    @TargetApi(23)
    public static boolean isSystemAlertPermissionGranted(Context ctx) {
        // Before API 23 there is no runtime overlay check, so the result is true. @TargetApi lets
        // canDrawOverlays compile behind the version test.
        int version = Build.VERSION.SDK_INT;
        return version < 23 || Settings.canDrawOverlays(ctx);
    }

    /**
     * pressed is added first because a StateListDrawable uses the first state set that matches.
     * The empty set matches every state, so adding it first would hide the pressed look.
     */
    public static StateListDrawable selectorBackgroundDrawable(Drawable normal, Drawable pressed) {

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{}, normal);

        return states;
    }

    /**
     * 代参数的文字变色selector
     *
     * @param context
     * @param stateNormal  正常状态的color值
     * @param statePressed 点击状态的color值
     */
    public static ColorStateList selectorText(Context context, int stateNormal, int statePressed) {
        // Order matters: ColorStateList takes the first matching state set, so the pressed entry
        // comes before the empty catch-all. color[i] pairs with states[i].
        int[][] states = new int[2][];
        states[0] = new int[]{android.R.attr.state_pressed};

        states[1] = new int[]{};
        int[] color = new int[]{statePressed, stateNormal};

        return new ColorStateList(states, color);
    }

    /**
     * enabledColor applies whenever state_enabled is set. The empty set catches every other case,
     * so normalColor shows when the view is disabled.
     */
    public static ColorStateList createTextColorSelector(int enabledColor, int normalColor) {
        int[][] states = new int[2][];
        states[0] = new int[]{android.R.attr.state_enabled};
        states[1] = new int[]{};
        int[] colors = new int[]{enabledColor, normalColor};
        return new ColorStateList(states, colors);
    }

    /**
     * Everything up to and including the first comma is dropped, which removes a data URI header
     * placed before the payload. Without a comma, indexOf gives -1 and the whole string is kept.
     * Flag 0 is Base64.DEFAULT. Malformed Base64 makes decode throw IllegalArgumentException, and
     * bytes that are not an image make BitmapFactory return null.
     */
    public static Bitmap base64Decode(String base64Image) {
        if (TextUtils.isEmpty(base64Image)) {
            return null;
        }
        base64Image = base64Image.substring(base64Image.indexOf(",") + 1);
        byte[] decodedBytes = Base64.decode(base64Image, 0);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    //Convert Uri to image file that Annotator can digest
    public static String getPathForAnnotationImage(Context ctx, Intent data) {

        // Opens the picked content Uri and decodes it through ImageResizer with 1024 and 768 as
        // size arguments. It writes the result as a PNG in the temp folder under a random UUID
        // name and returns that path. A failed decode or any IO error gives null. Both streams are
        // closed in finally.
        InputStream is = null;
        FileOutputStream fostrm = null;
        try {
            is = ctx.getContentResolver().openInputStream(data.getData());
            Bitmap bmp = ImageResizer.decodeInputStream(is, 1024, 768, false);
            if (bmp == null) {
                Log.w(LOG_TAG, "getPathForAnnotationImage: cannot decode as bitmap!");
                return null;
            }
            String tempFile = ApplicationDelegate.getTempFolder() + "/" + UUID.randomUUID().toString() + ".png";
            fostrm = new FileOutputStream(tempFile);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fostrm);
            fostrm.flush();
            // The bitmap is recycled once written, since only the file path leaves this method.
            bmp.recycle();
            return tempFile;

        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "Error when pick image", e);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error when pick image", e);
        } finally {
            try {
                if (fostrm != null) {
                    fostrm.close();
                }

                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }

        return null;
    }

    /**
     * Calendar.SUNDAY is 1 and SATURDAY is 7, and getWeekdays() uses the same indexes with slot 0
     * empty. So week 1 gives the locale's name for Sunday, and any value outside 1..7 gives null.
     */
    public static String getWeekName(int week) {
        if (Calendar.SUNDAY <= week && week <= Calendar.SATURDAY) {
            DateFormatSymbols dateFormatSymbols = DateFormatSymbols.getInstance();
            return dateFormatSymbols.getWeekdays()[week];
        }
        return null;
    }

    /**
     * Uses the application context and getNetworkInfo(TYPE_WIFI). A device without Wi-Fi returns
     * null there, which gives false.
     */
    public static boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) ApplicationDelegate.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi != null) {
            return mWifi.isConnected();
        }
        return false;
    }

    /**
     * 传入毫秒的时间长度，格式化成 HH:MM:SS格式
     *
     * @param ms
     */
    public static String formatClipTime(long ms) {
        long mHour = 0, mMin = 0, mSec = 0;
        ms = ms / 1000;
        if (ms >= 3600) {
            mHour = ms / 3600;
            ms -= mHour * 3600;
        }
        if (ms >= 60) {
            mMin = ms / 60;
            ms -= mMin * 60;
        }
        mSec = ms;
        return formatClipTime(mHour, mMin, mSec);
    }

    public static String formatClipTime(long hour, long min, long sec) {
        // Hours appear only when positive, and minutes have no cap, so formatClipTime(0, 75, 3)
        // prints 75:03.
        if (hour > 0) {
            return String.format("%02d:%02d:%02d", hour, min, sec);
        } else {
            return String.format("%02d:%02d", min, sec);
        }

    }

    /**
     * Determine if the passed file name is a GIF or not.
     *
     * @param filename file name to be determined on
     * @return true if the file is a GIF or false is not
     */
    public static boolean isGif(String filename) {
        // Compares the type MimeUtil reports for the name with image/gif, exactly and by string.
        return StringUtils.equals("image/gif", MimeUtil.getMimeType(filename));
    }

    /**
     * Writes bmp as a full-quality PNG, then recycles it in finally even when the file could not
     * be opened. The bitmap must not be used after this call.
     */
    public static void saveBitmapToPng(Bitmap bmp, File output) {
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(output);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fout);
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "initResources: File not found.", e);
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                }
            }
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
    }


    /**
     * Same as the File overload but takes a path. bmp is recycled afterwards in every case.
     */
    public static void saveBitmapToPng(Bitmap bmp, String path) {
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(path);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fout);
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "initResources: File not found.", e);
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                }
            }
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
    }


    /**
     * Reads the stream to its end in 1024-byte chunks, closes it, and decodes the bytes with the
     * platform default charset through ByteArrayOutputStream.toString().
     */
    public static String inputStream2String(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int len; (len = is.read(buffer)) != -1; ) {
            baos.write(buffer, 0, len);
        }
        is.close();
        return baos.toString();
    }


    /**
     * Only the active network counts, and only in the CONNECTED state. CONNECTING, or no active
     * network at all, gives false.
     */
    public static boolean isNetworkAvailable(Context mContext) {

        ConnectivityManager connectivity = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null) {
            if (info.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true with no dialog when connected. Otherwise it shows a Retry/Dismiss dialog and
     * returns false right away. A later Retry tap calls retryListener.onRetry through
     * RetryConfirmListener and a posted RetryRunnable.
     */
    public static boolean checkDeviceNetworkWithRetry(Context context, OnAlertDialogListener retryListener) {
        if (!isNetworkAvailable(context)) {
            MXAlertDialog.showConfirmDialog(context, context.getString(R.string.No_Internet_Connection),
                    context.getString(R.string.Please_try_again_once_you_have_a_network_connection),
                    R.string.Retry, R.string.Dismiss,
                    new RetryConfirmListener(retryListener));
            return false;
        }
        return true;
    }


    /**
     * Like checkDeviceNetworkWithRetry but with a single OK button and nothing to retry. The empty
     * listener only lets the dialog close.
     */
    public static boolean checkDeviceNetwork(final Context context) {
        if (!isNetworkAvailable(context)) {
            MXAlertDialog.showAlert(context, context.getString(R.string.No_Internet_Connection),
                    context.getString(R.string.Please_try_again_once_you_have_a_network_connection),
                    R.string.OK, new MXAlertDialog.OnAlertDialogListener() {
                        @Override
                        public void onCancelled() {

                        }
                    });
            return false;
        }
        return true;
    }


    /**
     * Checks the SDK's connection state rather than the device network. When the state is not
     * CONNECTED, it shows the same no-connection alert.
     */
    private static boolean isBinderConnected(final Context context) {
        boolean isBinderConn = false;
        MxBinderSdk.ConnectionState state = SdkFactory.getBinderSdk().getConnectionState();
        if (state == MxBinderSdk.ConnectionState.CONNECTED) {
            isBinderConn = true;
        }
        if (!isBinderConn) {

            MXAlertDialog.showAlert(context, context.getString(R.string.No_Internet_Connection),
                    context.getString(R.string.Please_try_again_once_you_have_a_network_connection),
                    R.string.OK, new MXAlertDialog.OnAlertDialogListener() {
                        @Override
                        public void onCancelled() {

                        }
                    });
        }
        return isBinderConn;
    }


    /**
     * Checks the device network first and stops there if it is absent, so at most one alert
     * appears. Only when a network exists does the SDK connection state decide the result.
     */
    public static boolean checkNetwork(final Context context) {
        if (!checkDeviceNetwork(context)) {
            return false;
        }
        return isBinderConnected(context);
    }

    /**
     * Callback for checkDeviceNetworkWithRetry. RetryRunnable calls onRetry after the user
     * confirms Retry.
     */
    public interface OnAlertDialogListener {
        /**
         * Called when the user chooses to retry.
         */
        public void onRetry();
    }

    /**
     * Reads the meet-now and schedule switches from the Branding singleton and passes them to the
     * full overload.
     */
    public static PopupWindow getMeetPopupWindows(final Activity activity, boolean showJoinMeet,
                                                  View.OnClickListener clickListener) {
        com.belrazo.binder.ui.customization.Branding branding = com.belrazo.binder.ui.customization.Branding.getInstance();
        return getMeetPopupWindows(activity, branding.hasMeetNow(), branding.hasMeetSchedule(),
                showJoinMeet, clickListener);
    }

    /**
     * Builds a focusable popup menu whose rows all share clickListener, and hides the rows the
     * flags turn off. It returns null when both meet-now and schedule are off. The window is
     * dimmed to half alpha here, before the caller shows the popup, and goes back to full alpha on
     * dismiss.
     */
    public static PopupWindow getMeetPopupWindows(final Activity activity,
                                                  boolean showMeetNow,
                                                  boolean showScheduleMeet,
                                                  boolean showJoinMeet,
                                                  View.OnClickListener clickListener) {
        if (!showMeetNow && !showScheduleMeet) {
            Log.w(LOG_TAG, "Meet now and Schedule meet are not enable.");
            return null;
        }

        LayoutInflater mLayoutInflater = activity.getLayoutInflater();
        // menuView
        View menuView = mLayoutInflater.inflate(
                R.layout.mx_layout_meet_menu, null);
        // The focusable flag lets the popup take touches and back presses. Setting a background
        // drawable is what lets it close on outside touches on older platform versions.
        final PopupWindow popu = new PopupWindow(menuView,
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT, true);
        popu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LinearLayout meetNow = (LinearLayout) menuView.findViewById(R.id.item_meet_now);
        meetNow.setOnClickListener(clickListener);
        View divider0 = menuView.findViewById(R.id.item_divider_0);
        LinearLayout videoMeet = (LinearLayout) menuView.findViewById(R.id.item_video_meet_now);
        videoMeet.setOnClickListener(clickListener);

        View divider1 = menuView.findViewById(R.id.item_divider_1);
        LinearLayout scheduleMeet = (LinearLayout) menuView.findViewById(R.id.item_schedule_meet);
        scheduleMeet.setOnClickListener(clickListener);
        View divider2 = menuView.findViewById(R.id.item_divider_2);
        LinearLayout joinMeet = (LinearLayout) menuView.findViewById(R.id.item_join_meet);
        joinMeet.setOnClickListener(clickListener);

        // Turning off meet-now hides both its plain and video rows and the dividers around them.
        // divider1 sits between the video row and the schedule row, so hiding either side hides
        // it.
        if (!showMeetNow) {
            meetNow.setVisibility(View.GONE);
            divider0.setVisibility(View.GONE);
            videoMeet.setVisibility(View.GONE);
            divider1.setVisibility(View.GONE);
        }
        if (!showScheduleMeet) {
            scheduleMeet.setVisibility(View.GONE);
            divider1.setVisibility(View.GONE);
        }
        if (!showJoinMeet) {
            joinMeet.setVisibility(View.GONE);
            divider2.setVisibility(View.GONE);
        }

        popu.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Restores full window alpha whenever the popup closes, undoing the dimming
                // applied below.
                backgroundAlpha(activity, 1f);
            }
        });

        backgroundAlpha(activity, 0.5f);

        return popu;
    }

    /**
     * Builds a popup with three buttons that share clickListener and dims the window to half
     * alpha. No dismiss listener is set here, so full alpha returns only when
     * backgroundAlpha(activity, 1f) is called.
     */
    public static PopupWindow getAnonymousSignCancelPopupWindows(final Activity activity,
                                                                 View.OnClickListener clickListener) {
        LayoutInflater mLayoutInflater = activity.getLayoutInflater();
        // menuView
        View menuView = mLayoutInflater.inflate(
                R.layout.close_sign_view_menu, null);
        final PopupWindow popu = new PopupWindow(menuView,
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT, true);
        Button btnSignLater = (Button) menuView.findViewById(R.id.btn_close_and_sign_later);
        btnSignLater.setOnClickListener(clickListener);
        Button btnDecline = (Button) menuView.findViewById(R.id.btn_close_and_decline_to_sign);
        btnDecline.setOnClickListener(clickListener);
        Button btnCancel = (Button) menuView.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(clickListener);

        popu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        backgroundAlpha(activity, 0.5f);
        return popu;
    }

    /**
     * Changes the whole window's alpha through its layout params: 1f is fully opaque and 0.5f is
     * half transparent. The change applies only once the params are passed back through
     * setAttributes.
     */
    public static void backgroundAlpha(Activity activity, float bgAlpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * Treats both an active call (OFFHOOK) and an incoming ring as in use. A device without a
     * TelephonyManager counts as idle.
     */
    public static boolean isPhoneInUse(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return false;
        }
        int state = tm.getCallState();
        if (state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING) {
            return true;
        }
        return false;
    }

    /**
     * Draws the drawable at its intrinsic size into a new bitmap. It uses ARGB_8888 when the
     * drawable may be transparent and RGB_565 only when it reports itself opaque. The drawable
     * needs a positive intrinsic width and height, because createBitmap rejects sizes of 0 or
     * below.
     */
    public static Bitmap toBitmap(final Drawable drawable) {
        final int width = drawable.getIntrinsicWidth();
        final int height = drawable.getIntrinsicHeight();
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);
        // Bounds are set to the bitmap's size so the drawable fills the canvas. This changes the
        // drawable's own bounds, and they stay set after return.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns versionName from this package's PackageInfo, or an empty string if the lookup fails.
     * It can be null when the manifest sets no versionName.
     */
    public static String getLocalVersionName(Context ctx) {
        String localVersion = "";
        try {
            PackageInfo packageInfo = ctx.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            localVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return localVersion;
    }

    /**
     * mutate() gives the wrapped drawable its own state, so tinting it does not recolor other
     * drawables loaded from the same resource.
     */
    public static Drawable tint(final Drawable icon, final int color) {
        if (null == icon) {
            return null;
        }
        Drawable wrappedDrawable = DrawableCompat.wrap(icon).mutate();
        DrawableCompat.setTint(wrappedDrawable, color);
        return wrappedDrawable;
    }

    /**
     * Applies a tint list, so the color follows view states such as pressed or enabled.
     */
    public static Drawable tint(final Drawable icon, final ColorStateList color) {
        if (null == icon) {
            return null;
        }
        Drawable wrappedDrawable = DrawableCompat.wrap(icon);
        DrawableCompat.setTintList(wrappedDrawable, color);
        return wrappedDrawable;
    }

    /**
     * Sends plain text through the system chooser, titled with the localized Share string. The
     * chooser appears even when a default app is set.
     */
    public static void shareText(Context ctx, String text) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setType("text/plain");
        ctx.startActivity(Intent.createChooser(shareIntent, ApplicationDelegate.getString(R.string.Share)));
    }

    /**
     * MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT, which are
     * the ones an implicit startActivity can reach. The result is true when at least one exists.
     */
    public static boolean isIntentAvailable(final Context context, final Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Returns the auto-rotate setting: 1 when on and 0 when off. A missing setting is printed and
     * gives 0.
     */
    public static int getRotationSatus(Context context) {
        int defaultRotation = 0;
        try {
            defaultRotation = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return defaultRotation;
    }

    /**
     * Same read as getRotationSatus, reduced to a boolean in which only the value 1 counts as on.
     */
    public static boolean isRotationOn(Context context) {
        int isOn=0;
        try {
            isOn = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return isOn == 1;
    }

    /**
     * Writes the system auto-rotate setting. Locking turns a 1 into 0, unlocking turns a 0 into 1,
     * and any other starting value is written back as read. Writing system settings needs the app
     * to hold write-settings access. notifyChange then tells observers of that setting's Uri.
     */
    public static void lockRotationUtils(Context context,boolean isLock){
        int defaultRotation = getRotationSatus(context);
        Uri uriRotation = Settings.System
                .getUriFor(Settings.System.ACCELEROMETER_ROTATION);
        if (defaultRotation==1 && isLock){
            defaultRotation = 0;
        }else if (defaultRotation==0 && !isLock){
            defaultRotation = 1;
        }
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, defaultRotation);
        context.getContentResolver().notifyChange(uriRotation, null);
    }

    /**
     * Copies lastuser.pb from externalFilesDir/folder into the sdData directory, and only after
     * that copy succeeds deletes the whole external folder. Nothing happens when either directory
     * or the file is missing, so the external folder stays in those cases. A failed copy skips the
     * delete.
     */
    public static void migrateToInternalStorage(Context context, String sdData, String folder) {
        Log.i(LOG_TAG, "migrateToInternalStorage: data folder: {}, {}", sdData, folder);
        File srcFolder = new File(context.getExternalFilesDir(null), folder);
        File data = new File(sdData);
        if (!srcFolder.exists() || ! data.exists()) {
            return;
        }
        Log.i(LOG_TAG, "migrateToInternalStorage: migrating from {} to {}", srcFolder, data);
        File lastuser = new File(srcFolder, "lastuser.pb");
        if (lastuser.exists()) {
            try {
                FileUtils.copyFileToDirectory(lastuser, data);
                Log.i(LOG_TAG, "migrateToInternalStorage: deleting {}", srcFolder);
                FileUtils.deleteDirectory(srcFolder);
                Log.i(LOG_TAG, "migrateToInternalStorage: success");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 跳转到应用市场
     */
    public static void goToMarket(Context context,String packageName) {
        // Opens the store page through a market: Uri. NEW_TASK lets a non-activity context start
        // it. If no app handles that Uri, the fallback store method below is tried only when
        // Build.BRAND contains the lowercase brand string; otherwise the failure is only printed.
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            String phoneBrand = Build.BRAND;
            if (!TextUtils.isEmpty(phoneBrand) && phoneBrand.contains("samsung")) {
                goToSamsungappsMarket(context,packageName);
            }
        }
    }

    /**
     * 跳转到三星应用市场
     */
    public static void goToSamsungappsMarket(Context context,String appId) {
        // Targets one store activity by explicit package and class name, with the app id in the
        // data Uri. If that app is not installed, the ActivityNotFoundException is printed and
        // nothing else happens.
        Uri uri = Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=" + appId);
        Intent goToMarket = new Intent();
        goToMarket.setClassName("com.sec.android.app.samsungapps", "com.sec.android.app.samsungapps.Main");
        goToMarket.setData(uri);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 判断运行的app是否在后台
     * 
     * @return boolean true 在后台
     */
    public static boolean isAppInBackground(Context context) {
        // Delegates to the Foreground tracker for this context. true means the app is in the
        // background.
        return Foreground.get(context).isBackground();
    }


    /**
     * @param context
     * @param mailTo
     * @Description 打开邮件客户端
     */
    public static List<ResolveInfo> openMailApp(final Context context, final View parentView,
                                                final String mailTo) {
        // Lists the apps that handle a mailto: intent for mailTo. With exactly one, that app's
        // launcher activity is started, and the address is not passed on. With several, parentView
        // shows a context menu of their labels. No handler is logged and the empty list is
        // returned. An exception returns null.
        final List<ResolveInfo> resolveInfos;
        try {
            // create the message email intent.
            Uri uri = Uri.parse("mailto:" + mailTo);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            PackageManager manager = context.getPackageManager();
            resolveInfos = manager.queryIntentActivities(intent, 0);
            if (resolveInfos.size() == 1) {
                try {
                    Intent myEmailIntent = manager.getLaunchIntentForPackage(resolveInfos.get(0).activityInfo.packageName);
                    if (myEmailIntent == null) {
                        Log.i(LOG_TAG, "APP not found!");
                    }
                    context.startActivity(myEmailIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (resolveInfos.size() > 1) {
                parentView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                        if (resolveInfos.size() > 0) {
                            for (int i = 0; i < resolveInfos.size(); i++) {
                                // Group 1, with item id and order both set to i, so a selected
                                // item's id is its index into the returned list.
                                contextMenu.add(1, i, i, resolveInfos.get(i).activityInfo.loadLabel(context.getPackageManager()));
                            }
                        }
                    }
                });
                // The listener is set before showContextMenu so the menu is built from these
                // entries.
                parentView.showContextMenu();
            } else {
                Log.i(LOG_TAG, "No Email APP Installed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return resolveInfos;
    }

    public static boolean isValidDomain(final String domain) {
        if (TextUtils.isEmpty(domain)) {
            return false;
        }
        String p_d = "^(http:\\/\\/www\\.|https:\\/\\/www\\.|http:\\/\\/|https:\\/\\/)?[a-z0-9]+([\\-\\.]{1}[a-z0-9]+)*\\.[a-z]{2,5}(:[0-9]{1,5})?(\\/.*)?$";
        return domain.matches(p_d);
    }

    /**
     * Building ExifInterface from a stream needs API 24. An IO error is logged and the result is
     * 0.
     */
    @RequiresApi(api = 24)
    public static int readPictureDegree(Context context, Uri uri) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(context.getContentResolver().openInputStream(uri));
            degree = readPictureDegree(exifInterface);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error when read piacture", e);
        }
        return degree;
    }

    /**
     * Path-based variant. A read failure is logged and gives 0.
     */
    public static int readPictureDegree(String imagepath) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(imagepath);
            degree = readPictureDegree(exifInterface);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error when read piacture", e);
        }
        return degree;

    }

    /**
     * Maps the EXIF orientation tag to a clockwise rotation in degrees. Only the three pure
     * rotations are matched, so normal, missing, flipped and transposed values all give 0.
     */
    public static int readPictureDegree(ExifInterface exif) {
        int degree = 0;
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
        }
        return degree;
    }

    /**
     * Returns a copy rotated by angle degrees, with filtering on. If memory runs out, the input is
     * returned unchanged.
     */
    public static Bitmap rotateImage(final int angle, final Bitmap bitmap) {
        Bitmap returnBm = null;

        // 根据旋转角度，生成旋转矩阵
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        try {
            // 将原始图片按照旋转矩阵进行旋转，并得到新的图片
            returnBm = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
        } catch (OutOfMemoryError e) {
        }
        if (returnBm == null) {
            returnBm = bitmap;
        }
        // The input is recycled only when a distinct bitmap was produced. When createBitmap hands
        // back the source itself, or after an OutOfMemoryError, it stays usable.
        if (bitmap != returnBm) {
            bitmap.recycle();
        }
        return returnBm;
    }

    /**
     * True while the system shows the night (dark) theme.
     */
    public static boolean isDarkMode(Context context) {
        // uiMode packs several fields, and UI_MODE_NIGHT_MASK isolates the night bits. Those bits
        // can also be UNDEFINED, which counts as not dark here.
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Asks at once for every permission the manifest requests that is not granted yet. The answer
     * reaches the activity's onRequestPermissionsResult with request code 4096.
     */
    public static void requestAllPermissions(Activity activity) {
        // Collects the manifest's requested permissions that checkSelfPermission reports as
        // missing. Permissions already granted, such as install-time ones, are left out. A failed
        // package lookup is logged, and an empty list sends no request.
        List<String> missing = new java.util.ArrayList<>();
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (checkSelfPermission(activity, permission)) {
                        missing.add(permission);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "requestAllPermissions", e);
        }
        if (!missing.isEmpty()) {
            android.support.v4.app.ActivityCompat.requestPermissions(activity,
                    missing.toArray(new String[missing.size()]), 4096);
        }
    }
}
