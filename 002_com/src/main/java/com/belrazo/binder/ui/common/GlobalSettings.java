package com.belrazo.binder.ui.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrazo.binder.ui.app.ApplicationDelegate;

/**
 * The app's own settings (drafts, view modes, meet state, language, …), kept in shared
 * preferences. The forms without a context use the application's.
 */
public class GlobalSettings {

    private static final String PREFERENCES_NAME = "global_settings";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String read(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static String read(String key, String defaultValue) {
        return read(ApplicationDelegate.getContext(), key, defaultValue);
    }

    public static boolean read(String key, boolean defaultValue) {
        return preferences(ApplicationDelegate.getContext()).getBoolean(key, defaultValue);
    }

    public static int read(String key, int defaultValue) {
        return preferences(ApplicationDelegate.getContext()).getInt(key, defaultValue);
    }

    public static void write(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static void write(String key, String value) {
        write(ApplicationDelegate.getContext(), key, value);
    }

    public static void write(String key, boolean value) {
        preferences(ApplicationDelegate.getContext()).edit().putBoolean(key, value).apply();
    }

    public static void write(String key, int value) {
        preferences(ApplicationDelegate.getContext()).edit().putInt(key, value).apply();
    }

    public static void delete(String key) {
        preferences(ApplicationDelegate.getContext()).edit().remove(key).apply();
    }
}
