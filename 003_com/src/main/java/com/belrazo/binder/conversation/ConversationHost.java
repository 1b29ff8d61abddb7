/*
 * Callbacks a conversation screen implements: supplying the conversation and whether it is
 * editable, reacting to added, updated or removed messages, refreshing, and showing errors.
 */
package com.belrazo.binder.conversation;

import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem;

public interface ConversationHost {
    BoardBase getConversation();

    boolean isEditable();

    void onMessageAdded(BoardItem boardItem);

    void onMessageUpdated(BoardItem boardItem);

    void onMessageRemoved(BoardItem messageItem);

    void refresh();

    void showError(String errorMessage);
}
