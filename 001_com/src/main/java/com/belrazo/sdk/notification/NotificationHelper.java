package com.belrazo.sdk.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.ui.notification.MXNotificationHelper;
import com.belrazo.util.Log;

/**
 * Helper class wrapping the SDK notification process logic and providing
 * utility methods for SDK remote notifications.
 */
public class NotificationHelper {
    private static final String TAG = NotificationHelper.class.getSimpleName();

    /**
     * Pre-check the remote notification whether valid for SDK or not.
     *
     * @param intent the notification intent
     * @return result
     */
    public static boolean isValidRemoteNotification(Intent intent) {
        Log.d(TAG, "isValidRemoteNotification called.");
        // Returns whatever MXNotificationHelper reports; this wrapper only adds logging.
        return MXNotificationHelper.preProcessMXNotification(intent);
    }

    /**
     * Return the remote notification display message, which can be set on
     * system notification panel or others.
     */
    public static String getNotificationMessageText(Context context, Intent intent) {
        Log.d(TAG, "getNotificationMessageText called.");
        return MXNotificationHelper.getMXNotificationText(context, intent);
    }

    /**
     * Return the notification type.
     *
     * @param intent original intent send from SDK notification
     * @return SDK notification type.
     */
    public static int getValidNotificationType(Intent intent) {
        Log.d(TAG, "getValidNotificationType() called.");
        // The intent must be non-null. A missing extras bundle yields TYPE_UNKNOWN.
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return NotificationManager.TYPE_UNKNOWN;
        }
        String loc_key = bundle.getString("action_loc_key");

        // Only the first character of action_loc_key is checked, and the check is case-sensitive.
        // A key starting with "M" is a meet, and any other non-null key is a chat.
        if (loc_key == null) {

            return NotificationManager.TYPE_UNKNOWN;
        } else if (loc_key.startsWith("M")) {
            return NotificationManager.TYPE_MEET;
        }
        else {
            return NotificationManager.TYPE_CHAT;
        }
    }

} // NotificationHelper
