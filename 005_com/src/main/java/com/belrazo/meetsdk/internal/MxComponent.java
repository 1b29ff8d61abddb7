package com.belrazo.meetsdk.internal;

/**
 * A part of a meet session (audio, video, chat, screen share, file presenting, co-browse) that
 * the session core holds while it is joined. The core passes the session's reconnect events to
 * every component and cleans each one up when it leaves.
 */
public interface MxComponent {
    boolean isComponentValid();

    void cleanup();

    void onSessionReconnecting();

    void onSessionReconnected();

    void onSessionReconnectingTimeout();

    void postLogToServer(String log);
}
