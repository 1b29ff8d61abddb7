/*
 * Opens one WebSocket connection through the unitt framework and forwards its events to a single
 * WebSocketListener. connect builds the configuration (URL, optional proxy, optional handshake
 * headers), picks the socket implementation and opens it; the observer then reports open, binary
 * messages, pongs and closes to the listener. While the socket is open, a Reactor timer sends
 * pings; it is added in onOpen and removed on close or disconnect. Setup failures are reported as
 * a deferred onDisconnected rather than thrown. send, ping and disconnect need a prior connect
 * that created the socket.
 */
package com.belrazo.binder.websocket;

import com.belrazo.binder.transport.Reactor;
import com.belrazo.binder.transport.ReactorTimer;
import com.belrazo.binder.util.TagLogger;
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

public class WebSocketClient {
	/**
	 * Wall-clock millis of the last received data, set from the observer's onReceiveData; 0 until
	 * anything arrives.
	 */
	private long lastReceiveTime = 0;
	private static final TagLogger log = TagLogger.forClass(WebSocketClient.class);
    private WebSocketListener listener  = null;

    /**
     * Callbacks after this are dropped, including a pending deferred onDisconnected, because each
     * one checks listener when it runs.
     */
    public void clearListener(){
        listener = null;
    }

    /**
     * Added to the Reactor with 15000L only when the socket opens, so keep-alive pings run only
     * while connected.
     */
    private ReactorTimer pingTask = new ReactorTimer("Ping", 15000L, 0) {
        @Override
        public void onTimer() {
            ping();
        }
    };

	private WebSocket webSocket = null;
    private WebSocketObserver observer = new WebSocketObserver() {

        @Override
        public void onOpen(String protocol, List<String> extensions) {
            if (listener != null) {
                listener.onConnected();
            }
            Reactor.getInstance().addTimer(pingTask);
        }

        // Text frames are ignored; only binary payloads reach the listener.
        @Override
        public void onTextMessage(String payload) {
        }

        @Override
        public void onBinaryMessage(byte[] payload) {
            log.debug("On Binary Message: " + payload.length + ", websocket=" + WebSocketClient.this);
            if (listener != null){
                listener.onMessage(payload);
            }
        }

        @Override
        public void onPing(String data) {
            log.debug("ping, msg=" + data + ", websocket=" + WebSocketClient.this);
        }

        @Override
        public void onPong(String data) {
            log.debug("pong, msg=" + data + ", websocket=" + WebSocketClient.this);
            if (listener != null){
                listener.onPong(data);
            }
        }

        @Override
        public void onReceiveData() {
            log.debug("receiving, websocket=" + WebSocketClient.this);
            setLastReceiveTime(System.currentTimeMillis());
        }

        @Override
        public void onClose(int code, String reason, Exception e) {
            log.debug("On Close: status=" + code + ", message=" + reason + ", exception=" + e);
            // The ping timer is removed before the listener reacts, so no further pings go to the
            // closed socket.
            Reactor.getInstance().removeTimer(pingTask);
            if (listener != null){
                listener.onDisconnected();
            }
        }

        @Override
        public void onError(Exception e) {
            log.error("onError, e=" + e.getMessage(), e);
            // Errors go through onClose with status -1, so they also stop pinging and reach the
            // listener as a disconnect.
            onClose(-1, "onError", e);
        }

        @Override
        public void onProxyAuthFailed(){
            log.error("PROXY:websocket proxy authorization failed");
            if(listener != null){
                listener.onProxyAuthFailed();
            }
        }
    };

