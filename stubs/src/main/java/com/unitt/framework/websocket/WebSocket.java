// Stand-in for the unitt websocket client (com.unitt.framework.websocket), which no registry
// serves: an open websocket as its callers use it.
package com.unitt.framework.websocket;

public interface WebSocket {
    void open();

    void close();

    void sendMessage(byte[] message);

    void sendMessage(String message);

    void ping(String message);
}
