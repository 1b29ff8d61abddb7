/*
 * Owns one Connection, created through the overridable createConnection, and forwards listener,
 * token and close calls to it when it exists. Restarts and transactions are posted to the reactor
 * thread, and the caller does not wait for them.
 */
package com.belrazo.binder.transport;

import com.belrazo.binder.util.TagLogger;

import java.util.Map;

public class ConnectionHolder {

    private static final TagLogger log = TagLogger.forClass(ConnectionHolder.class);

    private Connection connection  = null;
    private long timeoutMillis;

    public ConnectionHolder() {
        // Default timeout of 60000 ms.
        this(60000);
    }

    public ConnectionHolder(long timeout) {
        this.timeoutMillis = timeout;
        // createConnection is called during construction, so an override runs before the
        // subclass's own constructor body.
        connection = createConnection();
    }

    public void addListener(ConnectionListener listener) {
        if (connection != null) {
            this.connection.addListener(listener);
        }
    }

    public void removeListener(ConnectionListener listener) {
        if (connection != null) {
            this.connection.removeListener(listener);
        }
    }

    protected long getTimeoutMillis() {
        return timeoutMillis;
    }

    protected void connect(final String url, final Map<String, String> headers, final ResponseCallback callback) {
        log.debug("init, url=" + url);
        // A null url is logged and ignored; a missing connection is created first.
        if (url == null) {
            log.error("url is null");
            return;
        }

        if(connection == null) {
            connection = createConnection();
        }
        connection.connect(url, headers, callback);
    }

    public void restartConnection() {
        if (connection != null) {
            NamedEvent ne = new NamedEvent("restartConnection") {
                @Override
                public void execute() {
                    // Drops the current socket at once and opens a new one without the retry
                    // spacing.
                    connection.stopReconnect(Connection.ConnectionState.CLOSE, true);
                    connection.reconnect(Connection.ConnectionState.OPEN, true);
                }
            };
            Reactor.getInstance().post(ne);
        }
    }

    public void setUserToken(String id, String token) {
        if(connection != null) {
            connection.setUserToken(id, token);
        }
    }

    public void setAccessToken(String at) {
        if(connection != null) {
            connection.setAccessToken(at);
        }
    }

    public void close() {
        log.debug("cleanup");
        if (connection == null) {
            return;
        }
        // The Connection object is kept, so connect can reuse it after cleanup.
        connection.cleanup();
    }

    protected void executeTransaction(final Transaction transaction) {
        // Runs later on the reactor thread; this method returns before it does.
        NamedEvent ne = new NamedEvent("XeBinderTransaction") {
            @Override
            public void execute() {
                transaction.enqueue();
            }
        };
        Reactor.getInstance().post(ne);
        log.info("doTransaction, no wait, sequence=" + transaction.getSequence());
    }

    protected Connection createConnection() {
        // No session, so this connection skips the connectivity check in reconnect.
        return new Connection(null);
    }

    protected Connection getConnection() {
        return connection;
    }
}
