/*
 * WebSocket handshake that reads the Sec-WebSocket-Key from a caller-supplied header map and
 * exposes the connect config passed at construction.
 */
package com.belrazo.binder.websocket;

import com.unitt.framework.websocket.WebSocketConnectConfig;
import com.unitt.framework.websocket.WebSocketHandshake;

import java.util.Map;

/*
 * Handshake that sends the client's own Sec-WebSocket-Key header.
 */
class XeBinderHandshake extends WebSocketHandshake {

    private final Map clientHeaders;
    /**
     * Kept here so getServerConfig can return the same config handed to the superclass.
     */
    private final WebSocketConnectConfig serverConfig;

    XeBinderHandshake(Map headers, WebSocketConnectConfig config) {
        super(config);

        clientHeaders = headers;
        serverConfig = config;
    }

    /**
     * Returns null if the map lacks this header; a non-String value throws ClassCastException.
     */
    protected String getClientSecKey() {
        return (String) this.clientHeaders.get("Sec-WebSocket-Key");
    }

    public WebSocketConnectConfig getServerConfig() {
        return this.serverConfig;
    }
}
