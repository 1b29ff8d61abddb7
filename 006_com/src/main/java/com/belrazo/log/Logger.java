/*
 * Logger keeps a tag and offers five level methods, debug, warn, error, info and trace, each of
 * which builds its message with String.format from a format string and its arguments.
 */
package com.belrazo.log;

public class Logger {
    String mTag;

    public Logger(String tag) {
        this.mTag = tag;
    }

    public void debug(String fmt, Object... args){
        // String.format throws IllegalFormatException when the format string and the arguments do
        // not match, so a bad pattern fails at the call site.
        String msg = String.format(fmt, args);
    }

    public void warn(String fmt, Object... args){
        String msg = String.format(fmt, args);
    }

    public void error(String fmt, Object... args){
        String msg = String.format(fmt, args);
    }

    public void info(String fmt, Object... args){
        String msg = String.format(fmt, args);
    }

    public void trace(String fmt, Object... args){
        String msg = String.format(fmt, args);
    }
}
