package com.belrazo.sdk.chat.impl;

import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.impl.ActionListenerManager;

/**
 * Registers itself in ActionListenerManager under the chat's id and "ChatSearchController" when
 * constructed, where the chat's search results find it. The entry stays until cleanup removes it.
 */
public class ChatSearchControllerImpl extends BaseSearchControllerImpl {

    private final Chat chat;

    public ChatSearchControllerImpl(Chat chat) {
        this.chat = chat;
        ActionListenerManager.getInstance().putObject(chat.getId(), "ChatSearchController", this);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        ActionListenerManager.getInstance().removeObject(chat.getId(), "ChatSearchController");
    }
}
