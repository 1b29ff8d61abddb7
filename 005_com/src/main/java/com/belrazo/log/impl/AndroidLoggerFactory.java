package com.belrazo.log.impl;

import com.belrazo.log.ILoggerFactory;
import com.belrazo.log.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps one Logger for each name.
 */
class AndroidLoggerFactory implements ILoggerFactory {

    private final ConcurrentMap<String, Logger> mLoggers = new ConcurrentHashMap<>();

    @Override
    public Logger getLogger(String name) {
        Logger logger = mLoggers.get(name);
        if (logger == null) {
            Logger created = new Logger(name);
            logger = mLoggers.putIfAbsent(name, created);
            if (logger == null) {
                logger = created;
            }
        }
        return logger;
    }
}
