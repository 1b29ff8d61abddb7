/*
 * Maps message ids to notification ids and keeps the last few message lines for each notification.
 * Ids persist in the "notifications" shared preferences together with the highest id handed out.
 * New ids continue from that stored maximum, which defaults to 100, so the first id is 101. The
 * static maps are shared across the whole process; only the id mapping survives a restart.
 */
package com.belrazo.binder.ui.notification;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NotificationStorage {

    /**
     * -1 means the stored maximum has not been read yet in this process.
     */
    static int maxNotificationId = -1;
    static Map<String, Integer> notificationIds = new HashMap<>();
    static Map<Integer, List<String>> messagesByNotification = new HashMap<>();

    /**
     * Synchronized on the class so two callers never get the same id; each call adds one to the
     * maximum.
     */
    private synchronized static int nextNotificationId(Context context) {
        if (maxNotificationId == -1) {
            SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
            maxNotificationId = preferences.getInt("KEY_MAX_ID", 100);
        }
        maxNotificationId = maxNotificationId + 1;
        return maxNotificationId;
    }

    /**
     * Writes the mapping and the new maximum in one synchronous commit, so numbering resumes after
     * this id on the next launch.
     */
    private static void saveNotificationId(Context context, String mid, int id) {
        SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(mid, id);
        editor.putInt("KEY_MAX_ID", id);
        editor.commit();
    }

    private static int loadNotificationId(Context context, String mid) {
        SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        return preferences.getInt(mid, -1);
    }

    /**
     * Checks memory first, then preferences, caching any hit; -1 means the message id has never
     * been seen.
     */
    public static int getExistingNotificationID(Context context, String mid) {
        if (notificationIds.containsKey(mid)) {
            return notificationIds.get(mid);
        }

        int id = loadNotificationId(context, mid);
        if (id != -1) {
            notificationIds.put(mid, id);
            return id;
        }

        return -1;
    }

    /**
     * A message id gets a new number only once; later calls return the same number from memory or
     * preferences.
     */
    public static int getNotificationID(Context context, String mid) {
        int id = getExistingNotificationID(context, mid);

        if (id == -1) {
            id = nextNotificationId(context);
            saveNotificationId(context, mid, id);
            notificationIds.put(mid, id);
        }

        return id;
    }

    /**
     * Returns the live stored list, capped at five. E.g. with 4 stored and prevCount 2,
     * removeCount is 3, leaving 1 before the new one is added, so the result holds 2. With
     * prevCount 0 only the size-5 trim applies; a prevCount above size + 1 makes removeCount
     * negative and removes nothing.
     */
    public static List<String> newMessageArrived(Integer notificationId, String message, int prevCount) {
        if (!messagesByNotification.containsKey(notificationId))
            messagesByNotification.put(notificationId, new LinkedList<String>());

        List<String> msgs = messagesByNotification.get(notificationId);

        if (msgs.size() == 5)
            msgs.remove(0);

        if (prevCount > 0) {
            int removeCount = msgs.size() - prevCount + 1;
            for (int i = 0; i < removeCount; ++i)
                msgs.remove(0);
        }

        msgs.add(message);

        return msgs;
    }

    public static void clearCacheForNotification(int notificationId) {
        messagesByNotification.remove(notificationId);
    }

    /**
     * A live key-set view: later changes to the map show through it, and removing from it removes
     * map entries.
     */
    public static Set<Integer> getAllNotificationIDs() {
        return messagesByNotification.keySet();
    }
}
