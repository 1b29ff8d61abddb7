package com.belrazo.sdk.chat.model;

/**
 * Chat content information.
 */
public interface ChatContent {
    ChatContentType getType();

    /**
     * Stored as a long, so values above Integer.MAX_VALUE fit.
     */
    long getSize();

    String getExtension();

    /**
     * The type of chat content.<br/>
     * - TextMessage: text message
     * - VoiceMessage: voice message
     * - File: file attachment
     * - DocScan: document scan
     */
    enum ChatContentType {
        TextMessage,
        VoiceMessage,
        File,
        DocScan,
    }

}
