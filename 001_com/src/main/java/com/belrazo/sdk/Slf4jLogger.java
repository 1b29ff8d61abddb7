/*
 * Routes the SDK's Logger calls to SLF4J, using each tag as the logger name and mapping v, d, i, w
 * and e to trace, debug, info, warn and error.
 */
package com.belrazo.sdk;

/**
 * Package-private, so only code in this package can create it.
 */
final class Slf4jLogger implements Logger {

    /**
     * The logger is fetched from LoggerFactory on every call instead of being cached, and the
     * message is passed through unchanged.
     */
    @Override
    public void v(String tag, String msg) {
        org.slf4j.LoggerFactory.getLogger(tag).trace(msg);
    }

    @Override
    public void v(String tag, String msg, Throwable t) {
        org.slf4j.LoggerFactory.getLogger(tag).trace(msg, t);
    }

    @Override
    public void d(String tag, String msg) {
        org.slf4j.LoggerFactory.getLogger(tag).debug(msg);
    }

    @Override
    public void d(String tag, String msg, Throwable t) {
        org.slf4j.LoggerFactory.getLogger(tag).debug(msg, t);
    }

    @Override
    public void i(String tag, String msg) {
        org.slf4j.LoggerFactory.getLogger(tag).info(msg);
    }

    @Override
    public void i(String tag, String msg, Throwable t) {
        org.slf4j.LoggerFactory.getLogger(tag).info(msg, t);
    }

    @Override
    public void w(String tag, String msg) {
        org.slf4j.LoggerFactory.getLogger(tag).warn(msg);
    }

    @Override
    public void w(String tag, String msg, Throwable t) {
        org.slf4j.LoggerFactory.getLogger(tag).warn(msg, t);
    }

    @Override
    public void e(String tag, String msg) {
        org.slf4j.LoggerFactory.getLogger(tag).error(msg);
    }

    @Override
    public void e(String tag, String msg, Throwable t) {
        org.slf4j.LoggerFactory.getLogger(tag).error(msg, t);
    }
}
