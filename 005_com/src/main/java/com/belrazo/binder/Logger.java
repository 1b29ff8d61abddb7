/*
 * Sends log text to Android's log under one fixed tag, through a shared instance that is created
 * on first request; each method forwards its message to the matching level.
 */
package com.belrazo.binder;

import android.util.Log;

public class Logger {
    private static final String TAG = "Logger";
    static Logger instance;

    public static Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    public void debug(String message) {
        Log.d(TAG, message);
    }

    public void error(String message) {
        Log.e(TAG, message);
    }

    public void error(String message, Exception ex) {
        Log.e(TAG, message);
        // String.valueOf turns a null exception message into the text "null", so Log.e still gets
        // a string.
        Log.e(TAG, String.valueOf(ex.getMessage()));
    }

    public void warn(String message) {
        Log.w(TAG, message);
    }
}
