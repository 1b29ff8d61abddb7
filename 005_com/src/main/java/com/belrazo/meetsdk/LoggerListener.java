package com.belrazo.meetsdk;

/**
 * Implement this interface to receive log classified by level
 */
public interface LoggerListener {
    /**
     * The log with debug level
     *
     * @param tag The label in log
     * @param msg The message in log
     */
    void d(String tag, String msg);

    /**
     * The log with warn level
     *
     * @param tag The label in log
     * @param msg The message in log
     */
    void w(String tag, String msg);

    /**
     * The log with error level
     *
     * @param tag The label in log
     * @param msg The message in log
     */
    void e(String tag, String msg);

    /**
     * The log with info level
     *
     * @param tag The label in log
     * @param msg The message in log
     */
    void i(String tag, String msg);
}
