/*
 * A sink that receives custom chat content as a string.
 */
package com.belrazo.sdk.chat.controller;

public interface CustomChatContentHandler {
    void handle(String content);
}
