package com.belrazo.sdk;

/**
 * The callback that MXChatManager notifies when a group chat session is created, updated or
 * deleted.
 */
public interface MXGroupChatSessionCallback {
    /**
     * Called when a group chat session is created.
     * @param session the session created.
     */
    void onGroupChatSessionCreated(MXGroupChatSession session);

    /**
     * Called when a group chat session is updated.
     * @param session the session updated.
     */
    void onGroupChatSessionUpdated(MXGroupChatSession session);

    /**
     * Called when a group chat session is deleted.
     * @param session the session deleted.
     */
    void onGroupChatSessionDeleted(MXGroupChatSession session);
}
