/*
 * Per-class logger that tags messages with a short class name and drops any message below a level
 * shared by all instances.
 */
package com.belrazo.binder.util;

import android.util.Log;

public class TagLogger {
    private String tag = "BinderSDK";

    TagLogger(String tag) {
        this.tag = tag;
    }

    /**
     * Static, so setLogLevel affects every TagLogger. With Log.WARN, debug and info calls are
     * dropped while warn and error still print.
     */
    private static int logLevel = Log.DEBUG;

    public static void setLogLevel(int level) {
        TagLogger.logLevel = level;
    }

    private boolean isLoggable(int level) {
        return (logLevel <= level);
    }

    public static TagLogger forClass(Class<?> cls) {
        String tag = cls.getSimpleName();
        // Names over 23 characters are cut to their first 22, so a 30-character name logs under 22
        // characters, while a name of exactly 23 is kept whole.
        if (tag != null && tag.length() > 23) {
            tag = tag.substring(0, 22);
        }

        return new TagLogger(tag);
    }

    public void error(String msg) {
        if (msg == null)
            return;

        if (isLoggable(Log.ERROR)) {
            Log.e(tag, msg);
        }
    }

    public void error(String msg, Throwable tr) {
        if (msg == null)
            return;

        if (isLoggable(Log.ERROR)) {
            Log.e(tag, msg, tr);
        }
    }

    public void debug(String msg) {
        if (msg == null)
            return;

        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, msg);
        }
    }

    public void warn(String msg) {
        if (msg == null)
            return;

        if (isLoggable(Log.WARN)) {
            Log.w(tag, msg);
        }
    }

    public void info(String msg) {
        if (msg == null)
            return;

        if (isLoggable(Log.INFO)) {
            Log.i(tag, msg);
        }
    }
}
