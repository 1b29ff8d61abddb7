/*
 * Routes log calls to a globally installed LoggerListener when one is set, and otherwise to
 * Android's Log, passing the tag and message unchanged.
 */
package com.belrazo.meetsdk.internal;

import android.util.Log;

import com.belrazo.meetsdk.LoggerListener;

public class MxLogger {
    /**
     * Shared by all callers; setting null restores the android.util.Log fallback, and a later set
     * replaces the earlier listener.
     */
    private static LoggerListener mListener = null;
    public static void setLoggerListener(LoggerListener listener) {
        mListener = listener;
    }

    public static void d(String tag,String meg) {
        if(null != mListener) {
            mListener.d(tag, meg);
        } else {
            Log.d(tag, meg);
        }
    }

    public static void w(String tag,String meg) {
        if(null != mListener) {
            mListener.w(tag, meg);
        } else {
            Log.w(tag, meg);
        }
    }

    public static void e(String tag,String meg) {
        if(null != mListener) {
            mListener.e(tag, meg);
        } else {
            Log.e(tag, meg);
        }
    }

    public static void i(String tag,String meg) {
        if(null != mListener) {
            mListener.i(tag, meg);
        } else {
            Log.i(tag, meg);
        }
    }
}
