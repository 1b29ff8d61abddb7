// Stand-in for the unitt websocket client (com.unitt.framework.websocket), which no registry
// serves: the byte stream a WebSocketClientConnection runs over.
package com.unitt.framework.websocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface NetworkSocketFacade {
    /** Opens a plain TCP connection (TLS is added by the connection for wss). */
    void connect(String host, int port) throws IOException;

    /** Wraps the open connection in TLS for the given host. */
    void upgradeToTls(String host, int port) throws IOException;

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    void disconnect();
}