    /**
     * Replaces any previous listener before connecting. Errors are not thrown: a bad URL or a
     * failed open is logged, and onDisconnected fires later from a one-shot Reactor timer, so the
     * caller gets its failure callback asynchronously, as it would for a dropped connection.
     */
    public void connect(final String rawurl, WebSocketListener listener, Map<String, String> clientHeaders){
        this.listener = listener;

        try {
            WebSocketConnectConfig config = new WebSocketConnectConfig();
            config.setVerifySecurityKey(true);

            config.setUrl(new URI(rawurl));

            log.debug("CROSS DC: connecting to server url:" + rawurl);

            // With the proxy enabled, an empty host or a port of zero or below stops here before
            // any socket is created, and reports onDisconnected through the same deferred timer as
            // other failures.
            if (ProxyConfig.enabled) {
                //try to connect through proxy server
                if (ProxyConfig.host == null || ProxyConfig.host.length() == 0 || ProxyConfig.port <= 0) {
                    log.error("PROXY:websocket proxy server is null or invalid proxy port");
                    ReactorTimer connectTask = new ReactorTimer("onDisconnect", 3000L, 1) {
                        @Override
                        public void onTimer() {
                            if (WebSocketClient.this.listener != null) {
                                WebSocketClient.this.listener.onDisconnected();
                            }
                        }
                    };
                    Reactor.getInstance().addTimer(connectTask);
                    return;
                }

                log.debug("PROXY: stablish websocket connection with proxy server " + ProxyConfig.host + ":" + ProxyConfig.port + " username:" + ProxyConfig.username);
                config.setProxyHost(ProxyConfig.host);
                config.setProxyPort(ProxyConfig.port);

                // Credentials are set only when a username is present; the password is passed as
                // it is.
                if (ProxyConfig.username != null && ProxyConfig.username.length() > 0) {
                    config.setProxyUserName(ProxyConfig.username);
                    config.setProxyPassword(ProxyConfig.password);
                }
            }

            // Every client header goes into the handshake. If one of them is Sec-WebSocket-Key,
            // useSimpleSocket turns false and a WebSocketClientConnection with ClientKeyHandshake
            // is built instead of the factory socket.
            boolean useSimpleSocket = true;
            if(clientHeaders != null && clientHeaders.size() > 0){
                List<HandshakeHeader> headers = new ArrayList<HandshakeHeader>();
                for (Map.Entry<String, String> entry : clientHeaders.entrySet()) {
                    headers.add(new HandshakeHeader(entry.getKey(), entry.getValue()));
                }

                if (clientHeaders.containsKey("Sec-WebSocket-Key")) {
                    useSimpleSocket = false;
                }
                config.setClientHeaders(headers);
            }

            if (useSimpleSocket) {
                webSocket = SimpleSocketFactory.create(config, observer);
            } else {
                // a caller-supplied Sec-WebSocket-Key needs its own handshake
                webSocket = new WebSocketClientConnection(observer, new NetworkSocket(), config) {
                    @Override
                    protected WebSocketHandshake getHandshake() {
                        return new ClientKeyHandshake(this, config);
                    }
                };
            }
            webSocket.open();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            ReactorTimer connectTask = new ReactorTimer("onDisconnect", 3000L, 1) {
                @Override
                public void onTimer() {
                    if (WebSocketClient.this.listener != null) {
                        WebSocketClient.this.listener.onDisconnected();
                    }
                }
            };
            Reactor.getInstance().addTimer(connectTask);
        }
    }

    /**
     * Stops pinging and closes the socket. It requires a prior connect that assigned webSocket,
     * since synchronizing on a null reference throws NullPointerException.
     */
    public void disconnect(Connection.DisconnectReason reason) {
        log.debug("disconnect, reason="+reason);
        Reactor.getInstance().removeTimer(pingTask);
        synchronized (webSocket) {
            webSocket.close();
        }
    }
    /**
     * Sends the bytes as one binary message and always returns 0; a null array is skipped. Locking
     * on webSocket keeps sends, pings and close from interleaving.
     */
    public int send(final byte[] secdata) {
		if(secdata == null)
			return 0;
        synchronized (webSocket) {
            webSocket.sendMessage(secdata);
        }
        return 0;
    }

    /**
     * Holds the socket's lock as well as this object's, so a ping never runs at the same time as
     * send or disconnect on the same socket.
     */
    private synchronized void ping(){
        synchronized (webSocket) {
            webSocket.ping("");
        }
    }

	public long getLastReceiveTime() {
		return lastReceiveTime;
	}

	public void setLastReceiveTime(long lastReceiveTime) {
		this.lastReceiveTime = lastReceiveTime;
	}
}
