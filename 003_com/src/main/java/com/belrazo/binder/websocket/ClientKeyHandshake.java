package com.belrazo.binder.websocket;

import com.unitt.framework.websocket.HandshakeHeader;
import com.unitt.framework.websocket.WebSocketClientConnection;
import com.unitt.framework.websocket.WebSocketConnectConfig;
import com.unitt.framework.websocket.WebSocketHandshake;

/**
 * Opening handshake that sends the caller's own Sec-WebSocket-Key (one of the client headers)
 * instead of a generated one.
 */
class ClientKeyHandshake extends WebSocketHandshake {

    private final WebSocketConnectConfig config;

    ClientKeyHandshake(WebSocketClientConnection connection, WebSocketConnectConfig config) {
        super(config);
        this.config = config;
    }

    @Override
    protected String getClientSecKey() {
        if (config.getClientHeaders() != null) {
            for (HandshakeHeader header : config.getClientHeaders()) {
                if ("Sec-WebSocket-Key".equalsIgnoreCase(header.getKey())) {
                    return header.getValue();
                }
            }
        }
        return super.getClientSecKey();
    }
}
