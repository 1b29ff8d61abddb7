/*
 * Wraps one websocket client connection and relays its callbacks to a DSClientSocketSink. connect
 * builds the connection config from the URI, the static proxy settings and any handshake headers,
 * then opens it; setup failures reach the sink as a disconnect three seconds later on the reactor
 * thread. While the connection is open, a reactor timer sends a ping every 15 seconds; onOpen
 * schedules it, and close, error or disconnect remove it. send, ping and close each lock on the
 * current connection object.
 */
package com.belrazo.binder.websocket;

import com.belrazo.binder.Logger;
import com.belrazo.binder.dsjava.DSClientSocketSink;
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
    private static final Logger logger = Logger.getInstance();

    /**
     * The ping period is in ms; the task is created with times 0, so it repeats until removed.
     */
    private static final long PING_INTERVAL = 15000;
    /**
     * Wall-clock time of the last receive notification, 0 until any data arrives.
     */
    private long lastReceivingDataTime = 0;

    public static final int MAX_CLIENT_WINDOW_BITS = 10;
    public static final int MAX_SERVER_WINDOW_BITS = 10;

    private DSClientSocketSink m_sink = null;

    /**
     * There is one task per instance, so the contains check in schedule stops a repeated onOpen
     * from adding a second ping.
     */
    private XeBinderTimerTask m_pingTask = new XeBinderTimerTask("Ping", PING_INTERVAL, 0) {
        public void run() {
            ping();
        }
    };

    private WebSocket m_websocket = null;

    /**
     * Each forwarding callback checks m_sink, since clearSink may have detached it.
     */
    private WebSocketObserver m_observer = new WebSocketObserver() {

        public void onBinaryMessage(byte[] data) {
            logger.debug("On Binary Message: " + data.length + ", websocket=" + XeBinderWebSocket.this);
            if (m_sink != null) {
                m_sink.onReceive(data);
            }
        }

        public void onOpen(String aProtocol, List<String> aExtensions) {
            if (m_sink != null) {
                m_sink.onConnect();
            }

            XeBinderReactor.getInstance().schedule(m_pingTask);
        }

        public void onClose(int aStatusCode, String aMessage, Exception aException) {
            logger.debug("On Close: status=" + aStatusCode + ", message=" + aMessage + ", exception=" + aException);
            XeBinderReactor.getInstance().remove(m_pingTask);

            if (m_sink != null) {
                m_sink.onDisconnect();
            }
        }

        public void onTextMessage(String message) {
        }

        // Errors are routed through onClose so that the ping task is removed and the sink sees a
        // disconnect.
        public void onError(Exception e) {
            logger.error("onError, e=" + e.getMessage(), e);
            onClose(-1, "onError", e);
        }

        public void onPing(String message) {
            logger.debug("ping, msg=" + message + ", websocket=" + XeBinderWebSocket.this);
        }

        public void onPong(String message) {
            logger.debug("pong, msg=" + message + ", websocket=" + XeBinderWebSocket.this);
            if (m_sink != null) {
                m_sink.onPong(message);
            }
        }

        @Override
        public void onReceiveData() {
            logger.debug("receiving, websocket=" + XeBinderWebSocket.this);
            setLastReceivingDataTime(System.currentTimeMillis());
        }

        public void onProxyAuthFailed() {
            logger.error("PROXY:" + "websocket proxy authorization failed");
            if (m_sink != null) {
                m_sink.onProxyAuthorizationFailed();
            }
        }
    };

    public XeBinderWebSocket() {
    }

    public void clearSink() {
        m_sink = null;
    }

    public void connect(String uri, final DSClientSocketSink sink, final Map<String, String> map) {

        // The sink is set before any failure path, so the delayed onDisconnect below reaches this
        // caller.
        m_sink = sink;

        try {
            WebSocketConnectConfig config = new WebSocketConnectConfig();
            config.setVerifySecurityKey(true);
            config.setUrl(new URI(uri));
            logger.debug("CROSS DC: connecting to server url:" + uri);
            if (ProxySetting.isProxyEnabled) {
                // An enabled proxy with an empty host, or with a port of 0 or less, aborts the
                // attempt before any connection object is built.
                if (ProxySetting.proxyServer == null || ProxySetting.proxyServer.length() == 0 || ProxySetting.proxyPort <= 0) {
                    logger.error("PROXY:websocket proxy server is null or invalid proxy port");
                    // With 3000 ms and times 1, the sink's onDisconnect runs once on the reactor
                    // thread, not inside connect.
                    XeBinderTimerTask task = new XeBinderTimerTask("onDisconnect", 3000, 1) {
                        public void run() {
                            if (m_sink != null) {
                                m_sink.onDisconnect();
                            }
                        }
                    };
                    XeBinderReactor.getInstance().schedule(task);
                    return;
                }
                logger.debug("PROXY: stablish websocket connection with proxy server "
                        + ProxySetting.proxyServer
                        + ":"
                        + ProxySetting.proxyPort
                        + " username:"
                        +ProxySetting.proxyUserName
                        + ", password:"
                        + "***");
                config.setProxyHost(ProxySetting.proxyServer);
                config.setProxyPort(ProxySetting.proxyPort);
                // Credentials are passed only with a non-empty user name, and the password goes
                // with it even if it is empty.
                if (ProxySetting.proxyUserName != null && ProxySetting.proxyUserName.length() > 0) {
                    config.setProxyUserName(ProxySetting.proxyUserName);
                    config.setProxyPassword(ProxySetting.proxyUserPassword);
                }
            }

            // This stays true unless the header map holds a Sec-WebSocket-Key entry, which selects
            // the custom connection below; the headers go into the config either way.
            boolean isCommonKey = true;

            if (map != null && map.size() > 0) {
                List<HandshakeHeader> headers = new ArrayList<HandshakeHeader>();
                // Every map entry, including that key, is added to the client headers.
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    headers.add(new HandshakeHeader(entry.getKey(), entry.getValue()));
                }

                if(map.containsKey("Sec-WebSocket-Key")) {
                    isCommonKey = false;
                }

                config.setClientHeaders(headers);
            }

            if(isCommonKey) {
                m_websocket = SimpleSocketFactory.create(config, m_observer);
            } else {
                // The handshake uses the Sec-WebSocket-Key supplied by the caller
                m_websocket = new WebSocketClientConnection(m_observer, new NetworkSocket(), config) {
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
            }
            // open is called inside the try, so an exception from it also takes the
            // delayed-disconnect path.
            m_websocket.open();

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Any exception, such as a malformed URI, leads to the same one-shot disconnect after
            // 3000 ms.
            XeBinderTimerTask task = new XeBinderTimerTask("onDisconnect", 3000, 1) {
                public void run() {
                    if (m_sink != null) {
                        m_sink.onDisconnect();
                    }
                }
            };
            XeBinderReactor.getInstance().schedule(task);
        }
    }

    public void disconnect() {
        logger.debug("disconnect, ");

        // The ping task is removed first, even when no connection was ever made.
        XeBinderReactor.getInstance().remove(m_pingTask);

        if (m_websocket == null) {
            return;
        }

        // This locks the same object as send and ping, so these calls are serialized.
        synchronized (m_websocket) {
            m_websocket.close();
        }
    }

    public int send(byte[] data) {
        // Null data or no socket is a no-op. The return value is 0 in every case.
        if (data == null || m_websocket == null) {
            return 0;
        }

        synchronized (m_websocket) {
            m_websocket.sendMessage(data);
        }

        return 0;
    }

    /**
     * Called from m_pingTask on the reactor thread; m_websocket is assigned before open, which
     * precedes the onOpen that schedules the task.
     */
    private synchronized void ping() {
        synchronized (m_websocket) {
            m_websocket.ping("");
        }
    }

    public long getLastReceivingDataTime() {
        return lastReceivingDataTime;
    }

    public void setLastReceivingDataTime(long lastReceivingDataTime) {
        this.lastReceivingDataTime = lastReceivingDataTime;
    }

    private List<String> buildClientExtensions() {
        List<String> extensions = new ArrayList<String>();

        extensions.add("permessage-deflate-draft-18;client_max_window_bits=10;server_max_window_bits=10");

        return extensions;
    }
}
