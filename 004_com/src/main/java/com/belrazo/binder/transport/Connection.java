/*
 * Keeps one websocket session to a server alive. connect stores the url, headers and callback and
 * opens a socket; a failed open, a disconnect or a long silence drops that socket and opens
 * another after a delay. The current socket and its WebSocketCallback are kept in fields, and
 * connect, disconnect and pong events from any other callback are ignored, so replaced sockets
 * cannot disturb state. The session counts as connected only after the server answers
 * CLIENT_REQUEST_CONNECT on the current socket. sendTransaction then queues transactions, replies
 * complete them by matching sequence, and listeners hear each connect and disconnect.
 */
package com.belrazo.binder.transport;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.proto.Protocol.DownloadCallback;
import com.belrazo.proto.Protocol.MessageType;
import com.belrazo.proto.Protocol.ResultCode;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

public class Connection {

    private static final TagLogger log = TagLogger.forClass(Connection.class);

    /**
     * The connection state.
     */
    protected enum ConnectionState {
        /**
         * OPEN is both the reason given to a fresh connect and the success result in onConnect.
         * ERROR comes from WebSocketCallback events, CLOSE from cleanup and restart, and
         * READ_TIMEOUT from the receive watchdog.
         */
        OPEN, ERROR, CLOSE, READ_TIMEOUT
    }

    /**
     * Time of the last real attempt, set by an immediate reconnect. A delayed reconnect waits out
     * the rest of reconnectIntervalMillis since this time, and starting at construction time makes
     * an early delayed attempt wait too.
     */
    private long                      lastReconnectTime      = System.currentTimeMillis();
    /**
     * Zero until connect sets it to 2000, so before that, delayed retries are scheduled with no
     * delay.
     */
    private long                      reconnectIntervalMillis;   // in milliseconds
    /**
     * The single pending retry; tryConnectLater removes the old timer before creating a new one.
     */
    private ReactorTimer              reconnectTask          = null;
    /**
     * Newest socket, paired with webSocketCallback below. Callback events are compared by identity
     * with webSocketCallback, and a null value makes that check fail for every event.
     */
    private WebSocketClient           webSocket              = null;
    private WebSocketCallback         webSocketCallback      = null;
    /**
     * Sent transactions waiting for a reply, found and removed by sequence in
     * removePendingTransaction; guarded by its own monitor.
     */
    private Vector<Transaction>       pendingTransactions    = new Vector<Transaction>();
    /**
     * True only from the server's CLIENT_REQUEST_CONNECT reply on the current socket until the
     * next stop or cleanup; opening the socket alone does not set it.
     */
    private boolean                   connected              = false;
    private String                    url                    = null;
    private Map<String, String>       headers                = null;
    /**
     * Every socket opened and not yet disconnected, including those waiting on a delayed
     * disconnect. Locked because cleanup may be called from any thread.
     */
    private Vector<WebSocketClient>   webSockets             = new Vector<WebSocketClient>();
    private Vector<ConnectionListener> listeners              = new Vector<ConnectionListener>();
    /**
     * Receives the unmatched connect, login, register and logout replies from receiveResponse.
     */
    ResponseCallback                  responseCallback       = null;
    /**
     * Last time data or a pong arrived on the current socket; the watchdog also folds in the
     * socket's own last-received time.
     */
    private long lastReceiveTime = System.currentTimeMillis();
    private ReactorTimer              checkReceiveTask       = null;
    /**
     * May be null, as in ConnectionHolder's default connection; reconnect then skips the
     * connectivity check.
     */
    private BinderSession                  binder                 = null;

    public Connection(BinderSession sdk) {
        this.binder = sdk;
    }

