package com.belrazo.binder.websocket;

/**
 * Events of one websocket (WebSocketClient), as its observer receives them.
 */
public interface WebSocketListener {

    void onConnected();

    void onMessage(byte[] payload);

    void onPong(String data);

    void onDisconnected();

    void onProxyAuthFailed();
}
