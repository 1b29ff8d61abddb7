/*
 * Declares chat access: sending a message or quitting, with results given to a callback, reading
 * the current messages, and a listener for received or deleted batches.
 */
package com.belrazo.meetsdk;

import java.util.List;

public interface ChatProvider {
    void quitChat(ApiCallback<Void> callback);
    void sendMessage(String message, ApiCallback<Void> callback);
    List<ChatMessage> getMessages();

    public static interface OnChatEventListener {
        void onReceiveMessages(ChatProvider chatMgr, List<ChatMessage> chatMessages);
        void onDeleteMessages(ChatProvider chatMgr, List<ChatMessage> chatMessages);
    }
}
