// Stand-in for the unitt websocket client (com.unitt.framework.websocket), which no registry
// serves: one extra header of the opening handshake.
package com.unitt.framework.websocket;

public class HandshakeHeader {
    private final String key;
    private final String value;

    public HandshakeHeader(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
