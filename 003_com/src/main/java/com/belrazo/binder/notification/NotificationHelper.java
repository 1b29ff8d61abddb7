/*
 * Turns incoming push-message intents into Android status-bar notifications or direct activity
 * launches. handleMessage marks the intent with foreground state and routes it by its
 * "action_loc_key" extra. Message text comes from buildMessageText: either the "body" extra or a
 * string resource filled with "argN" extras. Most notifications share one static cached builder
 * and use fixed ids, so a newer post replaces the older one with the same id. A second path,
 * preProcessMXNotification then processMXNotification, checks for the "belrazo" extra, writes
 * show-flag and title extras onto the intent, and hands it to ExtraIntentHandler on the main
 * thread.
 */
package com.belrazo.binder.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.MainThreadExecutor;
import com.belrazo.binder.R;
import com.belrazo.binder.home.MainActivity;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.util.ActivityLifecycleMonitor;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.sdk.MXRemoteNotificationActivity;

public class NotificationHelper {

    /**
     * Public entry point. All work happens in handleIncomingMessage2, which changes the caller's
     * intent in place by adding extras before any notification is built.
     */
    public static void handleMessage(Context context, Intent intent) {
        handleIncomingMessage2(context, intent);
    }

    /**
     * A null intent is logged and nothing is posted. Otherwise the intent gets two extras and is
     * routed by its action key and board id.
     */
    private static void handleIncomingMessage2(Context context, Intent intent) {
        if (intent == null) {
            Logger.error("MXNotificationHelper", "handleIncomingMessage, intent is null!!!");
            return;
        }

        Logger.debug("MXNotificationHelper", "handleIncomingMessage() - received " + intent.getExtras());
        // The app counts as active only when the keyguard is unlocked and the lifecycle monitor
        // reports the foreground; either check alone makes it false. The two extras are added
        // before routing, so every later copy made with putExtras carries them.
        boolean isAppActive = true;
        if (AppUtils.isKeyguardLocked(context)) {
            isAppActive = false;
        } else if (ActivityLifecycleMonitor.getInstance().isInBackground()) {
            isAppActive = false;
        }
        intent.putExtra("isAppActive", isAppActive);
        intent.putExtra("is_notification", true);

        String actionLocKey = intent.getStringExtra("action_loc_key");
        String boardId = intent.getStringExtra("board_id");
        // Routing works in three ways. A missing or empty key goes to showBadgeNotification. A key
        // with an empty board_id, or one that differs from the session token, goes to
        // showNotificationByAction. A key whose board_id equals the session token is dropped
        // without a notification. For example, key "BIA" with board_id null is shown by action.
        if (TextUtils.isEmpty(actionLocKey)) {
            showBadgeNotification(context, intent);
        } else if (TextUtils.isEmpty(boardId) || !TextUtils.equals(boardId, ApplicationDelegate.getInstance
                ().getSessionToken())) {
            showNotificationByAction(context, intent, actionLocKey);
        }
    }

    /**
     * Builds the message text once, then compares the key against each known code; an unrecognised
     * key posts nothing. The codes are distinct strings, so at most one branch across all the
     * separate if-chains below ever runs. The title from R.string.mx_notification_title reaches
     * the screen only through showMeetNotification, because postNotification sets its own content
     * title.
     */
    private static void showNotificationByAction(Context context, Intent intent, String actionLocKey) {
        String title = context.getString(R.string.mx_notification_title);

        String message = buildMessageText(context, intent);

        // ///////////// General
        if ("MIA".equals(actionLocKey)) { // Meet Invited
            // app is in foreground: launch the notification activity directly
            if (!ActivityLifecycleMonitor.getInstance().isInBackground()) {
                // The condition is the literal true, so this always resolves to
                // MXRemoteNotificationActivity.
                Class<?> customActivityClass = true ? MXRemoteNotificationActivity.class :
                        MainActivity.class;

                Intent intent1 = new Intent(context, customActivityClass);
                // Copies every extra of the incoming intent, including the isAppActive and
                // is_notification flags added earlier.
                intent1.putExtras(intent);
                // Required because the context here may not be an Activity, and starting an
                // activity from a non-Activity context without NEW_TASK throws.
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent1);
            } else {
                // In the background, a meet notification is posted instead, with its own builder,
                // sound and session-based id.
                showMeetNotification(context, title, message, intent);
            }
        } else if ("MAA".equals(actionLocKey)) { // Meet Ended
            // This and every other non-meet code go through showSimpleNotification, which always
            // uses notification id 1, so each new one replaces the previous one in the status bar.
            showSimpleNotification(context, title, message, intent);
        } else if ("MCA".equals(actionLocKey)) { // Meet Cancelled
            showSimpleNotification(context, title, message, intent);
        } else if ("MDA".equals(actionLocKey)) { // Note Deleted
            showSimpleNotification(context, title, message, intent);
        } else if ("MUA".equals(actionLocKey)) { // Note Updated
            showSimpleNotification(context, title, message, intent);
        } else if ("MVA".equals(actionLocKey)) { // Note Voice Message Added
            showSimpleNotification(context, title, message, intent);
        }

