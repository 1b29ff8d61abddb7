package com.belrazo.binder.sdk;

/**
 * Told whether a message sent into a meet's chat went out.
 */
public interface OnSendMessageCallback {
    void sendMessageSuccess();

    void sendMessageFailed(int errorCode, String message);
}
