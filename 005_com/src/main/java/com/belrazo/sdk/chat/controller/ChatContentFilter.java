package com.belrazo.sdk.chat.controller;

/**
 * Takes the host's answer for a filtered chat content: true lets it be sent.
 */
public interface ChatContentFilter {
    void handle(boolean result);
}
