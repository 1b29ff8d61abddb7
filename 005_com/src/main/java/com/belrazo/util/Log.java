/*
 * Sends SDK log messages to an installed Logger, or to android.util.Log when none is set, after
 * filtering by a numeric level where a larger number means more verbose. Each public method fixes
 * its level and goes through log, or through formatAndLog for the placeholder variants, and
 * isLoggable compares that level with mLevel. setLogLevel also sets the native tracer level.
 * setLogger installs a listener that forwards native tracer output straight to the Logger without
 * the Java level filter.
 */
package com.belrazo.util;

import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.mxtracer.OnNativeLogListener;
import com.belrazo.sdk.Logger;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

/**
 * Logging class<br/>
 * Levels: 600 verbose, 500 debug, 400 info, 300 warning, 200 error, 100 none.
 * Native log only supports Off/Error/Warn/Info.
 */
public class Log {

    /**
     * With the default of 400, info, warning and error pass, while debug (500) and verbose (600)
     * are dropped.
     */
    private static int mLevel = 400; // default output info and above
    /**
     * When this is null, log falls back to android.util.Log.
     */
    private static Logger mLogger;

    /**
     * Verbose
     */
    public static void v(String tag, String msg) {
        log(600, tag, msg, null);
    }

    public static void v(String tag, String msg, Throwable tr) {
        log(600, tag, msg, tr);
    }

    /**
     * The format uses SLF4J "{}" placeholders. A trailing Throwable that no placeholder consumes
     * is passed on as the exception.
     */
    public static void v(String tag, String format, Object... args) {
        formatAndLog(600, tag, format, args);
    }

    /**
     * Debug
     */
    public static void d(String tag, String msg) {
        log(500, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        log(500, tag, msg, tr);
    }

    public static void d(String tag, String format, Object... args) {
        formatAndLog(500, tag, format, args);
    }

    /**
     * Info
     */
    public static void i(String tag, String msg) {
        log(400, tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        log(400, tag, msg, tr);
    }

    public static void i(String tag, String format, Object... args) {
        formatAndLog(400, tag, format, args);
    }

    /**
     * Warning
     */
    public static void w(String tag, String msg) {
        log(300, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        log(300, tag, msg, tr);
    }

    public static void w(String tag, String format, Object... args) {
        formatAndLog(300, tag, format, args);
    }

    /**
     * Error
     */
    public static void e(String tag, String msg) {
        log(200, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(200, tag, msg, tr);
    }

    public static void e(String tag, String format, Object... args) {
        formatAndLog(200, tag, format, args);
    }

    public static void setLogger(Logger logger) {
        mLogger = logger;
        // forward native logs to the logger
        if (mLogger != null) {
            // The listener reads mLogger each time it is called, so it uses whatever logger is
            // current at that moment.
            MXTracer.setNativeLogListener(new OnNativeLogListener() {
                @Override
                public void onOutputLocalLog(String context, MXLogLevel level, String log) {
                    // Native Info is sent as debug. Warn and Error keep their meaning. Any other
                    // native level is not forwarded.
                    switch (level) {
                        case Info:
                            mLogger.d(context, log);
                            break;
                        case Warn:
                            mLogger.w(context, log);
                            break;
                        case Error:
                            mLogger.e(context, log);
                            break;
                    }
                }
            });
        } else {
            // Clearing the logger also removes the native listener, so native output is no longer
            // forwarded here.
            MXTracer.setNativeLogListener(null);
        }
    }

    // only used for unit tests
    public static void setLoggerForUnitTest(Logger logger) {
        mLogger = logger;
    }

    /**
     * mLevel always changes, but the native level only changes for the listed values. For 600, or
     * any value not listed, the native level stays as it was. Example: 300 lets warnings and
     * errors through in Java and sets the native level to Warn.
     */
    public static void setLogLevel(int level) {
        mLevel = level;
        switch (level) {
            case 500:
                MXTracer.setLogLevel(MXLogLevel.Info);
                break;
            case 400:
                // fall through
            case 300:
                MXTracer.setLogLevel(MXLogLevel.Warn);
                break;
            case 200:
                MXTracer.setLogLevel(MXLogLevel.Error);
                break;
            case 100:
                MXTracer.setLogLevel(MXLogLevel.Off);
                break;
        }
    }

    /**
     * Example: with mLevel 400, isLoggable(300) is true and isLoggable(500) is false. With mLevel
     * 100, even errors (200) are filtered out.
     */
    public static boolean isLoggable(int level) {
        return level <= mLevel;
    }

    private static void formatAndLog(int level, String tag, String format, Object... args) {
        if (isLoggable(level)) {
            // Formatting happens only after the level check, so filtered messages cost no string
            // building.
            FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
            log(level, tag, ft.getMessage(), ft.getThrowable());
        }
    }

    private static void log(int level, String tag, String msg, Throwable tr) {
        if (isLoggable(level)) {
            // The installed Logger takes priority, and android.util.Log is used only when none is
            // set. Each branch uses the Throwable overload only when tr is not null.
            if (mLogger != null) {
                switch (level) {
                    case 600:
                        if (tr == null) {
                            mLogger.v(tag, msg);
                        } else {
                            mLogger.v(tag, msg, tr);
                        }
                        break;
                    case 500:
                        if (tr == null) {
                            mLogger.d(tag, msg);
                        } else {
                            mLogger.d(tag, msg, tr);
                        }
                        break;
                    case 400:
                        if (tr == null) {
                            mLogger.i(tag, msg);
                        } else {
                            mLogger.i(tag, msg, tr);
                        }
                        break;
                    case 300:
                        if (tr == null) {
                            mLogger.w(tag, msg);
                        } else {
                            mLogger.w(tag, msg, tr);
                        }
                        break;
                    case 200:
                        if (tr == null) {
                            mLogger.e(tag, msg);
                        } else {
                            mLogger.e(tag, msg, tr);
                        }
                        break;
                }
            } else {
                // A level outside the five listed values matches no case, so nothing is written.
                switch (level) {
                    case 600:
                        if (tr == null) {
                            android.util.Log.v(tag, msg);
                        } else {
                            android.util.Log.v(tag, msg, tr);
                        }
                        break;
                    case 500:
                        if (tr == null) {
                            android.util.Log.d(tag, msg);
                        } else {
                            android.util.Log.d(tag, msg, tr);
                        }
                        break;
                    case 400:
                        if (tr == null) {
                            android.util.Log.i(tag, msg);
                        } else {
                            android.util.Log.i(tag, msg, tr);
                        }
                        break;
                    case 300:
                        if (tr == null) {
                            android.util.Log.w(tag, msg);
                        } else {
                            android.util.Log.w(tag, msg, tr);
                        }
                        break;
                    case 200:
                        if (tr == null) {
                            android.util.Log.e(tag, msg);
                        } else {
                            android.util.Log.e(tag, msg, tr);
                        }
                        break;
                }
            }
        }
    }
}
