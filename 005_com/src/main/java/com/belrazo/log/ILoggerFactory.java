/*
 * Declares a factory that returns a Logger for a given name.
 */
package com.belrazo.log;

public interface ILoggerFactory {

    Logger getLogger(String name);
}
