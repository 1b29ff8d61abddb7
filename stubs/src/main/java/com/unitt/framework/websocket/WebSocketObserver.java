// Stand-in for the unitt websocket client (com.unitt.framework.websocket), which no registry
// serves: the callbacks of a WebSocketClientConnection.
package com.unitt.framework.websocket;

import java.util.List;

public interface WebSocketObserver {
    void onOpen(String protocol, List<String> extensions);

    void onClose(int statusCode, String message, Exception exception);

    void onError(Exception exception);

    void onTextMessage(String message);

    void onBinaryMessage(byte[] message);

    void onPing(String message);

    void onPong(String message);

    /** Called whenever bytes arrive from the server. */
    void onReceiveData();

    /** Called when the proxy answers the CONNECT request with 407. */
    void onProxyAuthFailed();
}
