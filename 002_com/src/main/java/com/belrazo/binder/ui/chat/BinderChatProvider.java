package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.entity.BinderFeed;

/**
 * What the chat list asks of the conversation it shows: the binder, its owner and the text of
 * its feeds.
 */
public interface BinderChatProvider {

    String getBinderId();

    boolean isOwner();

    boolean isExternal();

    boolean hasSocialUser();

    boolean canAnnotate(BinderFeed feed);

    String getFeedContentText(BinderFeed feed);

    String getBinderDescription(BinderFeed feed);

    void loadCreateBinderFeed();
}
