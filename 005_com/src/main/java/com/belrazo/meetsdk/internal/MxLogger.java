/*
 * Routes log messages to an application-supplied LoggerListener when one is set, and otherwise to
 * Android's Log. The listener sits in one static field, so setting it redirects every later call
 * from any caller, and passing null restores Log.
 */
package com.belrazo.meetsdk.internal;

import android.util.Log;

import com.belrazo.meetsdk.LoggerListener;

public class MxLogger {
    public enum LogLevel {INFO, DEBUG, WARN, ERROR}

    private static LoggerListener sLoggerListener = null;

    public static void setLoggerListener(LoggerListener loggerListener) {
        sLoggerListener = loggerListener;
    }

    public static void d(String tag, String log) {
        if (sLoggerListener != null) {
            // The listener gets the tag prefixed to the text, so tag "Net" with log "up" arrives
            // as "Net:up".
            sLoggerListener.d(tag, tag + ":" + log);
        } else {
            Log.d(tag, log);
        }
    }

    public static void w(String tag, String log) {
        if (sLoggerListener != null) {
            sLoggerListener.w(tag, tag + ":" + log);
        } else {
            Log.w(tag, log);
        }
    }

    public static void e(String tag, String log) {
        if (sLoggerListener != null) {
            sLoggerListener.e(tag, tag + ":" + log);
        } else {
            Log.e(tag, log);
        }
    }

    public static void i(String tag, String log) {
        if (sLoggerListener != null) {
            sLoggerListener.i(tag, tag + ":" + log);
        } else {
            Log.i(tag, log);
        }
    }
}
