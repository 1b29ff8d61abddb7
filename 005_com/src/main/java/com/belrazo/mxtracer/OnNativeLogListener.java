package com.belrazo.mxtracer;

/**
 * Receives the log lines of the native tracer that pass its level.
 */
public interface OnNativeLogListener {
    void onOutputLocalLog(String tag, MXLogLevel level, String log);
}
