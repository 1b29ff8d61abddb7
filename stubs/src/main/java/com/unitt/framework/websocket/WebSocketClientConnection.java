// Stand-in for the unitt websocket client (com.unitt.framework.websocket), which no registry
// serves: a websocket client (RFC 6455) over a NetworkSocketFacade, through an HTTP proxy when
// the config names one. open() connects on its own thread, which then reads the frames and
// reports them to the observer.
package com.unitt.framework.websocket;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class WebSocketClientConnection implements WebSocket {
    private static final int OP_CONTINUATION = 0x0;
    private static final int OP_TEXT = 0x1;
    private static final int OP_BINARY = 0x2;
    private static final int OP_CLOSE = 0x8;
    private static final int OP_PING = 0x9;
    private static final int OP_PONG = 0xA;

    private final WebSocketObserver observer;
    private final NetworkSocketFacade network;
    private final WebSocketConnectConfig config;
    private final SecureRandom random = new SecureRandom();
    private final Object writeLock = new Object();

    private OutputStream out;
    private volatile boolean open;
    private volatile boolean closed;

    public WebSocketClientConnection(WebSocketObserver observer, NetworkSocketFacade network,
                                     WebSocketConnectConfig config) {
        this.observer = observer;
        this.network = network;
        this.config = config;
    }

    protected WebSocketHandshake getHandshake() {
        return new WebSocketHandshake(config);
    }

    @Override
    public void open() {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "websocket " + config.getUrl());
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        if (open) {
            try {
                byte[] payload = {(byte) (1000 >> 8), (byte) (1000 & 0xFF)};
                sendFrame(OP_CLOSE, payload);
            } catch (IOException ignored) {
            }
        }
        finish(1000, "closed by client", null);
    }

    @Override
    public void sendMessage(byte[] message) {
        send(OP_BINARY, message);
    }

    @Override
    public void sendMessage(String message) {
        send(OP_TEXT, message.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void ping(String message) {
        send(OP_PING, message == null ? new byte[0] : message.getBytes(StandardCharsets.UTF_8));
    }

    private void send(int opcode, byte[] payload) {
        if (!open || closed) {
            observer.onError(new IOException("websocket is not open"));
            return;
        }
        try {
            sendFrame(opcode, payload);
        } catch (IOException e) {
            fail(e);
        }
    }

    private void readLoop() {
        try {
            InputStream in = connect();
            open = true;
            observer.onOpen(null, new ArrayList<String>());
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            int messageOpcode = 0;
            while (!closed) {
                int first = readByte(in);
                int second = readByte(in);
                observer.onReceiveData();
                boolean fin = (first & 0x80) != 0;
                int opcode = first & 0x0F;
                long length = second & 0x7F;
                if (length == 126) {
                    length = (readByte(in) << 8) | readByte(in);
                } else if (length == 127) {
                    length = 0;
                    for (int i = 0; i < 8; i++) {
                        length = (length << 8) | readByte(in);
                    }
                }
                byte[] mask = null;
                if ((second & 0x80) != 0) {
                    mask = readFully(in, 4);
                }
                byte[] payload = readFully(in, (int) length);
                if (mask != null) {
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] ^= mask[i % 4];
                    }
                }
                switch (opcode) {
                    case OP_PING:
                        sendFrame(OP_PONG, payload);
                        observer.onPing(new String(payload, StandardCharsets.UTF_8));
                        break;
                    case OP_PONG:
                        observer.onPong(new String(payload, StandardCharsets.UTF_8));
                        break;
                    case OP_CLOSE:
                        int code = payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 1005;
                        String reason = payload.length > 2
                                ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : "";
                        try {
                            sendFrame(OP_CLOSE, payload.length >= 2 ? new byte[]{payload[0], payload[1]} : new byte[0]);
                        } catch (IOException ignored) {
                        }
                        finish(code, reason, null);
                        return;
                    case OP_TEXT:
                    case OP_BINARY:
                    case OP_CONTINUATION:
                        if (opcode != OP_CONTINUATION) {
                            messageOpcode = opcode;
                            message.reset();
                        }
                        message.write(payload);
                        if (fin) {
                            if (messageOpcode == OP_TEXT) {
                                observer.onTextMessage(new String(message.toByteArray(), StandardCharsets.UTF_8));
                            } else {
                                observer.onBinaryMessage(message.toByteArray());
                            }
                            message.reset();
                        }
                        break;
                    default:
                        throw new IOException("websocket: unknown opcode " + opcode);
                }
            }
        } catch (IOException e) {
            if (!closed) {
                fail(e);
            }
        }
    }

    /** Connects (through the proxy when set), adds TLS for wss, and does the handshake. */
    private InputStream connect() throws IOException {
        URI url = config.getUrl();
        boolean secure = "wss".equalsIgnoreCase(url.getScheme()) || "https".equalsIgnoreCase(url.getScheme());
        int port = url.getPort() != -1 ? url.getPort() : (secure ? 443 : 80);
        String proxyHost = config.getProxyHost();
        InputStream in;
        if (proxyHost != null && proxyHost.length() > 0 && config.getProxyPort() > 0) {
            network.connect(proxyHost, config.getProxyPort());
            StringBuilder request = new StringBuilder();
            request.append("CONNECT ").append(url.getHost()).append(':').append(port).append(" HTTP/1.1\r\n");
            request.append("Host: ").append(url.getHost()).append(':').append(port).append("\r\n");
            if (config.getProxyUserName() != null && config.getProxyUserName().length() > 0) {
                String credentials = config.getProxyUserName() + ":"
                        + (config.getProxyPassword() == null ? "" : config.getProxyPassword());
                request.append("Proxy-Authorization: Basic ")
                        .append(Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                        .append("\r\n");
            }
            request.append("\r\n");
            network.getOutputStream().write(request.toString().getBytes(StandardCharsets.US_ASCII));
            network.getOutputStream().flush();
            int status = readResponse(network.getInputStream(), new HashMap<String, String>());
            if (status == 407) {
                observer.onProxyAuthFailed();
                throw new IOException("proxy authorization failed");
            }
            if (status / 100 != 2) {
                throw new IOException("proxy refused the tunnel, HTTP status " + status);
            }
        } else {
            network.connect(url.getHost(), port);
        }
        if (secure) {
            network.upgradeToTls(url.getHost(), port);
        }
        out = network.getOutputStream();
        in = network.getInputStream();
        WebSocketHandshake handshake = getHandshake();
        synchronized (writeLock) {
            out.write(handshake.buildRequest().getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        Map<String, String> headers = new HashMap<String, String>();
        int status = readResponse(in, headers);
        handshake.verifyResponse(status, headers);
        return in;
    }

    /** Reads an HTTP status line and headers (names lower-cased); returns the status code. */
    private static int readResponse(InputStream in, Map<String, String> headers) throws IOException {
        String statusLine = readLine(in);
        String[] parts = statusLine.split(" ");
        if (parts.length < 2) {
            throw new IOException("bad HTTP status line: " + statusLine);
        }
        int status = Integer.parseInt(parts[1]);
        String line;
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return status;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                throw new EOFException("connection closed during the handshake");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private void sendFrame(int opcode, byte[] payload) throws IOException {
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 14);
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(0x80 | payload.length);
        } else if (payload.length <= 0xFFFF) {
            frame.write(0x80 | 126);
            frame.write(payload.length >> 8);
            frame.write(payload.length & 0xFF);
        } else {
            frame.write(0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                frame.write((int) (((long) payload.length >> shift) & 0xFF));
            }
        }
        frame.write(mask);
        for (int i = 0; i < payload.length; i++) {
            frame.write(payload[i] ^ mask[i % 4]);
        }
        synchronized (writeLock) {
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b == -1) {
            throw new EOFException("websocket connection closed");
        }
        return b;
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(data, read, length - read);
            if (n == -1) {
                throw new EOFException("websocket connection closed");
            }
            read += n;
        }
        return data;
    }

    private void fail(IOException e) {
        if (closed) {
            return;
        }
        closed = true;
        open = false;
        network.disconnect();
        observer.onError(e);
    }

    private void finish(int code, String reason, Exception e) {
        if (closed) {
            return;
        }
        closed = true;
        open = false;
        network.disconnect();
        observer.onClose(code, reason, e);
    }
}
