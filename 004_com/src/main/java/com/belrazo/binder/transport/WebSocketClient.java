package com.belrazo.binder.transport;

import com.belrazo.binder.util.TagLogger;
import com.belrazo.binder.websocket.ProxyConfig;
import com.unitt.framework.websocket.HandshakeHeader;
import com.unitt.framework.websocket.WebSocket;
import com.unitt.framework.websocket.WebSocketConnectConfig;
import com.unitt.framework.websocket.WebSocketObserver;
import com.unitt.framework.websocket.simple.NetworkSocket;
import com.unitt.framework.websocket.simple.SimpleSocketFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Wraps one websocket and forwards its events to callback. Every forward checks callback for null,
 * because clearCallback() can detach it while events keep arriving.
 */
public class WebSocketClient {

    private final static TagLogger log = TagLogger.forClass(WebSocketClient.class);

    private long lastReceivedTime = 0;
    private WebSocketCallback callback = null;
    /**
     * Pings every 100 * 150 = 15000 ms. The timer is added only in onOpen and removed on close or
     * disconnect.
     */
    private ReactorTimer pingTask = new ReactorTimer("Ping", Integer.valueOf(100 * 150), 0) {
        @Override
        public void onTimer() {
            sendPing();
        }
    };

    /**
     * The socket stays open afterwards, but its events are no longer forwarded, including the
     * delayed onDisconnect timers.
     */
    public void clearCallback() {
        this.callback = null;
    }

    private WebSocket socket = null;
    private WebSocketObserver observer = new WebSocketObserver() {
        @Override
        public void onClose(int statusCode, String reason, Exception e) {
            log.debug("On Close: status=" + statusCode + ", message=" + reason + ", exception=" + e);
            // Stops pinging once the socket has closed.
            Reactor.getInstance().removeTimer(pingTask);
            if (callback != null) {
                callback.onDisconnect();
            }
        }

        @Override
        public void onBinaryMessage(byte[] binary) {
            log.debug("On Binary Message: " + binary.length + ", websocket=" + WebSocketClient.this);
            if (callback != null) {
                callback.onMessage(binary);
            }
        }

        @Override
        public void onProxyAuthFailed() {
            log.error("PROXY:websocket proxy authorization failed");
            if (callback != null) {
                callback.onProxyAuthorizationFailed();
            }
        }

        @Override
        public void onTextMessage(String s) {
        }

        @Override
        public void onError(Exception e) {
            log.error("onError, e=" + e.getMessage(), e);
            // Errors are routed through onClose with status -1, so the callback sees them as a
            // disconnect.
            onClose(-1, "onError", e);
        }

        @Override
        public void onOpen(String protocol, List<String> extensions) {
            if (callback != null) {
                callback.onConnect();
            }
            // Pinging starts only after the handshake has opened the socket.
            Reactor.getInstance().addTimer(pingTask);
        }

        @Override
        public void onReceiveData() {
            log.debug("receiving, websocket=" + WebSocketClient.this);
            // Any incoming data refreshes the time returned by getLastReceivedTime().
            setLastReceivedTime(System.currentTimeMillis());
        }

        @Override
        public void onPing(String s) {
            log.debug("ping, msg=" + s + ", websocket=" + WebSocketClient.this);
        }

        @Override
        public void onPong(String s) {
            log.debug("pong, msg=" + s + ", websocket=" + WebSocketClient.this);
            if (callback != null) {
                callback.onPong(s);
            }
        }
    };

    public void connect(String serverUrl, WebSocketCallback callback, Map<String, String> headers) {
        this.callback = callback;
        try {
            WebSocketConnectConfig config = new WebSocketConnectConfig();
            config.setVerifySecurityKey(true);
            config.setUrl(new URI(serverUrl));

            if (ProxyConfig.enabled) {
                // With the proxy enabled but no host or port, no socket is created. The disconnect
                // is reported 3000 ms later through the reactor rather than inside connect(), and
                // callback is read when the timer fires.
                if (ProxyConfig.host == null || ProxyConfig.host.length() == 0 || ProxyConfig.port <= 0) {
                    log.error("PROXY:websocket proxy server is null or invalid proxy port");
                    ReactorTimer x = new ReactorTimer("onDisconnect", 3000, 1) {
                        public void onTimer() {
                            if (WebSocketClient.this.callback != null) {
                                WebSocketClient.this.callback.onDisconnect();
                            }
                        }
                    };
                    Reactor.getInstance().addTimer(x);
                    return;
                }
                log.debug("PROXY: stablish websocket connection with proxy server " + ProxyConfig.host + ":" + ProxyConfig.port + " username:" + ProxyConfig.username + ", password:***");
                config.setProxyHost(ProxyConfig.host);
                config.setProxyPort(ProxyConfig.port);
                // Credentials are set only with a non-empty username. A password without a
                // username is ignored.
                if (ProxyConfig.username != null && ProxyConfig.username.length() > 0) {
                    config.setProxyUserName(ProxyConfig.username);
                    config.setProxyPassword(ProxyConfig.password);
                }
            }

            // A caller-supplied Sec-WebSocket-Key needs the custom handshake
            boolean simple = true;
            if (headers != null && headers.size() > 0) {
                List<HandshakeHeader> hhs = new ArrayList<>();
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    HandshakeHeader hh = new HandshakeHeader(entry.getKey(), entry.getValue());
                    hhs.add(hh);
                }
                if (headers.containsKey("Sec-WebSocket-Key")) {
                    simple = false;
                }
                config.setClientHeaders(hhs);
            }

            // Both paths send the caller's headers as client headers.
            if (simple) {
                socket = SimpleSocketFactory.create(config, observer);
            } else {
                NetworkSocket netSocket = new NetworkSocket();
                // The same config serves as both the connection config and the handshake config.
                socket = new HandshakeContext(this, observer, netSocket, config, config, headers);
            }
            socket.open();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            ReactorTimer x = new ReactorTimer("onDisconnect", Integer.valueOf(3000), 1) {
                public void onTimer() {
                    if (WebSocketClient.this.callback != null) {
                        WebSocketClient.this.callback.onDisconnect();
                    }
                }
            };
            Reactor.getInstance().addTimer(x);
        }
    }

    public void disconnect(Connection.ConnectionState reason) {
        log.debug("disconnect, reason=" + reason);
        Reactor.getInstance().removeTimer(pingTask);
        if (socket == null) {
            return;
        }
        synchronized (socket) {
            socket.close();
        }
    }

    /**
     * Returns 0 in both branches. A null message is dropped without touching the socket.
     */
    public int send(byte[] msg) {
        if (msg == null) {
            return 0;
        } else {
            synchronized (socket) {
                socket.sendMessage(msg);
            }
            return 0;
        }
    }

    /**
     * Socket writes are serialized on the socket itself, so pings do not interleave with send().
     */
    private synchronized void sendPing() {
        synchronized (socket) {
            socket.ping("");
        }
    }

    public long getLastReceivedTime() {
        return lastReceivedTime;
    }

    public void setLastReceivedTime(long lastReceivedTime) {
        this.lastReceivedTime = lastReceivedTime;
    }
}
