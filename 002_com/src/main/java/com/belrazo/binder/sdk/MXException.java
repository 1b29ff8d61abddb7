package com.belrazo.binder.sdk;

/**
 * Errors of the UI customization a host app sets up.
 */
public class MXException extends Exception {

    MXException(String message) {
        super(message);
    }

    /**
     * Forcing the tablet layout needs an open chat listener to open a chat in the host's UI.
     */
    public static class OpenChatEventListenerMissed extends MXException {
        public OpenChatEventListenerMissed() {
            super("The OpenChatEventListener is missing, set it before forcing the tablet layout");
        }
    }
}
