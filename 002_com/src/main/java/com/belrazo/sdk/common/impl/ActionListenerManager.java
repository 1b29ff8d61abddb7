/*
 * Keeps one process-wide, thread-safe registry that maps a class tag plus an id to any object, so
 * one part of the SDK can store an object and another can later fetch or drop it by the same pair.
 * The TAG constants are tag strings for callers to pass in. Every call first folds the pair into
 * one string key with makeKey, so each call must use the identical tag and id to reach the same
 * entry.
 */
package com.belrazo.sdk.common.impl;

import android.text.TextUtils;

import com.belrazo.binder.ui.util.StringUtils;

import java.util.concurrent.ConcurrentHashMap;

public final class ActionListenerManager {
    private static ActionListenerManager instance;

    public final static String TAG_CHAT_CONTROLLER = "ChatController";
    public final static String TAG_CHAT_SETTINGS_CONTROLLER = "ChatSettingsController";
    public final static String TAG_TODO_CONTROLLER = "TodoController";
    public final static String TAG_CHAT_SEARCH_CONTROLLER = "ChatSearchController";
    public final static String TAG_GLOBAL_SEARCH_CONTROLLER = "GlobalSearchController";
    public final static String TAG_CONTACT_CONTROLLER = "ContactController";
    public final static String TAG_USER_PROFILE_CONTROLLER = "UserProfileController";
    public final static String TAG_MEET_SESSION_CONTROLLER = "MeetSessionController";
    public final static String TAG_MEET_CONTROLLER = "MeetSessionController";
    public final static String TAG_MEET_SESSION = "MeetSession";
    public final static String TAG_MENTIONS_CONTROLLER = "MentionsController";
    public final static String TAG_MYFAVORITES_CONTROLLER = "MyFavoritesController";
    public final static String TAG_MY_TODOS_CONTROLLER = "MyTodosController";
    public final static String TAG_MEET_RING_CONTROLLER = "MeetRingController";

    private ConcurrentHashMap<String, Object> objects;

    /**
     * Takes the class lock on every call, so threads racing on first use still share one instance
     * and one map.
     */
    public static ActionListenerManager getInstance() {
        synchronized (ActionListenerManager.class) {
            if (instance == null) {
                instance = new ActionListenerManager();
            }
        }
        return instance;
    }

    private ActionListenerManager() {
        if (objects == null) {
            objects = new ConcurrentHashMap<String, Object>();
        }
    }

    /**
     * Each part passes through StringUtils.avoidNull, then the two are joined with no separator;
     * for example, tag "ChatController" and id "42" give the key "ChatController42".
     */
    private String makeKey(String classTag, String id) {
        StringBuilder sb = new StringBuilder();
        sb.append(StringUtils.avoidNull(classTag));
        sb.append(StringUtils.avoidNull(id));
        return sb.toString();
    }

    /**************** Object ****************/
    public Object getObject(String classTag, String id) {
        String key = makeKey(classTag, id);
        // Stored values are never null, because putObject refuses them, so a null result always
        // means no entry for this pair.
        if (objects.containsKey(key)) {
            return objects.get(key);
        }
        return null;
    }

    public void putObject(String classTag, String id, Object object) {
        String key = makeKey(classTag, id);
        // ConcurrentHashMap throws on a null value, so a null object is skipped here instead, as
        // is an empty key; a second put with the same pair replaces the earlier object.
        if (!TextUtils.isEmpty(key) && object != null) {
            objects.put(key, object);
        }
    }

    public void removeObject(String classTag, String id) {
        String key = makeKey(classTag, id);
        // Removing a pair that was never stored does nothing.
        if (objects.containsKey(key)) {
            objects.remove(key);
        }
    }
}
