package com.belrazo.sdk.chat.repo;

import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;

/**
 * The chat repository: the current user's chats, and creating, joining and leaving them.
 */
public interface ChatRepo extends BaseRepo<Chat> {

    /**
     * Create a group chat with the topic.
     */
    void createGroupChat(String topic, ApiCallback<Chat> callback);

    /**
     * Start (or open the existing) individual chat with the user of the unique id in the org.
     */
    void startIndividualChat(String uniqueId, String orgId, ApiCallback<Chat> callback);

    /**
     * Accept the invitation to the chat.
     */
    void acceptChat(Chat chat, ApiCallback<Void> callback);

    /**
     * Decline the invitation to the chat.
     */
    void declineChat(Chat chat, ApiCallback<Void> callback);

    /**
     * Delete the chat when the current user owns it, else leave it.
     */
    void deleteOrLeaveChat(Chat chat, ApiCallback<Void> callback);

    /**
     * @return The chat of the id, or null.
     */
    Chat getChatById(String chatId);
}
