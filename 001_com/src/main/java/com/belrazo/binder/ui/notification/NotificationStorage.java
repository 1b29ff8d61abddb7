/*
 * Gives each feed ID a stable notification ID and keeps a short in-memory list of recent messages
 * for each notification. An ID is looked up first in a static map and then in the "notifications"
 * shared preferences. A new ID is the stored maximum plus one, and it is saved both under the feed
 * and as the new maximum. The message lists are held only in memory.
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
     * -1 means not loaded yet; the first call reads KEY_MAX_ID with a default of 100, so a fresh
     * install hands out 101 first.
     */
    static int maxNotificationID = -1;

    static Map<String, Integer> notificationIDsByBinder = new HashMap<>();
    static Map<Integer, List<String>> messagesByNotificationID = new HashMap<>();

    private static synchronized int nextNotificationID(Context context) {
        if(maxNotificationID==-1) {
            SharedPreferences mPreferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
            maxNotificationID = mPreferences.getInt("KEY_MAX_ID", 100);
        }
        maxNotificationID++;
        return maxNotificationID;
    }

    private static void saveNotificationID(Context context, String feedID, int notificationID) {
        SharedPreferences mPreferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);

        SharedPreferences.Editor mNewEditor = mPreferences.edit();
        mNewEditor.putInt(feedID, notificationID);
        // Saved as the new maximum so that numbering continues after a restart.
        mNewEditor.putInt("KEY_MAX_ID", notificationID);

        // commit writes synchronously, so the new maximum is stored before the ID is returned.
        mNewEditor.commit();
    }

    private static int loadNotificationID(Context context, String feedID) {
        SharedPreferences mPreferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        return mPreferences.getInt(feedID, -1);
    }

     public static int getExistingNotificationID(Context context, String feedID) {
        if(notificationIDsByBinder.containsKey(feedID)) {
            return notificationIDsByBinder.get(feedID);
        }

        int nID = loadNotificationID(context, feedID);

        if(nID != -1) {
            notificationIDsByBinder.put(feedID, nID);

            return nID;
        }

        // -1 means the feed has no ID yet, either in memory or in preferences.
        return -1;
    }

    public static int getNotificationID(Context context, String feedID) {
        int mID = getExistingNotificationID(context, feedID);
        if(mID == -1) {
            mID = nextNotificationID(context);
            saveNotificationID(context, feedID, mID);

            notificationIDsByBinder.put(feedID, mID);
        }
        return mID;
    }

    /**
     * Keeps at most five messages and, when unreadCount is positive, trims the oldest so the list
     * holds at most unreadCount entries after the add. Example: five stored and unreadCount 2; one
     * is removed (4 left), removeCount = 4 - 2 + 1 = 3 leaves 1, and the add gives 2. When
     * unreadCount exceeds the size, removeCount is zero or less and nothing is removed.
     */
    public static List<String> newMessageArrived(Integer notificationID, String message, int unreadCount) {

        if(!messagesByNotificationID.containsKey(notificationID)) {
            messagesByNotificationID.put(notificationID, new LinkedList<String>());
        }

        List<String> messages = messagesByNotificationID.get(notificationID);

        if(messages.size() == 5) {
            messages.remove(0);
        }

        if(unreadCount > 0) {
            int removeCount = messages.size() - unreadCount + 1;
            for(int i=0;i<removeCount;i++) {
                messages.remove(0);
            }
        }

        messages.add(message);

        return messages;
    }

    public static void clearCacheForNotification(int notificationID) {
        messagesByNotificationID.remove(notificationID);
    }

    public static Set<Integer> getAllNotificationIDs() {
        // Returns the map's live key set, which changes as lists are added or cleared.
        return messagesByNotificationID.keySet();
    }
}
