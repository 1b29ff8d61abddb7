package com.belrazo.binder.capture;

import com.belrazo.binder.transport.WebSocketCallback;
import com.belrazo.binder.MainThreadExecutor;

// Forwards connection callbacks on the main thread; binary data is passed on directly.
public abstract class BaseConnection extends WebSocketCallback {
    protected enum State {
        OPEN,
        ERROR,
        CLOSE,
        READ_TIMEOUT
    }

    public BaseConnection() {
        super(null);
    }

    public abstract void onReady(WebSocketCallback connection);

    public abstract void onStateReached(State state, WebSocketCallback connection);

    public abstract void onStateLeft(State state, WebSocketCallback connection);

    public abstract void onDataReceived(byte[] data, WebSocketCallback connection);

    public void onTextReceived(String text, WebSocketCallback connection) {
    }

    @Override
    public void onConnect() {
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                onStateReached(State.OPEN, BaseConnection.this);
            }
        });
    }

    @Override
    public void onDisconnect() {
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                onStateLeft(State.CLOSE, BaseConnection.this);
            }
        });
    }

    @Override
    public void onMessage(final byte[] data) {
        // Null payloads are dropped without notifying the subclass.
        if (data == null) {
            return;
        }
        onDataReceived(data, BaseConnection.this);
    }

    public void onMessage(final String text) {
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                onTextReceived(text, BaseConnection.this);
            }
        });
    }

    @Override
    public void onProxyAuthorizationFailed() {
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                onReady(BaseConnection.this);
            }
        });
    }
}
