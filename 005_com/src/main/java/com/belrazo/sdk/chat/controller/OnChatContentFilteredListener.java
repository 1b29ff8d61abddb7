package com.belrazo.sdk.chat.controller;

import com.belrazo.sdk.chat.model.ChatContent;

/**
 * Asked before a chat content (a file, a web note, ...) is sent: the host answers through the
 * filter whether the content may go.
 */
public interface OnChatContentFilteredListener {
    void onChatContentFiltered(ChatContent chatContent, ChatContentFilter filter);
}
