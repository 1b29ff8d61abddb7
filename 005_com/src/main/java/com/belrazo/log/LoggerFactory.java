package com.belrazo.log;

import com.belrazo.log.impl.StaticLoggerBinder;

/**
 * Hands out Logger instances from the factory that StaticLoggerBinder binds.
 */
public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(String name) {
        return StaticLoggerBinder.getSingleton().getLoggerFactory().getLogger(name);
    }

    public static Logger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }
}
