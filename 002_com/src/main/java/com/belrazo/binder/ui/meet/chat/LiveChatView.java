package com.belrazo.binder.ui.meet.chat;

import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.meetsdk.ChatMessage;

import java.util.List;

/**
 * View of the live chat screen: what its presenter asks of it.
 */
public interface LiveChatView extends MvpView {

    void notifyItemRemoved(List<ChatMessage> messages);

    void notifyItemUpdated(List<ChatMessage> messages);

    void notifyItemsAdded(List<ChatMessage> messages);

    void setListItems(List<ChatMessage> messages);
}
