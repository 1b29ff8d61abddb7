package com.belrazo.isdk.util;

/**
 * Receives SDK log lines as a tag and message at three levels.
 */
public interface ILogger {
    /**
     * Logger interface for SDK log messages.
     */
    void d(String tag, String msg);
    void w(String tag, String msg);
    void e(String tag, String msg);
}
