package com.belrazo.binder.transport;

import com.unitt.framework.websocket.NetworkSocketFacade;
import com.unitt.framework.websocket.WebSocketClientConnection;
import com.unitt.framework.websocket.WebSocketConnectConfig;
import com.unitt.framework.websocket.WebSocketHandshake;
import com.unitt.framework.websocket.WebSocketObserver;

import java.util.Map;

/**
 * Connection that replaces the library's handshake with HandshakeImpl. It keeps the caller's
 * headers and the owning client for it.
 */
class HandshakeContext extends WebSocketClientConnection {

    final Map headers;
    final WebSocketConnectConfig handshakeConfig;
    final WebSocketClient owner;

    HandshakeContext(WebSocketClient client, WebSocketObserver observer, NetworkSocketFacade facade, WebSocketConnectConfig config, WebSocketConnectConfig handshakeConfig, Map headers)
    {
        super(observer, facade, config);
        this.owner = client;
        this.handshakeConfig = handshakeConfig;
        this.headers = headers;
    }

    @Override
    protected WebSocketHandshake getHandshake()
    {
        // Each call builds a fresh handshake from handshakeConfig.
        return new HandshakeImpl(this, this.handshakeConfig);
    }
}