        // A separate if rather than an else-if, but because the keys are distinct it cannot
        // double-post alongside the chain above.
        if ("BEA".equals(actionLocKey)) { // Error importing events into the
            // update pane
            showSimpleNotification(context, title, message, intent);
        }

        // ///////////// To-do
        if ("TCRA".equals(actionLocKey)) {// To-do Created
            showSimpleNotification(context, title, message, intent);
        } else if ("TUPA".equals(actionLocKey)) {// To-do Priority Updated
            showSimpleNotification(context, title, message, intent);
        } else if ("TDLA".equals(actionLocKey)) {// To-do Due Date Set
            showSimpleNotification(context, title, message, intent);
        } else if ("TASA".equals(actionLocKey)) {// To-do assigned
            showSimpleNotification(context, title, message, intent);
        } else if ("TDDA".equals(actionLocKey)) {// To-do Description
            // Updated
            showSimpleNotification(context, title, message, intent);
        } else if ("TCPA".equals(actionLocKey)) {// To-do completed
            showSimpleNotification(context, title, message, intent);
        } else if ("TCMA".equals(actionLocKey)) {// to-do completion mark
            // Updated
            showSimpleNotification(context, title, message, intent);
        } else if ("TATA".equals(actionLocKey)) {// To-do Agenda Added
            showSimpleNotification(context, title, message, intent);
        } else if ("TRMA".equals(actionLocKey)) {// To-do Resolved as Meet
            // Updated
            showSimpleNotification(context, title, message, intent);
        } else if ("TRPA".equals(actionLocKey)) {// To-do Resolved as Page
            // Updated
            showSimpleNotification(context, title, message, intent);
        } else if ("TDAA".equals(actionLocKey)) {// To-do Due Date Updated
            showSimpleNotification(context, title, message, intent);
        }

        // ///////////// Binder
        if ("BIA".equals(actionLocKey)) {// Binder Invited
            showSimpleNotification(context, title, message, intent);
        }
        if ("BDA".equals(actionLocKey)) {// Binder Deleted
            showSimpleNotification(context, title, message, intent);
        }
        if ("BJA".equals(actionLocKey)) {// Binder Joined
            showSimpleNotification(context, title, message, intent);
        }
        if ("BLA".equals(actionLocKey)) {// Binder Left
            showSimpleNotification(context, title, message, intent);
        }

        // ///////////// Calendar
        if ("CIA".equals(actionLocKey)) {// Calendar Invited
            showSimpleNotification(context, title, message, intent);
        }

        // ///////////// Binder
        if ("BCA".equals(actionLocKey)) {// New binder created
            showSimpleNotification(context, title, message, intent);
        }
        if ("BAA".equals(actionLocKey)) {// new binder accessed
            showSimpleNotification(context, title, message, intent);
        }
        if ("BFA".equals(actionLocKey)) {// new file added
            showSimpleNotification(context, title, message, intent);
        }
        if ("BFDA".equals(actionLocKey)) {// file deleted
            showSimpleNotification(context, title, message, intent);
        }
        if ("BPA".equals(actionLocKey)) {// page added
            showSimpleNotification(context, title, message, intent);
        }
        if ("BVA".equals(actionLocKey)) {// new voice message added
            showSimpleNotification(context, title, message, intent);
        }
        if ("BMA".equals(actionLocKey)) {// new message added
            showSimpleNotification(context, title, message, intent);
        }
        if ("BNA".equals(actionLocKey)) {// new note added
            showSimpleNotification(context, title, message, intent);
        }

