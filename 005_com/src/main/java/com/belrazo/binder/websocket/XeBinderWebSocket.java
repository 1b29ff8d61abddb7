/*
 * Wraps a client WebSocket connection and forwards its lifecycle, incoming binary data and pongs
 * to a DSClientSocketSink. connect builds the connection config from the proxy settings, optional
 * extra handshake headers and possibly a caller-supplied Sec-WebSocket-Key, then opens the socket,
 * and from then on the observer reports events to the sink. While the connection is open, a
 * reactor timer task sends a ping every 15 seconds; it is scheduled on open and removed on close
 * and on disconnect. Setup failures reach the sink as a disconnect about three seconds later,
 * through a one-shot reactor task, rather than as an exception.
 */
package com.belrazo.binder.websocket;

import com.belrazo.binder.dsjava.DSClientSocketSink;
import com.belrazo.util.Log;
import com.unitt.framework.websocket.HandshakeHeader;
import com.unitt.framework.websocket.WebSocket;
import com.unitt.framework.websocket.WebSocketClientConnection;
import com.unitt.framework.websocket.WebSocketConnectConfig;
import com.unitt.framework.websocket.WebSocketHandshake;
import com.unitt.framework.websocket.WebSocketObserver;
import com.unitt.framework.websocket.simple.NetworkSocket;
import com.unitt.framework.websocket.simple.SimpleSocketFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class XeBinderWebSocket {

    private static final String logTag = XeBinderWebSocket.class.getSimpleName();
    public static final int MAX_CLIENT_WINDOW_BITS = 10;
    public static final int MAX_SERVER_WINDOW_BITS = 10;

    /**
     * Stays 0 until the first data arrives; after that it holds the wall-clock time of the most
     * recent receipt.
     */
    private long lastReceivingDataTime = 0;

    /**
     * Set by connect and cleared by clearSink; while it is null, every observer callback skips the
     * sink.
     */
    private DSClientSocketSink sink = null;
    /**
     * A count of 0 makes the task unlimited. Its timing starts when this object is built, so if
     * opening takes longer than 15 s, the first ping goes out on the reactor's next pass.
     */
    private XeBinderTimerTask pingTask = new XeBinderTimerTask("Ping", 1000 * 15L, 0) {
        @Override
        public void run() {
            sendPing();
        }
    };

    private WebSocket socket = null;

    private WebSocketObserver socketObserver = new WebSocketObserver() {

        @Override
        public void onClose(int aStatusCode, String aMessage, Exception aException) {
            Log.d(logTag, "On Close: status=" + aStatusCode + ", message=" + aMessage + ", exception=" + aException);

            // Stops the pings before the sink is told of the disconnect.
            XeBinderReactor.getInstance().remove(pingTask);
            if (sink != null) {
                sink.onDisconnect();
            }
        }

        @Override
        public void onOpen(String aProtocol, List<String> aExtensions) {
            if (sink != null) {
                sink.onConnect();
            }

            // Scheduling again after a reconnect is harmless, because the reactor ignores a task
            // that is already listed.
            XeBinderReactor.getInstance().schedule(pingTask);
        }

        @Override
        public void onTextMessage(String message) {
        }

        @Override
        public void onError(Exception e) {
            Log.e(logTag, "onError, e=" + e.getMessage(), e);
            // Errors go through the same path as a close, so the pings stop and the sink sees a
            // disconnect.
            onClose(-1, "onError", e);
        }

        @Override
        public void onBinaryMessage(byte[] data) {
            Log.d(logTag, "On Binary Message: " + data.length + ", websocket=" + XeBinderWebSocket.this);
            if (sink != null) {
                sink.onReceive(data);
            }
        }

        @Override
        public void onPing(String message) {
            Log.d(logTag, "ping, msg=" + message + ", websocket=" + XeBinderWebSocket.this);
        }

        @Override
        public void onPong(String message) {
            Log.d(logTag, "pong, msg=" + message + ", websocket=" + XeBinderWebSocket.this);
            if (sink != null) {
                sink.onPong(message);
            }
        }

        @Override
        public void onReceiveData() {
            Log.d(logTag, "receiving, websocket=" + XeBinderWebSocket.this);
            setLastReceivingDataTime(System.currentTimeMillis());
        }

        @Override
        public void onProxyAuthFailed() {
            Log.e(logTag, "PROXY:websocket proxy authorization failed");
            if (sink != null) {
                sink.onProxyAuthorizationFailed();
            }
        }
    };

    public void clearSink() {
        sink = null;
    }

    public void connect(final String url, DSClientSocketSink sink, final Map<String, String> map) {
        // The sink is stored before any attempt, so the delayed disconnect on failure can reach
        // it.
        this.sink = sink;

        try {
            WebSocketConnectConfig config = new WebSocketConnectConfig();
            config.setVerifySecurityKey(true);
            config.setUrl(new URI(url));

            Log.d(logTag, "CROSS DC: connecting to server url:" + url);

            // proxy is enabled, try to stabish connection with proxy server
            if (ProxySetting.isProxyEnabled) {
                // Without a usable host and a positive port, no connection is tried and only a
                // delayed disconnect is reported.
                if (ProxySetting.proxyServer == null || ProxySetting.proxyServer.length() == 0 || ProxySetting.proxyPort <= 0) {
                    Log.e(logTag, "PROXY:websocket proxy server is null or invalid proxy port");
                    // simulate disconnection
                    XeBinderTimerTask pingTask = new XeBinderTimerTask("onDisconnect", 3000, 1) {
                        @Override
                        public void run() {
                            if (XeBinderWebSocket.this.sink != null)
                                XeBinderWebSocket.this.sink.onDisconnect();
                        }
                    };
                    XeBinderReactor.getInstance().schedule(pingTask);
                    return;
                }

                Log.d(logTag, "PROXY: stablish websocket connection with proxy server " + ProxySetting.proxyServer + ":" + ProxySetting.proxyPort
                        + " username:" + ProxySetting.proxyUserName);

                config.setProxyHost(ProxySetting.proxyServer);
                config.setProxyPort(ProxySetting.proxyPort);
                // Proxy credentials are set only when a user name is present.
                if (ProxySetting.proxyUserName != null && ProxySetting.proxyUserName.length() > 0) {
                    config.setProxyUserName(ProxySetting.proxyUserName);
                    config.setProxyPassword(ProxySetting.proxyUserPassword);
                }
            }

            boolean useDefaultKey = true;
            if (map != null && map.size() > 0) {
                ArrayList<HandshakeHeader> headers = new ArrayList<HandshakeHeader>();
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    headers.add(new HandshakeHeader(entry.getKey(), entry.getValue()));
                }

                // If the caller's headers include this exact key, the handshake must send that
                // value instead of a generated one.
                if (map.containsKey("Sec-WebSocket-Key")) {
                    useDefaultKey = false;
                }

                config.setClientHeaders(headers);
            }

            // The factory path generates its own key; the subclass below overrides the handshake
            // so it returns the caller's key and the same config.
            if (useDefaultKey)
                socket = SimpleSocketFactory.create(config, socketObserver);
            else
                socket = new WebSocketClientConnection(socketObserver, new NetworkSocket(), config) {
                    @Override
                    protected WebSocketHandshake getHandshake() {
                        WebSocketHandshake handshake = new WebSocketHandshake(config) {
                            @Override
                            protected String getClientSecKey() {
                                return map.get("Sec-WebSocket-Key");
                            }

                            @Override
                            public WebSocketConnectConfig getServerConfig() {
                                return config;
                            }
                        };

                        return handshake;
                    }
                };

            // Only starts the connection; the result arrives later through socketObserver.
            socket.open();
        } catch (Exception e) {
            Log.e(logTag, e.getMessage(), e);
            // simulate disconnection
            XeBinderTimerTask pingTask = new XeBinderTimerTask("onDisconnect", 3000, 1) {
                @Override
                public void run() {
                    if (XeBinderWebSocket.this.sink != null)
                        XeBinderWebSocket.this.sink.onDisconnect();
                }
            };
            XeBinderReactor.getInstance().schedule(pingTask);
        }
    }

    public void disconnect() {
        Log.d(logTag, "disconnect, ");

        // Removed first, so pings stop even when no socket was ever created.
        XeBinderReactor.getInstance().remove(pingTask);

        if (socket == null)
            return;

        // Locking on the socket keeps close, send and ping from different threads from
        // interleaving.
        synchronized (socket) {
            socket.close();
        }
    }

    public int send(byte[] data) {
        if (data == null || socket == null)
            return 0;

        synchronized (socket) {
            socket.sendMessage(data);
        }
        // Returns 0 whether or not the data was sent.
        return 0;
    }

    /**
     * Called through pingTask on the reactor thread; it locks both this object and the socket.
     */
    private synchronized void sendPing() {
        synchronized (socket) {
            socket.ping("");
        }
    }

    public long getLastReceivingDataTime() {
        return lastReceivingDataTime;
    }

    public void setLastReceivingDataTime(long lastReceivingDataTime) {
        this.lastReceivingDataTime = lastReceivingDataTime;
    }
}
