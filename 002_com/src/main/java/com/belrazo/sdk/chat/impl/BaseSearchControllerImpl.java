package com.belrazo.sdk.chat.impl;

import com.belrazo.sdk.chat.controller.ChatSearchController;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;

public abstract class BaseSearchControllerImpl implements ChatSearchController {

    /**
     * Null until setOpenChatActionListener() is called and again after cleanup(), so whoever reads
     * the getter can receive null.
     */
    private ActionListener<Chat> openChatActionListener;
    private ActionListener<FeedData> openFeedActionListener;
    private ActionListener<Todo> openTodoActionListener;
    private EventListener<Long> messageHistoryBeyondPermissionListener;

    @Override
    public void setOpenChatActionListener(ActionListener<Chat> openChatActionListener) {
        this.openChatActionListener = openChatActionListener;
    }

    @Override
    public void setOpenFeedActionListener(ActionListener<FeedData> openFeedActionListener) {
        this.openFeedActionListener = openFeedActionListener;
    }

    @Override
    public void setOpenTodoActionListener(ActionListener<Todo> openTodoActionListener) {
        this.openTodoActionListener = openTodoActionListener;
    }

    @Override
    public void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> messageHistoryBeyondPermissionListener) {
        this.messageHistoryBeyondPermissionListener = messageHistoryBeyondPermissionListener;
    }

    /**
     * Goes through the setters instead of assigning the fields, so a subclass that overrides a
     * setter also sees the null.
     */
    @Override
    public void cleanup() {
        setOpenFeedActionListener(null);
        setOpenChatActionListener(null);
        setOnMessageHistoryBeyondPermissionEventListener(null);
        setOpenTodoActionListener(null);
    }

    public ActionListener<Chat> getOpenChatActionListener() {
        return openChatActionListener;
    }

    public ActionListener<FeedData> getOpenFeedActionListener() {
        return openFeedActionListener;
    }

    public ActionListener<Todo> getOpenTodoActionListener() {
        return openTodoActionListener;
    }

    public EventListener<Long> getMessageHistoryBeyondPermissionEventListener() {
        return messageHistoryBeyondPermissionListener;
    }
}