        // ///////////// Page
        if ("PA".equals(actionLocKey)) {// page added
            showSimpleNotification(context, title, message, intent);
        }
        if ("PDA".equals(actionLocKey)) {// page deleted
            showSimpleNotification(context, title, message, intent);
        }
        if ("PCA".equals(actionLocKey)) {// page content updated
            showSimpleNotification(context, title, message, intent);
        }
        if ("PAA".equals(actionLocKey)) { // page annotation added
            showSimpleNotification(context, title, message, intent);
        }

        // ///////////// Plan
        if ("TIA".equals(actionLocKey)) { // Plan Invited
            showSimpleNotification(context, title, message, intent);
        }
        if ("TAA".equals(actionLocKey)) { // Plan accepted
            showSimpleNotification(context, title, message, intent);
        }

        // ///////////// Chat
        if ("CJA".equals(actionLocKey)) { // Chat Joined
            showSimpleNotification(context, title, message, intent);
        }
        if ("CLA".equals(actionLocKey)) { // Chat leaved
            showSimpleNotification(context, title, message, intent);
        }
    }

    /**
     * Public path that returns without posting when LiveMeetActivity.activityState is 1000.
     * Otherwise it posts under id 2, a different slot from the simple notifications' id 1, so one
     * of each can be visible at once.
     */
    public static void showNotification(Context context, String message, Intent intent) {
        if (LiveMeetActivity.activityState == 1000) {
            return;
        }
        String title = context.getString(R.string.mx_notification_title);
        String ticker = message;
        postNotification(context, title, ticker, intent, 2);
    }

    /**
     * Fixed id 1 serves as both the notification slot and the PendingIntent request code.
     */
    private static void showSimpleNotification(Context context, String title, String message, Intent intent) {

        String ticker = message;
        postNotification(context, title, ticker, intent, 1);
    }

    /**
     * Shared by postNotification and getCachedBuilder callers. Fields set by one post (when,
     * ticker, text, content intent) stay on the builder until the next post overwrites them. The
     * builder is created from the first Context passed and lives until resetCachedBuilder clears
     * it.
     */
    private static NotificationCompat.Builder cachedBuilder = null;

    /**
     * Accepts the "badge" extra as either a String or a Long; any other type, or a missing value,
     * gives 0. For example, "5" gives 5 and 7L gives 7. A non-numeric string makes Long.parseLong
     * throw NumberFormatException, which is not caught here. The int cast keeps only the low 32
     * bits of larger values.
     */
    private static int getBadgeCount(Intent intent) {
        long count = 0;
        Object badge = intent.getExtras().get("badge");
        if (badge instanceof String) {
            String number = (String) badge;
            if (!TextUtils.isEmpty(number)) {
                count = Long.parseLong(number);
            }
        } else if (badge instanceof Long) {
            count = (Long) badge;
        }
        return (int) count;
    }

    /**
     * id is both the notification slot and the PendingIntent request code. With
     * FLAG_UPDATE_CURRENT, a later post with the same id replaces the extras of the earlier
     * pending intent. The content title comes from R.string.Latest_message rather than from the
     * title argument.
     */
    private static void postNotification(Context context, String title, String message, Intent intent,
                                         int id) {
        NotificationCompat.Builder builder = getCachedBuilder(context);

        // Written every time, because the cached builder would otherwise keep the previous post's
        // time.
        builder.setWhen(System.currentTimeMillis()); // notification arrived time
        builder.setTicker(message);
        builder.setContentTitle(context.getResources().getString(R.string.Latest_message));
        builder.setContentText(message);

        Class<?> customActivityClass = true ? MXRemoteNotificationActivity.class :
                MainActivity.class;

        Intent intent2 = new Intent(context, customActivityClass);
        intent2.putExtras(intent);
        // Tapping the notification opens the activity with auto_launch false, alongside all the
        // original push extras.
        intent2.putExtra("auto_launch", false);

        PendingIntent pi = PendingIntent.getActivity(context, id, intent2,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pi); // notify intent
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // Assigned on the built Notification, so it overrides whatever defaults the builder
        // carried; the default sound plays while the builder's lights setting stays in place.
        notification.defaults = Notification.DEFAULT_SOUND;
        // Notifying with an id already shown replaces that notification instead of adding a new
        // one.
        nm.notify(id, notification);
    }

    // only show the badge notification if message number >0
    private static void showBadgeNotification(Context context, Intent intent) {
        if (true) {
            return;
        }
        NotificationCompat.Builder builder = getCachedBuilder(context);

        int count = getBadgeCount(intent);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (0 != count) {
            String title = context.getResources().getQuantityString(R.plurals.new_messages, count,
                    count);

            builder.setWhen(System.currentTimeMillis());

            builder.setContentTitle(title);

            PendingIntent pi = PendingIntent.getActivity(context, 3,
                    new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(pi);
            builder.setTicker(null);
            nm.notify(3, builder.build());
        } else {// 0 == count
            nm.cancel(3);
            nm.cancel(1);
        }
    }

    /**
     * Uses a fresh builder rather than the cached one, so settings made here do not leak into
     * later simple notifications, and vice versa.
     */
    private static void showMeetNotification(Context context, String title, String message, Intent intent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.mx_notification_small_icon)
                .setContentTitle(title)
                .setContentText(message);
        builder.setAutoCancel(true);
        builder.setTicker(message);
        // ARGB opaque green, with the LED on for 1000 ms and off for 1000 ms.
        builder.setLights(0xff00ff00, 1000, 1000);
        Class<?> customActivityClass = true ? MXRemoteNotificationActivity.class :
                MainActivity.class;

        Intent intent2 = new Intent(context, customActivityClass);
        intent2.putExtras(intent);
        intent2.putExtra("auto_launch", false);

        int nId;
        // A numeric session_key becomes the notification id, so repeated invites for the same
        // session replace each other; for example, "12345" gives id 12345. A null, non-numeric or
        // out-of-int-range key makes parseInt throw NumberFormatException, and the current time
        // truncated to int is used instead, giving a fresh slot.
        String sKey = intent.getStringExtra("session_key");
        try {
            nId = Integer.parseInt(sKey);
        } catch (NumberFormatException e) {
            nId = (int) System.currentTimeMillis();
        }
        PendingIntent pi = PendingIntent.getActivity(context, nId, intent2,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pi); // notify intent
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // Set on the built object as an android.resource URI pointing to the raw meetcalling sound
        // in this package.
        notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw
                .meetcalling);
        nm.notify(nId, notification);
    }

    /**
     * Returns null for a null intent. A non-empty "body" extra is returned as is. Otherwise the
     * text is a string resource formatted with "argN" extras chosen by the action key; a key
     * matching no branch leaves the result null. For example, key "CIA" with arg1 set returns
     * R.string.CIM formatted with arg1.
     */
    private static String buildMessageText(Context context, Intent intent) {

        if (intent == null) {
            return null;
        }

        String alert = intent.getStringExtra("body");
        if (!TextUtils.isEmpty(alert)) {
            return alert;
        }

        // Build the message text for Meet Invited, Meet Ended etc Gcm
        // message
        String actionLocKey = intent.getStringExtra("action_loc_key");
        String title = null;

        if ("MIA".equals(actionLocKey)) { // Meet Invited
            String arg1 = intent.getStringExtra("arg1");
            String arg2 = intent.getStringExtra("arg2");
            title = context.getString(R.string.MIM, arg1);
        } else if ("MAA".equals(actionLocKey)) { // Meet Ended
            String arg1 = intent.getStringExtra("arg1");
            String arg2 = intent.getStringExtra("arg2");
            String arg3 = intent.getStringExtra("arg3");
            title = context.getString(R.string.MAM, arg1, arg2, arg3);
        } else if ("MCA".equals(actionLocKey)) { // Meet Cancelled
            // For this key the first format argument is an empty string rather than the arg1
            // extra; the same holds for "MUA" below.
            String arg1 = "";
            String arg2 = intent.getStringExtra("arg2");
            String arg3 = intent.getStringExtra("arg3");
            title = context.getString(R.string.MCM, arg1, arg2, arg3);
        } else if ("MDA".equals(actionLocKey)) { // Note Deleted
            String arg1 = intent.getStringExtra("arg1");
            String arg2 = intent.getStringExtra("arg2");
            String arg3 = intent.getStringExtra("arg3");
            title = context.getString(R.string.MDM, arg1, arg2, arg3);
        } else if ("MUA".equals(actionLocKey)) { // Note Updated
            String arg1 = "";
            String arg2 = intent.getStringExtra("arg2");
            String arg3 = intent.getStringExtra("arg3");
            title = context.getString(R.string.MUM, arg1, arg2, arg3);
        } else if ("MVA".equals(actionLocKey)) { // Note Voice Message Added
            String arg1 = intent.getStringExtra("arg1");
            String arg2 = intent.getStringExtra("arg2");
            String arg3 = intent.getStringExtra("arg3");
            title = context.getString(R.string.MVM, arg1, arg2, arg3);
        }

        // The remaining blocks are separate ifs, but since each key matches only one code, no
        // later block overwrites a title set earlier.
        if ("BEA".equals(actionLocKey)) { // Error importing events into the
            // update pane
            String arg1 = intent.getStringExtra("arg1");
            String arg2 = intent.getStringExtra("arg2");
            title = context.getString(R.string.BEM, arg1, arg2);
        }

        // ///////////// To-do
        if ("TCRA".equals(actionLocKey)) {// To-do Created
            String arg1 = intent.getStringExtra("arg1");
            String arg3 = intent.getStringExtra("arg3");
            title = context.getString(R.string.TCRM, arg1, arg3);
        } else if ("TUPA".equals(actionLocKey)) {// To-do Priority Updated
            String arg1 = intent.getStringExtra("arg1");
            String arg3 = intent.getStringExtra("arg3");
            title = context.getString(R.string.TUPM, arg1, arg3);
        } else if ("TDLA".equals(actionLocKey)) {// To-do Due Date Set
            String arg1 = intent.getStringExtra("arg1");
            String arg3 = intent.getStringExtra("arg3");
            title = context.getString(R.string.TDLM, arg1, arg3);
        } else if ("TASA".equals(actionLocKey)) {// To-do assigned
            String arg1 = intent.getStringExtra("arg1");
            // The second format argument for this key is read from the "arg4" extra.
            String arg2 = intent.getStringExtra("arg4");
            String arg3 = intent.getStringExtra("arg3");
            title = context.getString(R.string.TASM, arg1, arg2, arg3);
        } else if ("TDDA".equals(actionLocKey)) { // To-do Description Updated
            String arg1 = intent.getStringExtra("arg1");
            String arg3 = intent.getStringExtra("arg3");
            title = context.getString(R.string.TDDM, arg1, arg3);
        } else if ("TCPA".equals(actionLocKey)) {// To-do completed
            String arg1 = intent.getStringExtra("arg1");
            String arg3 = intent.getStringExtra("arg3");
            title = context.getString(R.string.TCPM, arg1, arg3);
        } else if ("TCMA".equals(actionLocKey)) {// to-do completion mark
            // Updated
            String arg1 = intent.getStringExtra("arg1");
            String arg3 = intent.getStringExtra("arg3");
            title = context.getString(R.string.TCMM, arg1, arg3);
        } else if ("TATA".equals(actionLocKey)) {// To-do Agenda Added
            String arg1 = intent.getStringExtra("arg1");
            String arg3 = intent.getStringExtra("arg3");
            title = context.getString(R.string.TATM, arg1, arg3);
        } else if ("TRMA".equals(actionLocKey)) {// To-do Resolved as Meet
            // Created
            String arg2 = intent.getStringExtra("arg2");
            title = context.getString(R.string.TRMM, arg2);
        } else if ("TRPA".equals(actionLocKey)) {// To-do Resolved as Page
            // Created
            String arg1 = intent.getStringExtra("arg1");
            String arg3 = intent.getStringExtra("arg3");
            title = context.getString(R.string.TRPM, arg1, arg3);
        } else if ("TDAA".equals(actionLocKey)) {// To-do Due Date Updated
            String arg2 = intent.getStringExtra("arg2");
            title = context.getString(R.string.TDAM, arg2);
        }

        // ///////////// Binder
        if ("BIA".equals(actionLocKey)) { // Binder Invited
            String arg1 = intent.getStringExtra("arg1");
            String arg2 = intent.getStringExtra("arg2");
            title = context.getString(R.string.BIM, arg1, arg2);
        }
        if ("BDA".equals(actionLocKey)) { // Binder Deleted
            String arg1 = intent.getStringExtra("arg1");
            String arg2 = intent.getStringExtra("arg2");
            title = context.getString(R.string.BDM, arg1, arg2);
        }
        if ("BJA".equals(actionLocKey)) { // Binder Joined
            String arg1 = intent.getStringExtra("arg1");
            String arg2 = intent.getStringExtra("arg2");
            title = context.getString(R.string.BJM, arg1, arg2);
        }
        if ("BLA".equals(actionLocKey)) { // Binder Left
            String arg1 = intent.getStringExtra("arg1");
            String arg2 = intent.getStringExtra("arg2");
            title = context.getString(R.string.BLM, arg1, arg2);
        }

        // ///////////// Calendar
        if ("CIA".equals(actionLocKey)) {// Calendar Invited
            String arg1 = intent.getStringExtra("arg1");
            title = context.getString(R.string.CIM, arg1);
        }

        // ///////////// Binder
        if ("BCA".equals(actionLocKey)) { // New binder created
            String arg1 = intent.getStringExtra("arg1");
            String arg2 = intent.getStringExtra("arg2");
            title = context.getString(R.string.BCM, arg1, arg2);
        }
        if ("BAA".equals(actionLocKey)) { // New binder accessed
            String arg1 = intent.getStringExtra("arg1");
            String arg2 = intent.getStringExtra("arg2");
            title = context.getString(R.string.BAM, arg1, arg2);
        }
        if ("BFA".equals(actionLocKey)) { // New File added
            String arg1 = intent.getStringExtra("arg1");
            String arg2 = intent.getStringExtra("arg2");
            title = context.getString(R.string.BFM, arg1, arg2);
        }
        if ("BFDA".equals(actionLocKey)) { // File deleted
            String arg1 = intent.getStringExtra("arg1");
            String arg2 = intent.getStringExtra("arg2");
            title = context.getString(R.string.BFDM, arg1, arg2);
        }
        if ("BPA".equals(actionLocKey)) { // Page added
            String arg1 = intent.getStringExtra("arg1");
            String arg2 = intent.getStringExtra("arg2");
            title = context.getString(R.string.BPM, arg1, arg2);
        }
        if ("BVA".equals(actionLocKey)) { // New voice added
            String arg1 = intent.getStringExtra("arg1");
            String arg2 = intent.getStringExtra("arg2");
            title = context.getString(R.string.BVM, arg1, arg2);
        }
        if ("BMA".equals(actionLocKey)) { // New message added
            String arg1 = intent.getStringExtra("arg1");
            String arg2 = intent.getStringExtra("arg2");
            title = context.getString(R.string.BMM, arg1, arg2);
        }
        if ("BNA".equals(actionLocKey)) { // New note added
            String arg1 = intent.getStringExtra("arg1");
            String arg2 = intent.getStringExtra("arg2");
            title = context.getString(R.string.BNM, arg1, arg2);
        }

        // ///////////// Page
        if ("PA".equals(actionLocKey)) {// page added
            String arg1 = intent.getStringExtra("arg1");
            String arg2 = intent.getStringExtra("arg2");
            title = context.getString(R.string.PM, arg1, arg2);
        }
        if ("PDA".equals(actionLocKey)) {// page deleted
            String arg1 = intent.getStringExtra("arg1");
            String arg2 = intent.getStringExtra("arg2");
            title = context.getString(R.string.PDM, arg1, arg2);
        }
        if ("PCA".equals(actionLocKey)) {// page content updated
            String arg1 = intent.getStringExtra("arg1");
            String arg2 = intent.getStringExtra("arg2");
            title = context.getString(R.string.PCM, arg1, arg2);
        }
        if ("PAA".equals(actionLocKey)) {// page annotation added
            String arg1 = intent.getStringExtra("arg1");
            String arg2 = intent.getStringExtra("arg2");
            title = context.getString(R.string.PAM, arg1, arg2);
        }

        // ///////////// Plan
        if ("TIA".equals(actionLocKey)) {// Plan invited
            String arg1 = intent.getStringExtra("arg1");
            title = context.getString(R.string.TIM, arg1);
        }
        if ("TAA".equals(actionLocKey)) {// Plan Accepted
            String arg1 = intent.getStringExtra("arg1");
            title = context.getString(R.string.TAM, arg1);
        }
        // ///////////// Chat
        if ("CJA".equals(actionLocKey)) { // Chat Joined
            String arg1 = intent.getStringExtra("arg1");
            title = context.getString(R.string.CJM, arg1);
        }
        if ("CLA".equals(actionLocKey)) { // Chat leaved
            String arg1 = intent.getStringExtra("arg1");
            title = context.getString(R.string.CLM, arg1);
        }
        return title;
    }

    /**
     * Creates the builder lazily on first use, with small icon, auto-cancel and green lights.
     * Those three settings are applied only at creation, and every later caller gets the same
     * instance back.
     */
    private static NotificationCompat.Builder getCachedBuilder(Context context) {
        if (null == cachedBuilder) {
            cachedBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.mx_notification_small_icon)
                    .setAutoCancel(true)
                    .setLights(0xff00ff00, 1000, 1000);
        }
        return cachedBuilder;
    }

    /**
     * After this, the next post builds a new builder from the context given then, dropping the
     * ticker, text and content intent left on the old one.
     */
    public static void resetCachedBuilder() {
        cachedBuilder = null;
    }

    /**
     * Returns true, meaning a notification should be shown, for any key other than "MIA". For
     * "MIA", it returns false when an activity is current and the app is in the foreground, after
     * queuing the calling UI. Extras are known to be non-null here because
     * preProcessMXNotification runs isBelrazoMessage first.
     */
    private static boolean checkMeetInvitedMessage(final Context context, final Intent intent) {
        String actionLocKey = intent.getExtras().getString("action_loc_key");
        if (!"MIA".equals(actionLocKey)) {
            Logger.debug("MXNotificationHelper", "checkMeetInvitedMessage not a MIA notification");
            return true;
        }

        boolean showNotification = true;
        if (ActivityLifecycleMonitor.getInstance().getCurrentActivity() != null
                && !ActivityLifecycleMonitor.getInstance().isInBackground()) {
            // Show meet invite dialog if app is in foreground
            MainThreadExecutor.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    ExtraIntentHandler.processCallingUI(context, intent);
                }
            });
            showNotification = false;
        }
        // Added for every "MIA" intent, whether in the foreground or the background, so the SDK
        // side sees the meetcalling sound URI.
        intent.putExtra("com_belrazo_sdk_alert_sound",
                "android.resource://" + context.getPackageName() + "/" + R.raw
                        .meetcalling);
        return showNotification;
    }

    /***
     * Handle the notification message
     *
     * @return true if notification will be processed, else false if ignored.
     */
    private static boolean shouldProcessMessage(Context context, Intent intent) {
        // Applies the same board-id filter as handleIncomingMessage2, except that a missing key is
        // rejected here rather than sent to the badge path. For example, key "BIA" with board_id
        // equal to the session token returns false. A null intent or null extras also return
        // false.
        if (intent == null) {
            return false;
        }

        Bundle extras = intent.getExtras();
        if (extras == null)
            return false;

        String actionLocKey = extras.getString("action_loc_key");
        String boardId = intent.getStringExtra("board_id");

        if (TextUtils.isEmpty(actionLocKey)) {
            return false;
        } else if (!TextUtils.isEmpty(boardId) && TextUtils.equals(boardId,
                ApplicationDelegate.getInstance().getSessionToken())) {
            return false;
        }
        return true;
    }

    /***
     * Check if it is a Belrazo notification message, true if the Intent contains Belrazo extra data.
     */
    private static boolean isBelrazoMessage(Intent intent) {
        // Check is this a belrazo message
        if (intent == null) {
            // A null intent is rejected before getExtras is called.
            Logger.debug("MXNotificationHelper", "isBelrazoMessage, intent is null");
            return false;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            Logger.debug("MXNotificationHelper", "isBelrazoMessage, no extras");
            return false;
        }

        Log.d("MXNotificationHelper", "isBelrazoMessage extras=" + extras);
        // Any non-null String under "belrazo" counts. A missing key, or a non-String value,
        // returns the null default from Bundle.getString.
        String is_belrazo = extras.getString("belrazo", null);
        if (is_belrazo == null) {
            Logger.debug("MXNotificationHelper", "isBelrazoMessage, not a Belrazo Notification, is_belrazo=" + is_belrazo);
            return false;
        }
        return true;
    }

    /***
     * Handle the notification message
     *
     * @param context The application context
     * @param intent  The intent for the notification message
     */
    public static boolean preProcessMXNotification(Context context, Intent intent) {
        // Returns true for every Belrazo message, even when the show flag ends up false; only
        // non-Belrazo intents return false. The show flag is true only when shouldProcessMessage
        // passes and checkMeetInvitedMessage agrees. The title extra can be null when no text can
        // be built. The intent is changed in place.
        Logger.debug("MXNotificationHelper", "preProcessMXNotification");
        // Check is this a belrazo message
        if (!isBelrazoMessage(intent)) {
            Logger.debug("MXNotificationHelper", "preProcessMXNotification, not a Belrazo Notification");
            return false;
        }
        // check if we need show notification
        boolean bShowNotification = false;
        if (shouldProcessMessage(context, intent)) {
            bShowNotification = checkMeetInvitedMessage(context, intent);
        }
        intent.putExtra("com_belrazo_sdk_show_notification", bShowNotification);
        String msg = buildMessageText(context, intent);
        intent.putExtra("com_belrazo_sdk_message_title", msg);
        return true;
    }

    /***
     * Create a default PendingIntent to start MXRemoteNotificationActivity
     */
    public static PendingIntent createPendingIntent(Context context, Intent intent, int id) {
        // Builds the same target intent as postNotification. id is the request code, so distinct
        // ids keep separate pending intents, while a reused id with FLAG_UPDATE_CURRENT replaces
        // the earlier extras.
        Intent intent2 = new Intent(context, MXRemoteNotificationActivity.class);
        intent2.putExtras(intent);
        intent2.putExtra("auto_launch", false);

        PendingIntent pi = PendingIntent.getActivity(context, id, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
        return pi; // notify intent
    }

    /***
     * Handle the notification message
     *
     * @param context The application context
     * @param intent  The intent for the notification message
     */
    public static boolean processMXNotification(final Context context, final Intent intent) {
        // Returns false, after logging, when the intent is not a Belrazo message or is filtered by
        // shouldProcessMessage. Otherwise ExtraIntentHandler.process runs on the UI thread:
        // directly if already there, or posted, in which case true is returned before processing
        // happens.
        Logger.debug("MXNotificationHelper", "processMXNotification");
        if (isBelrazoMessage(intent) && shouldProcessMessage(context, intent)) {
            if (!AndroidUtils.isUIThread()) {
                MainThreadExecutor.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        ExtraIntentHandler.process(context, intent);
                    }
                });
            } else {
                ExtraIntentHandler.process(context, intent);
            }
        } else {
            Logger.error("MXNotificationHelper", "processMXNotification, not a valid Belrazo Notificiation");
            return false;
        }
        return true;
    }
}
