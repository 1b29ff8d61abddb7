/*
 * Routes SDK log calls to MXTracer's native log output, mapping each method to one tracer level.
 */
package com.belrazo.isdk.util;

import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXTracer;

public class Log {

    public static void d(String tag, String msg) {
        // Debug messages go out at the Info level.
        MXTracer.outputNativeLog(tag, MXLogLevel.Info, msg);
    }

    public static void w(String tag, String msg) {
        MXTracer.outputNativeLog(tag, MXLogLevel.Warn, msg);
    }

    public static void e(String tag, String msg) {
        MXTracer.outputNativeLog(tag, MXLogLevel.Error, msg);
    }
}
