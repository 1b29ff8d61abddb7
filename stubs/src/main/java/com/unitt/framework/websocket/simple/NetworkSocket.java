// Stand-in for the unitt websocket client (com.unitt.framework.websocket), which no registry
// serves: a NetworkSocketFacade over java.net sockets.
package com.unitt.framework.websocket.simple;

import com.unitt.framework.websocket.NetworkSocketFacade;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class NetworkSocket implements NetworkSocketFacade {
    private static final int CONNECT_TIMEOUT = 30000;

    private Socket socket;

    @Override
    public void connect(String host, int port) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
        socket.setTcpNoDelay(true);
    }

    @Override
    public void upgradeToTls(String host, int port) throws IOException {
        SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                .createSocket(socket, host, port, true);
        ssl.startHandshake();
        socket = ssl;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
