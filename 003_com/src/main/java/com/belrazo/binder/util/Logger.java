/*
 * Static logging front end over android.util.Log with a fixed default tag. Debug calls are dropped
 * and return 0; error, info, verbose and warn pass through.
 */
package com.belrazo.binder.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public class Logger {
    // Debug logging is disabled.
    public static int debug(String tag, String msg) {
        return 0;
    }

    public static int debug(String msg) {
        return debug("Belrazo", msg);
    }

    public static int debug(String tag, String msg, Throwable tr) {
        return 0;
    }

    public static int error(String tag, String msg) {
        try {
            // Encodes the message to UTF-8 and decodes it back before logging. A null message
            // throws NullPointerException here and never reaches Log.
            byte[] buf = msg.getBytes("UTF-8");
            msg = new String(buf, "UTF-8");
            return Log.e(tag, msg);
        } catch (UnsupportedEncodingException e) {
            return Log.e(tag, msg);
        }
    }

    public static int error(String msg) {
        return error("Belrazo", msg);
    }

    public static int error(String tag, String msg, Throwable tr) {
        return Log.e(tag, msg, tr);
    }

    public static int info(String tag, String msg) {
        return Log.i(tag, msg);
    }

    public static int verbose(String tag, String msg) {
        return Log.v(tag, msg);
    }

    public static int warn(String tag, String msg) {
        return Log.w(tag, msg);
    }
}