    /**
     * Replaces url, headers and callback, and resets the retry spacing to 2 s and the receive
     * clock. Then, on the reactor thread, it drops the current socket and opens a new one without
     * delay. The token setters call it again to reconnect with new credentials; exceptions are
     * only logged.
     */
    public void connect(final String url, final Map<String, String> headers, final ResponseCallback callback) {
        log.info("startInit");
        try {
            this.url = url;
            this.headers = headers;
            this.responseCallback = callback;
            setReconnectInterval(2*1000);
            this.lastReceiveTime = System.currentTimeMillis();

            ReactorEvent startInitEvent = new NamedEvent("startInit") {
                @Override
                public void execute() {
                    // Not immediate: an unconnected socket is closed now, while a connected one
                    // stays open for 60 s as the new socket starts, so replies still due on it
                    // reach onMessageReceived.
                    stopReconnect(ConnectionState.OPEN, false);
                    reconnect(ConnectionState.OPEN, true);
                }
            };

            // connect in the reactor thread; post the event unless we are already on it.
            if(!Reactor.getInstance().isReactorThread()) {
                Reactor.getInstance().post(startInitEvent);
            }else {
                // Run inline, because posting from the reactor thread would log a warning and
                // defer the work to a later pass.
                startInitEvent.execute();
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Copies the headers without any Cookie header (matched case-insensitively), adds Cookie
     * c_user=<id>; token=<token> with null parts as empty strings, and reconnects to the same url
     * and callback. Example: id u1 and token t give c_user=u1; token=t.
     */
    public void setUserToken(String id, String token) {
        Map<String, String> newHeaders = new HashMap<String, String>();
        if(this.headers != null) {
            Iterator iterator = headers.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<String, String> e = (Map.Entry<String, String>)iterator.next();
                if(e.getKey().equalsIgnoreCase("Cookie")) {
                    continue;
                }
                newHeaders.put(e.getKey(), e.getValue());
            }
        }

        if(id == null) {
            id = "";
        }

        if(token == null) {
            token = "";
        }

        String cookies = "c_user=" + id + "; token=" + token;
        newHeaders.put("Cookie", cookies);
        this.connect(this.url, newHeaders, this.responseCallback);
    }

    /**
     * Drops any Cookie header and any query string, then appends access_token plus suboff when the
     * session reports isSubOff, else pnoff, and reconnects. Example: url U?x=1, token abc and
     * isSubOff false give U?access_token=abc&pnoff. Because connect stores the result as the url,
     * a later call replaces the token instead of adding a second one.
     */
    public void setAccessToken(String accessToken) {
        Map<String, String> newHeaders = new HashMap<String, String>();
        if(this.headers != null) {
            Iterator iterator = headers.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<String, String> e = (Map.Entry<String, String>)iterator.next();
                if(e.getKey().equalsIgnoreCase("Cookie")) {
                    continue;
                }
                newHeaders.put(e.getKey(), e.getValue());
            }
        }

        String url = this.url;
        int pos = this.url.indexOf("?");
        // Only a '?' after the first character counts as a query start; one at index 0 is kept.
        if(pos > 0) {
            url = url.substring(0, pos);
        }
        String suffix = "?" + "access_token=" + accessToken + "&";
        boolean pnoff = binder.isSubOff();
        if(pnoff) {
            suffix += "suboff";
        }else {
            suffix += "pnoff";
        }

        this.connect(url + suffix, newHeaders, this.responseCallback);
    }

    /**
     * Only stored; the next reconnect sends them.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    protected void setReconnectInterval(long interval) {
        this.reconnectIntervalMillis = interval;
    }

    /**
     * Not immediate: only schedules an immediate attempt through tryConnectLater, spaced from the
     * last one. Immediate: retries later while the connectivity checker reports offline; otherwise
     * it records the attempt time and opens a new socket and callback, which become the current
     * pair. It does not close the previous socket, so the callers shown call stopReconnect first.
     */
    public void reconnect(ConnectionState state, boolean immediate) {

        long currentTime = System.currentTimeMillis();

        if(!immediate) {

            long sub = (currentTime - lastReconnectTime);
            // Example: with an interval of 2000 ms and the last attempt 500 ms ago, sub is 500 and
            // the retry comes in 1500 ms. If the last attempt was 3000 ms ago, or the clock was
            // set back so sub <= 0, the wait is the full 2000 ms.
            if(sub > 0 && sub < reconnectIntervalMillis) {
                //Try to reconnect later
                tryConnectLater(state, reconnectIntervalMillis - sub);
            }else {
                //wait the full interval
                tryConnectLater(state, reconnectIntervalMillis);
            }

            return;
        }

        //We will not try the reconnection if there is no network connection
        if(binder != null && binder.getConnectivityChecker() != null) {
            if(!binder.getConnectivityChecker().isConnected()) {
                // While offline, this re-arms every interval until the checker reports a network.
                tryConnectLater(state, reconnectIntervalMillis);
                return;
            }
        }

        log.debug("beginReconnect, reason=" + state + ", atOnce=" + immediate + ", server=" + this.url);

        // Stamped before connecting, so a failure spaces the next delayed attempt from this one.
        lastReconnectTime = currentTime;

        synchronized (webSockets) {
            webSocket = new WebSocketClient();
            webSocketCallback = new WebSocketCallback(this);
            webSockets.add(webSocket);
            log.debug("beginReconnect, websocket=" + webSocket + ", total=" + webSockets.size());
            webSocket.connect(this.url, webSocketCallback, this.headers);
        }
    }

    /**
     * Final shutdown: cancels both timers, reports a disconnect to listeners and then forgets
     * them, and closes every tracked socket with CLOSE. It schedules no reconnect, so connect must
     * be called again.
     */
    public void cleanup() {
        if (reconnectTask != null) {
            Reactor.getInstance().removeTimer(reconnectTask);
            reconnectTask = null;
        }

        if(checkReceiveTask != null) {
            Reactor.getInstance().removeTimer(checkReceiveTask);
            checkReceiveTask = null;
        }

        connected = false;
        // Must come before listeners.clear() below, or no listener would hear the disconnect.
        notifyConnectionState(false);

        synchronized (listeners) {
            listeners.clear();
        }

        synchronized (webSockets) {
            // A fresh callback attached to no socket, so events still arriving from the sockets
            // closed below fail the identity checks.
            webSocketCallback = new WebSocketCallback(this);
            if (webSockets.size() == 0) {
                log.debug("cleanup, no connection");
            }

            ListIterator<WebSocketClient> iterator = webSockets.listIterator();
            while(iterator.hasNext()) {
                WebSocketClient ws = iterator.next();
                iterator.remove();
                log.debug("cleanup, websocket=" + ws + ", total=" + webSockets.size());
                ws.disconnect(ConnectionState.CLOSE);
            }
        }
    }

    /**
     * Cancels the reconnect and read-timeout timers. Immediate drops and disconnects the current
     * socket now. Otherwise a socket not yet connected is disconnected now, and a connected one
     * after 60 s.
     * Clearing webSocketCallback makes this socket's later connect, disconnect and pong events
     * ignored.
     */
    public void stopReconnect(ConnectionState state, boolean immediate) {

        log.debug("stopReconnect, reason=" + state);

        if (reconnectTask != null) {
            Reactor.getInstance().removeTimer(reconnectTask);
        }

        if(checkReceiveTask != null) {
            Reactor.getInstance().removeTimer(checkReceiveTask);
        }

        if (immediate) {
            connected = false;

            notifyConnectionState(false);

            synchronized (webSockets) {
                if (webSocket != null) {
                    webSockets.remove(webSocket);
                    log.debug("stopReconnect, websocket=" + webSocket + ", total=" + webSockets.size());

                    webSocketCallback = null;
                    webSocket.disconnect(state);
                }
            }
            return;
        }

        if (!connected) {
            synchronized (webSockets) {
                // remove returns false if the socket was already taken out, so it is not
                // disconnected twice.
                if (webSocket != null && webSockets.remove(webSocket)) {
                    log.debug("stopReconnect, websocket=" + webSocket + ", total=" + webSockets.size());

                    webSocketCallback = null;
                    webSocket.disconnect(state);
                }
            }
            return;
        }

        connected = false;

        // Listeners hear the disconnect now, even though the socket closes only after the delay.
        notifyConnectionState(false);

        // disconnect the current socket after a delay
        if (webSocket != null) {
            webSocketCallback = null;
            // Repeat count 1: runs once after 60 s and is then dropped by the reactor.
            ReactorTimer reConnectTask = new ReactorTimer("DelayedDisconnect", 60*1000, 1 ) {

                // Captured now, because webSocket is normally replaced by the reconnect that
                // follows.
                WebSocketClient ws = webSocket;

                @Override
                public void onTimer() {
                    synchronized (webSockets) {
                        webSockets.remove(ws);
                    }
                    log.debug("delayed stopReconnect, websocket=" + ws + ", total=" + webSockets.size());
                    ws.disconnect(state);
                }
            };
            Reactor.getInstance().addTimer(reConnectTask);
        }
    }

    /**
     * Runs under the listeners lock, so a listener must not add or remove listeners from these
     * callbacks: on the same thread, the Vector iterator would throw
     * ConcurrentModificationException.
     */
    public void notifyConnectionState(boolean isConnected) {
        synchronized (listeners) {
            Iterator<ConnectionListener> iterator = this.listeners.iterator();
            while(iterator.hasNext()) {
                ConnectionListener listener = iterator.next();
                if(isConnected)
                    listener.onConnected();
                else
                    listener.onDisconnected();
            }
        }
    }

    public void addListener(ConnectionListener connectionListener) {
        synchronized (listeners) {
            // Duplicates, by equals, are ignored.
            if (!listeners.contains(connectionListener)) {
                listeners.add(connectionListener);
            }
        }
    }

    public void removeListener(ConnectionListener connectionListener) {
        synchronized (listeners) {
            listeners.remove(connectionListener);
        }
    }

    /**
     * Called by WebSocketCallback when it is connected to the server or failed to
     * connect to the server.
     *
     * @param result the result.
     */
    // called in the reactor thread
    public void onConnect(ConnectionState result, WebSocketCallback callback) {

        // Stale callback: the result belongs to a socket that is no longer current.
        if(callback != webSocketCallback)
            return;

        log.info("onConnect, reason=" + result);

        // OPEN here only means the socket opened; connected waits for the server's connect reply.
        if (result == ConnectionState.OPEN) {
            this.lastReceiveTime = System.currentTimeMillis();
            if(checkReceiveTask != null) {
                Reactor.getInstance().removeTimer(checkReceiveTask);
            }
            // Repeat count 0 means forever. Every 60 s, it takes the newer of the socket's and the
            // local receive time and, after more than 60 s of silence, stops and schedules a
            // spaced reconnect. Since checks are 60 s apart, silence is caught between about 60
            // and 120 s after the last data.
            checkReceiveTask = new ReactorTimer("CheckLastRecv", 60*1000, 0) {
                @Override
                public void onTimer() {
                    if(webSocket != null) {
                        long lastRecived = webSocket.getLastReceivedTime();
                        if(lastRecived > lastReceiveTime) {
                            lastReceiveTime = lastRecived;
                        }
                    }

                    long sub = System.currentTimeMillis() - lastReceiveTime;
                    if(sub > 60*1000) {
                        log.error("CheckLastRecv, interval=" + sub);
                        // stopReconnect removes this same timer. That works inside onTimer because
                        // the reactor runs it as an event, outside its timer loop.
                        stopReconnect(ConnectionState.READ_TIMEOUT, false);
                        reconnect(ConnectionState.READ_TIMEOUT, false);
                    }
                }
            };
            Reactor.getInstance().addTimer(checkReceiveTask);
        } else {
            log.error("The connection is failed with the reason = " + result);

            //Stop the current connection and try again later.
            stopReconnect(result, true);
            this.tryConnectLater(result, reconnectIntervalMillis);
        }
    }

    /**
     * Called by WebSocketCallback when it is disconnected from the server.
     *
     * @param reason
     *            pass the reason of the disconnection.
     */
    // called in the reactor thread
    public void onDisconnect(ConnectionState reason, WebSocketCallback callback) {

        if (callback != webSocketCallback) {
            log.debug("ignore the error from previous connection");
            return;
        }
        log.info("onDisconnect, reason=" + reason);

        // Immediate stop first; reconnect then spaces the next attempt from the last one.
        stopReconnect(reason, true);
        
        // schedule the reconnection
        reconnect(reason, false);
    }

    public void onProxyAuthorizationFailed(ConnectionState reason, WebSocketCallback callback) {

        if (callback != webSocketCallback) {
            log.debug("ignore the error from previous connection");
            return;
        }
        log.info("onProxyAuthorizationFailed, reason=" + reason);

        // Listeners are told before the socket is dropped; retries then continue as for a
        // disconnect.
        synchronized (listeners) {
            Iterator<ConnectionListener> iterator = this.listeners.iterator();
            while(iterator.hasNext()) {
                ConnectionListener listener = iterator.next();
                listener.onProxyAuthorizationFailed();
            }
        }

        stopReconnect(reason, true);

        // schedule the reconnection
        reconnect(reason, false);
    }


    private void onConnected()
    {
        connected = true;
        notifyConnectionState(true);
    }

    /**
     * Replaces any pending retry, so only the latest delay counts; the one-shot timer calls
     * reconnect immediately when due.
     */
    private void tryConnectLater(ConnectionState state, long delay) {

        log.debug("tryConnectLater, reason=" + state + ", delay=" + delay);

        if (reconnectTask != null) {
            Reactor.getInstance().removeTimer(reconnectTask);
        }

        reconnectTask = new ReactorTimer("Reconnect", delay, 1) {
            @Override
            public void onTimer() {
                reconnect(state, true);
            }
        };
        Reactor.getInstance().addTimer(reconnectTask);
    }

    public void onPong(WebSocketCallback callback) {

        if (callback != webSocketCallback) {
            return;
        }
        // Only pongs on the current socket refresh the receive clock.
        this.lastReceiveTime = System.currentTimeMillis();
    }

    // called in reactor thread
    public void onMessageReceived(DownloadCallback response, WebSocketCallback callback) {

        // Handle the response in the callbacks.
        receiveResponse(response, callback);

        // Responses from any socket, even one waiting on a delayed disconnect, still reach
        // receiveResponse and complete their transactions; only the current socket refreshes the
        // receive clock.
        if (callback == webSocketCallback) {
            this.lastReceiveTime = System.currentTimeMillis();
        }
    }

    /**
     * The response is received from server.
     *
     * @param response
     *            the response.
     * @param callback
     *            the websocket callback that received this response.
     */
    // Called in the reactor thread
    public void receiveResponse(DownloadCallback response, WebSocketCallback callback) {

        // Only a connect reply on the current socket while not connected marks the session
        // connected and notifies listeners.
        if (response.getType() == MessageType.CLIENT_REQUEST_CONNECT
                && callback == this.webSocketCallback && !connected) {
            log.info("The connection is established, sequence=" + response.getSequence());
            
            onConnected();
        }

        // Subscription data matches no transaction; subclasses handle it after calling this
        // method.
        if (response.getCode() == ResultCode.RESPONSE_SUBSCRIPTION_DATA) {
            return;
        }

        // Removes the matching transaction, so a second reply with the same sequence finds none.
        Transaction ta = removePendingTransaction(response.getSequence());

        if (ta == null) {
            log.warn("receiveResponse, not found, sequence=" + response.getSequence());
            // Unmatched connect, login, register and logout replies go to the connect callback
            // with null request and bind data; other unmatched replies are only logged.
            if(responseCallback != null && (response.getType() == MessageType.CLIENT_REQUEST_CONNECT ||
                    response.getType() == MessageType.USER_REQUEST_LOGIN ||
                    response.getType() == MessageType.USER_REQUEST_REGISTER ||
                    response.getType() == MessageType.USER_REQUEST_LOGOUT)) {
                this.responseCallback.onResponse(response, null, null);
            }
        } else {
            log.info("receive ack, sequence=" + response.getSequence());
        }
        
        if (ta != null) {
           if (ta.isCompleted()) {
              log.error("receiveResponse, transaction is already completed with "
                    + "result=" + ta.getState() + ", sequence=" + ta.getSequence());
           }
           // Completed as ACKED even when it was already completed; that case is only logged.
           ta.complete(Transaction.Outcome.ACKED, response);
        }
    }

    // called in the reactor thread
    protected Transaction removePendingTransaction(String sequence) {

        // Linear search for the first transaction with an equal sequence; a null sequence matches
        // nothing. The method returns right after removing, so the enumeration is not continued.
        synchronized (pendingTransactions) {

            Enumeration<Transaction> em = pendingTransactions.elements();

            while (em.hasMoreElements()) {
                Transaction t = em.nextElement();
                if (sequence != null && sequence.equals(t.getSequence())) {
                    pendingTransactions.remove(t);
                    return t;
                }
            }
        }
        return null;
    }

    public int sendTransaction(Transaction ta) {

        // Not connected: returns -1 and the transaction is not queued.
        if (!connected) {
            log.error("not connected");
            return -1;
        }

        // Queued before sending, so a reply arriving right away finds it.
        addPendingTransaction(ta);
        return sendRequest(ta);
    }

    protected int sendRequest(Transaction ta) {

        log.debug("send request, type=" + ta.getRequest().getType() + ", seq=" + ta.getRequest().getSequence());

        // Logging is wrapped so that a failure while building the request's text cannot stop the
        // send.
        try {
            log.info("ClientRequest: " + ta.getRequest());
        } catch (Throwable tr) {
            log.error("[Caught by code]" +tr.getMessage(), tr);
        }

        // The completed check is made under the transaction's lock; the send itself happens
        // outside it.
        synchronized (ta.lock) {

            if (ta.isCompleted()) {
                log.info("Will not send a completed transaction, " + "sequence="
                        + ta.getSequence() + ", result=" + ta.getState());
                return 0;
            }
        }

        return webSocket.send(ta.getRequestBytes());
    }

    private void addPendingTransaction(Transaction ta) {

        synchronized (pendingTransactions) {
            if (!pendingTransactions.contains(ta)) {
                pendingTransactions.add(ta);
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

}
