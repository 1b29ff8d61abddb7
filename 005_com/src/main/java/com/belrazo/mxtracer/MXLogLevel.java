package com.belrazo.mxtracer;

/**
 * Levels of the native tracer: Off, Error, Warn, Info (from the fewest messages to the most).
 */
public enum MXLogLevel {
    Off,
    Error,
    Warn,
    Info
}
