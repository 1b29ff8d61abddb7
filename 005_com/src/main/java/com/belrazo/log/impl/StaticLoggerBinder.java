/*
 * Binds the logging facade to one eagerly created AndroidLoggerFactory, which a static singleton
 * exposes together with that factory's class name.
 */
package com.belrazo.log.impl;

import com.belrazo.log.ILoggerFactory;

public class StaticLoggerBinder {


    public static String REQUESTED_API_VERSION = "1.6.99";

    private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

    public static StaticLoggerBinder getSingleton() {
        return SINGLETON;
    }

    /**
     * Taken from the class object itself, so the string always matches the factory actually
     * created in the constructor.
     */
    private static final String LOGGER_FACTORY_CLASS_NAME = AndroidLoggerFactory.class.getName();

    private final ILoggerFactory mLoggerFactory;


    private StaticLoggerBinder() {
        mLoggerFactory = new AndroidLoggerFactory();
    }

    public ILoggerFactory getLoggerFactory() {
        return mLoggerFactory;
    }

    public String getLoggerFactoryClassStr() {
        return LOGGER_FACTORY_CLASS_NAME;
    }
}
