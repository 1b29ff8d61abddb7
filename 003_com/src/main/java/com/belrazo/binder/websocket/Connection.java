package com.belrazo.binder.websocket;

import com.belrazo.binder.GroupSource.RequestCallback;
import com.belrazo.binder.transport.ConnectionListener;
import com.belrazo.binder.transport.NamedEvent;
import com.belrazo.binder.transport.Reactor;
import com.belrazo.binder.transport.ReactorTimer;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.ConnectResponse;
import com.belrazo.board.BoardProto.RequestType;
import com.belrazo.board.BoardProto.ResponseCode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The session's connection to the board server over one websocket at a time: opens it, reconnects
 * 2 s after it drops (or when nothing was received for 60 s), and matches each ConnectResponse to
 * the BoardItem request of the same sequence; a response to no request goes to the receiver. The
 * connection counts as up once the server's CLIENT_REQUEST_CONNECT reply has come. All state
 * changes run on the reactor thread.
 */
public class Connection implements WebSocketListener {
    private static final TagLogger log = TagLogger.forClass(Connection.class);

    public enum DisconnectReason {
        CLOSE, ERROR, READ_TIMEOUT
    }

    private static final long RECONNECT_INTERVAL = 2 * 1000;
    private static final long READ_TIMEOUT = 60 * 1000;
    private static final long REQUEST_TIMEOUT = 60 * 1000;

    private static class Pending {
        final BoardItem request;
        final RequestCallback callback;
        final Object data;
        final ReactorTimer timeout;

        Pending(BoardItem request, RequestCallback callback, Object data, ReactorTimer timeout) {
            this.request = request;
            this.callback = callback;
            this.data = data;
            this.timeout = timeout;
        }
    }

    private String url = null;
    private Map<String, String> headers = null;
    private WebSocketClient webSocket = null;
    private boolean connected = false;
    private boolean networkReachable = true;
    private boolean closed = false;
    private long lastReceiveTime = 0;
    private ReactorTimer reconnectTask = null;
    private ReactorTimer checkReceiveTask = null;
    private final Map<String, Pending> pending = new LinkedHashMap<String, Pending>();
    private final Vector<ConnectionListener> listeners = new Vector<ConnectionListener>();
    /** Hears the responses to no request of ours: the server's greeting and pushes. */
    private RequestCallback receiver = null;

    public void setReceiver(RequestCallback receiver) {
        this.receiver = receiver;
    }

