/*
 * Websocket library handshake whose client key is the Sec-WebSocket-Key value in the owner's
 * headers and whose server config is the owner's handshakeConfig, both read on each call.
 */
package com.belrazo.binder.transport;

import com.unitt.framework.websocket.WebSocketConnectConfig;
import com.unitt.framework.websocket.WebSocketHandshake;

class HandshakeImpl extends WebSocketHandshake {

    final HandshakeContext owner;

    HandshakeImpl(HandshakeContext owner, WebSocketConnectConfig socketConnectData) {
        super(socketConnectData);
        this.owner = owner;
    }

    @Override
    protected String getClientSecKey() {
        return (String) owner.headers.get("Sec-WebSocket-Key");
    }

    @Override
    public WebSocketConnectConfig getServerConfig() {
        return owner.handshakeConfig;
    }
}
