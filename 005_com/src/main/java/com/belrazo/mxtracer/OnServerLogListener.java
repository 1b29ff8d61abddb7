package com.belrazo.mxtracer;

/**
 * Receives the log lines that the tracer sends on to the server.
 */
public interface OnServerLogListener {
    void onOutputServerLog(String tag, int level, String msg);
}
