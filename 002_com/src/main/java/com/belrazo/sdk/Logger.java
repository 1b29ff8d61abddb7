package com.belrazo.sdk;

/**
 * Receives the SDK's log lines (verbose, debug, info, warning, error), each with its tag and, where
 * there is one, the throwable.
 */
public interface Logger {

    void v(String tag, String msg);

    void v(String tag, String msg, Throwable t);

    void d(String tag, String msg);

    void d(String tag, String msg, Throwable t);

    void i(String tag, String msg);

    void i(String tag, String msg, Throwable t);

    void w(String tag, String msg);

    void w(String tag, String msg, Throwable t);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable t);
}
