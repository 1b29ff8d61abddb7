package com.belrazo.sdk.chat.model;

/**
 * What an app is told when the user opens a message from a search, mention or favourite list:
 * the chat and the id of the message in it.
 */
public class FeedData {

    private final Chat chat;
    private final String feedId;

    public FeedData(Chat chat, String feedId) {
        this.chat = chat;
        this.feedId = feedId;
    }

    public Chat getChat() {
        return chat;
    }

    public String getFeedId() {
        return feedId;
    }
}
