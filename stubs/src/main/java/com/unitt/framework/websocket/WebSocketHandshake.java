// Stand-in for the unitt websocket client (com.unitt.framework.websocket), which no registry
// serves: the opening handshake of RFC 6455 (request, and check of the server's answer).
package com.unitt.framework.websocket;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

public class WebSocketHandshake {
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final String KEY_HEADER = "Sec-WebSocket-Key";

    private final WebSocketConnectConfig config;
    private String generatedKey;

    public WebSocketHandshake(WebSocketConnectConfig config) {
        this.config = config;
    }

    /** The key sent as Sec-WebSocket-Key; a fresh random one unless a subclass supplies its own. */
    protected String getClientSecKey() {
        if (generatedKey == null) {
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            generatedKey = Base64.getEncoder().encodeToString(nonce);
        }
        return generatedKey;
    }

    public WebSocketConnectConfig getServerConfig() {
        return config;
    }

    /** The HTTP request that asks the server to switch to the websocket protocol. */
    String buildRequest() {
        URI url = config.getUrl();
        String path = url.getRawPath() == null || url.getRawPath().isEmpty() ? "/" : url.getRawPath();
        if (url.getRawQuery() != null) {
            path += "?" + url.getRawQuery();
        }
        int port = url.getPort();
        String host = port == -1 ? url.getHost() : url.getHost() + ":" + port;
        StringBuilder request = new StringBuilder();
        request.append("GET ").append(path).append(" HTTP/1.1\r\n");
        request.append("Host: ").append(host).append("\r\n");
        request.append("Upgrade: websocket\r\n");
        request.append("Connection: Upgrade\r\n");
        request.append(KEY_HEADER).append(": ").append(getClientSecKey()).append("\r\n");
        request.append("Sec-WebSocket-Version: 13\r\n");
        if (config.getClientHeaders() != null) {
            for (HandshakeHeader header : config.getClientHeaders()) {
                if (!KEY_HEADER.equalsIgnoreCase(header.getKey())) {
                    request.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
                }
            }
        }
        request.append("\r\n");
        return request.toString();
    }

    /** Checks the server's answer: 101, and (when asked) the accept value of our key. */
    void verifyResponse(int status, Map<String, String> headers) throws IOException {
        if (status != 101) {
            throw new IOException("websocket handshake refused, HTTP status " + status);
        }
        if (getServerConfig().isVerifySecurityKey()) {
            String accept = headers.get("sec-websocket-accept");
            if (accept == null || !accept.trim().equals(expectedAccept(getClientSecKey()))) {
                throw new IOException("websocket handshake: wrong Sec-WebSocket-Accept");
            }
        }
    }

    private static String expectedAccept(String key) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest = sha1.digest((key + ACCEPT_GUID).getBytes(StandardCharsets.US_ASCII));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
