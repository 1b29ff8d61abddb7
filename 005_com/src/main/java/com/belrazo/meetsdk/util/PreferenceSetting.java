/*
 * Each accessor checks the stored context and then opens the same private preferences file by name
 * on every call. Writes go through an editor and apply, so later reads see the new value at once
 * while the disk write finishes in the background. The String, int and boolean overloads share one
 * key space, and MXProxyInfoUtil uses the String pair for proxy credentials.
 */
package com.belrazo.meetsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrazo.util.Log;

/**
 * Singleton over the private SharedPreferences file "belrazo_meet_cfg". Until initWithContext is
 * called, writes and deletes are dropped with a log and reads return the default.
 */
public class PreferenceSetting {
    /**
     * The context is held for as long as the singleton lives and is replaced on each
     * initWithContext call.
     */
    private Context context;
    private static PreferenceSetting instance;
    private static final String TAG = PreferenceSetting.class.getSimpleName();

    public static PreferenceSetting getInstance() {
        if (null == instance)
            instance = new PreferenceSetting();

        return instance;
    }

    /**
     * Passing null puts the instance back into the state where writes and deletes are dropped.
     */
    public void initWithContext(Context context) {
        this.context = context;
    }

    public void delete(String key) {
        if (this.context == null) {
            Log.e(TAG, "delete key failed for context is null");
            return;
        }

        SharedPreferences pref = context.getSharedPreferences("belrazo_meet_cfg", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            // Removing a key that is absent leaves the file unchanged.
            editor.remove(key);
            editor.apply();
        }
    }

    public void write(String key, String value) {
        if (this.context == null) {
            Log.e(TAG, "write key failed for context is null");
            return;
        }

        SharedPreferences pref = context.getSharedPreferences("belrazo_meet_cfg", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, value);
            // apply returns without waiting for the disk write, so the value can be lost if the
            // process dies before it is written.
            editor.apply();
        }
    }

    public void write(String key, int value) {
        if (this.context == null) {
            Log.e(TAG, "write key failed for context is null");
            return;
        }

        SharedPreferences pref = context.getSharedPreferences("belrazo_meet_cfg", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            // An int written to a key that holds a String replaces that String. Reading the key
            // back through the String overload then throws ClassCastException.
            editor.putInt(key, value);
            editor.apply();
        }
    }

    public void write(String key, boolean value) {
        if (this.context == null) {
            Log.e(TAG, "write key failed for context is null");
            return;
        }

        SharedPreferences pref = context.getSharedPreferences("belrazo_meet_cfg", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    public String read(String key, String defaultValue) {
        if (this.context == null) {
            Log.e(TAG, "read key failed for context is null");
            return defaultValue;
        }

        String ret = defaultValue;
        SharedPreferences pref = context.getSharedPreferences("belrazo_meet_cfg", Context.MODE_PRIVATE);
        // An absent key returns defaultValue, but a key stored under another type throws
        // ClassCastException instead of falling back.
        if (pref != null)
            ret = pref.getString(key, defaultValue);

        return ret;
    }

    public int read(String key, int defaultValue) {
        if (this.context == null) {
            Log.e(TAG, "read key failed for context is null");
            return defaultValue;
        }

        int ret = defaultValue;
        SharedPreferences pref = context.getSharedPreferences("belrazo_meet_cfg", Context.MODE_PRIVATE);
        if (pref != null)
            ret = pref.getInt(key, defaultValue);

        return ret;
    }

    public boolean read(String key, boolean defaultValue) {
        if (this.context == null) {
            Log.e(TAG, "read key failed for context is null");
            return defaultValue;
        }

        boolean ret = defaultValue;
        SharedPreferences pref = context.getSharedPreferences("belrazo_meet_cfg", Context.MODE_PRIVATE);
        if (pref != null)
            ret = pref.getBoolean(key, defaultValue);

        return ret;
    }
}
