package com.belrazo.sdk.common.impl;

import android.text.TextUtils;

import com.belrazo.binder.ui.util.StringUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The manager to manage action listener for each controller or view model to avoid potential memory leak issue.
 *
 */

public final class ActionListenerManager {
    /**
     * Tags are appended to the key when building the cache key, so one key can hold a separate
     * entry per controller or view model.
     */
    public static final String TAG_CHAT_CONTROLLER = "ChatController";
    public static final String TAG_CHAT_SETTINGS_CONTROLLER = "ChatSettingsController";
    public static final String TAG_TODO_CONTROLLER = "TodoController";
    public static final String TAG_CHAT_SEARCH_CONTROLLER = "ChatSearchController";
    public static final String TAG_GLOBAL_SEARCH_CONTROLLER = "GlobalSearchController";
    public static final String TAG_CONTACT_CONTROLLER = "ContactController";
    public static final String TAG_USER_PROFILE_CONTROLLER = "UserProfileController";
    public static final String TAG_MEET_SESSION_CONTROLLER = "MeetSessionController";
    /**
     * Same string as TAG_MEET_SESSION_CONTROLLER, so entries stored under either tag are read,
     * replaced and removed through the other.
     */
    public static final String TAG_MEET_CONTROLLER = "MeetSessionController";
    public static final String TAG_MEET_SESSION = "MeetSession";
    public static final String TAG_MENTIONS_CONTROLLER = "MentionsController";
    public static final String TAG_MYFAVORITES_CONTROLLER = "MyFavoritesController";
    public static final String TAG_MY_TODOS_CONTROLLER = "MyTodosController";

    /**
     * The singleton instance.
     */
    private static ActionListenerManager instance;

    /**
     * The cached objects, keyed by key and tag.
     */
    private ConcurrentHashMap<String, Object> objects;

    /**
     * Get the singleton instance of the Manager.
     *
     * @return The singleton instance
     */
    public static ActionListenerManager getInstance() {
        synchronized (ActionListenerManager.class) {
            if (instance == null) {
                instance = new ActionListenerManager();
            }
        }
        return instance;
    }

    /**
     * Create the Manager.
     */
    private ActionListenerManager() {
        if (objects == null) {
            objects = new ConcurrentHashMap<>();
        }
    }

    /**
     * Get the cached object by key.
     */
    public Object getObject(String key, String tag) {
        String realKey = buildKey(key, tag);
        if (objects.containsKey(realKey))
            return objects.get(realKey);
        return null;
    }

    /**
     * Put the cache object by key.
     */
    public void putObject(String key, String tag, Object object) {
        String realKey = buildKey(key, tag);
        // When both parts come out empty, nothing is stored.
        if (TextUtils.isEmpty(realKey) || object == null) {
            return;
        }
        objects.put(realKey, object);
    }

    /**
     * Remove the cache object by key.
     */
    public void removeObject(String key, String tag) {
        String realKey = buildKey(key, tag);
        if (objects.containsKey(realKey)) {
            objects.remove(realKey);
        }
    }

    /**
     * Key and tag are joined with no separator, so ("ab", "c") and ("a", "bc") address the same
     * entry.
     */
    private String buildKey(String key, String tag) {
        return StringUtils.avoidNull(key) + StringUtils.avoidNull(tag);
    }
}
