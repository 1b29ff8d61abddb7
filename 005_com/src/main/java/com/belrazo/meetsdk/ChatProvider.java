/*
 * Declares the chat component's operations (sending text, uploading a file, reading the message
 * list, setting a content-filter listener and leaving), with results reported through ApiCallback
 * and received or deleted messages pushed to OnChatEventListener.
 */
package com.belrazo.meetsdk;

import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;

import java.util.List;

public interface ChatProvider {

    void quitChat(ApiCallback<Void> callback);

    void sendMessage(String message, ApiCallback<Void> callback);

    List<ChatMessage> getMessages();

    void uploadFile(FileInfo video, ApiCallback<Void> callback);

    void setChatContentFilteredListener(OnChatContentFilteredListener chatListener);

    public interface OnChatEventListener {
        void onReceiveMessages(ChatProvider provider, List<ChatMessage> messages);

        void onDeleteMessages(ChatProvider provider, List<ChatMessage> messages);
    }
}