    public void addListener(ConnectionListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect(final String url, final Map<String, String> headers) {
        post("connect", new Runnable() {
            @Override
            public void run() {
                Connection.this.url = url;
                Connection.this.headers = headers;
                closed = false;
                drop(DisconnectReason.CLOSE);
                open();
            }
        });
    }

    /**
     * Drops the current websocket and opens a new one at once.
     */
    public void reconnect() {
        post("reconnect", new Runnable() {
            @Override
            public void run() {
                if (closed || url == null) {
                    return;
                }
                drop(DisconnectReason.CLOSE);
                open();
            }
        });
    }

    public void setNetworkReachable(final boolean reachable) {
        post("networkReachable", new Runnable() {
            @Override
            public void run() {
                boolean was = networkReachable;
                networkReachable = reachable;
                // back online: don't wait for the next retry
                if (reachable && !was && !connected && !closed && url != null) {
                    drop(DisconnectReason.CLOSE);
                    open();
                }
            }
        });
    }

    public void close() {
        post("close", new Runnable() {
            @Override
            public void run() {
                closed = true;
                if (reconnectTask != null) {
                    Reactor.getInstance().removeTimer(reconnectTask);
                    reconnectTask = null;
                }
                drop(DisconnectReason.CLOSE);
            }
        });
    }

    /**
     * Sends a request; the callback hears its response (or a timeout / disconnect error).
     * Returns 10000 when sent, 10201 when not connected.
     */
    public int send(final BoardItem request, final RequestCallback callback, final Object data) {
        final WebSocketClient ws = webSocket;
        if (!connected || ws == null) {
            log.error("not connected, type=" + request.getType());
            return 10201;
        }
        final String sequence = request.getSequence();
        ReactorTimer timeout = new ReactorTimer("RequestTimeout[" + sequence + "]", REQUEST_TIMEOUT, 1) {
            @Override
            public void onTimer() {
                fail(sequence, ResponseCode.RESPONSE_ERROR_TIMEOUT);
            }
        };
        synchronized (pending) {
            pending.put(sequence, new Pending(request, callback, data, timeout));
        }
        Reactor.getInstance().addTimer(timeout);
        log.debug("send request, type=" + request.getType() + ", seq=" + sequence);
        ws.send(request.toByteArray());
        boolean dropped;
        synchronized (pending) {
            dropped = ws != webSocket;
        }
        if (dropped) {
            post("sendDropped", new Runnable() {
                @Override
                public void run() {
                    fail(sequence, ResponseCode.RESPONSE_ERROR_DISCONNECTED);
                }
            });
        }
        return 10000;
    }

    /**
     * Drops the requests still waiting for a response, with their timeouts; their callbacks are
     * not called.
     */
    public void clear() {
        Pending[] dropped;
        synchronized (pending) {
            dropped = pending.values().toArray(new Pending[0]);
            pending.clear();
        }
        for (Pending p : dropped) {
            Reactor.getInstance().removeTimer(p.timeout);
        }
    }

    private void open() {
        if (!networkReachable) {
            retryLater();
            return;
        }
        log.debug("connecting, url=" + url);
        lastReceiveTime = System.currentTimeMillis();
        webSocket = new WebSocketClient();
        webSocket.connect(url, this, headers);
    }

    /**
     * Closes the current websocket (if any); its later events are ignored.
     */
    private void drop(DisconnectReason reason) {
        if (checkReceiveTask != null) {
            Reactor.getInstance().removeTimer(checkReceiveTask);
            checkReceiveTask = null;
        }
        WebSocketClient ws = webSocket;
        webSocket = null;
        if (ws != null) {
            ws.clearListener();
            ws.disconnect(reason);
        }
        setConnected(false);
        failAll(ResponseCode.RESPONSE_ERROR_DISCONNECTED);
    }

    private void retryLater() {
        if (closed) {
            return;
        }
        if (reconnectTask != null) {
            Reactor.getInstance().removeTimer(reconnectTask);
        }
        reconnectTask = new ReactorTimer("Reconnect", RECONNECT_INTERVAL, 1) {
            @Override
            public void onTimer() {
                reconnectTask = null;
                if (!closed && webSocket == null) {
                    open();
                }
            }
        };
        Reactor.getInstance().addTimer(reconnectTask);
    }

    private void setConnected(boolean now) {
        if (connected == now) {
            return;
        }
        connected = now;
        for (ConnectionListener listener : new Vector<ConnectionListener>(listeners)) {
            if (now) {
                listener.onConnected();
            } else {
                listener.onDisconnected();
            }
        }
    }

    private void fail(String sequence, ResponseCode code) {
        Pending p;
        synchronized (pending) {
            p = pending.remove(sequence);
        }
        if (p == null) {
            return;
        }
        Reactor.getInstance().removeTimer(p.timeout);
        if (p.callback != null) {
            ConnectResponse response = ConnectResponse.newBuilder().setResponseCode(code)
                    .setRequestType(p.request.getType()).setSequence(sequence).build();
            p.callback.onResponse(response, p.request, p.data);
        }
    }

    private void failAll(ResponseCode code) {
        String[] sequences;
        synchronized (pending) {
            sequences = pending.keySet().toArray(new String[0]);
        }
        for (String sequence : sequences) {
            fail(sequence, code);
        }
    }

    private void post(String name, final Runnable action) {
        if (Reactor.getInstance().isReactorThread()) {
            action.run();
            return;
        }
        Reactor.getInstance().post(new NamedEvent(name) {
            @Override
            public void execute() {
                action.run();
            }
        });
    }

    // ---- websocket events (on the websocket's thread): handed to the reactor thread

    @Override
    public void onConnected() {
        final WebSocketClient ws = webSocket;
        post("onOpen", new Runnable() {
            @Override
            public void run() {
                if (ws == null || ws != webSocket) {
                    return;
                }
                lastReceiveTime = System.currentTimeMillis();
                checkReceiveTask = new ReactorTimer("CheckLastRecv", READ_TIMEOUT, 0) {
                    @Override
                    public void onTimer() {
                        if (webSocket != null && webSocket.getLastReceiveTime() > lastReceiveTime) {
                            lastReceiveTime = webSocket.getLastReceiveTime();
                        }
                        if (System.currentTimeMillis() - lastReceiveTime > READ_TIMEOUT) {
                            log.error("nothing received for " + READ_TIMEOUT + " ms, reconnect");
                            drop(DisconnectReason.READ_TIMEOUT);
                            retryLater();
                        }
                    }
                };
                Reactor.getInstance().addTimer(checkReceiveTask);
            }
        });
    }

    @Override
    public void onMessage(byte[] payload) {
        final WebSocketClient ws = webSocket;
        final ConnectResponse response;
        try {
            response = ConnectResponse.PARSER.parseFrom(payload);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            log.error(e.toString(), e);
            return;
        }
        post("onReceive", new Runnable() {
            @Override
            public void run() {
                if (ws == null || ws != webSocket) {
                    return;
                }
                lastReceiveTime = System.currentTimeMillis();
                if (response.getRequestType() == RequestType.CLIENT_REQUEST_CONNECT && !connected) {
                    log.info("connection established");
                    setConnected(true);
                }
                Pending p;
                synchronized (pending) {
                    p = pending.remove(response.getSequence());
                }
                if (p == null) {
                    log.debug("no request for response, type=" + response.getRequestType() + ", seq=" + response.getSequence());
                    if (receiver != null) {
                        receiver.onResponse(response, null, null);
                    }
                    return;
                }
                Reactor.getInstance().removeTimer(p.timeout);
                if (p.callback != null) {
                    p.callback.onResponse(response, p.request, p.data);
                }
            }
        });
    }

    @Override
    public void onPong(String data) {
        final WebSocketClient ws = webSocket;
        post("onPong", new Runnable() {
            @Override
            public void run() {
                if (ws != null && ws == webSocket) {
                    lastReceiveTime = System.currentTimeMillis();
                }
            }
        });
    }

    @Override
    public void onDisconnected() {
        final WebSocketClient ws = webSocket;
        post("onClose", new Runnable() {
            @Override
            public void run() {
                if (ws == null || ws != webSocket) {
                    return;
                }
                drop(DisconnectReason.ERROR);
                retryLater();
            }
        });
    }

    @Override
    public void onProxyAuthFailed() {
        final WebSocketClient ws = webSocket;
        post("onProxyAuthFailed", new Runnable() {
            @Override
            public void run() {
                if (ws == null || ws != webSocket) {
                    return;
                }
                for (ConnectionListener listener : new Vector<ConnectionListener>(listeners)) {
                    listener.onProxyAuthorizationFailed();
                }
                drop(DisconnectReason.ERROR);
                retryLater();
            }
        });
    }
}
