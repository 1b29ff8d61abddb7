/*
 * Callback interface that receives one ChatContent together with a CustomChatContentHandler.
 */
package com.belrazo.sdk.chat.controller;

import com.belrazo.sdk.chat.model.ChatContent;

public interface OnCustomChatContentListener {

    void onCreateCustomChatContent(ChatContent content, CustomChatContentHandler handler);
}
