package com.belrazo.sdk.chat.impl;

import com.belrazo.sdk.chat.controller.ChatSearchController;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;

public abstract class BaseSearchControllerImpl implements ChatSearchController {
    /**
     * Each listener field stays null until its setter is called, and goes back to null after
     * cleanup.
     */
    private ActionListener<Chat> openChatActionListenerField;
    private ActionListener<FeedData> openFeedActionListenerField;
    private ActionListener<Todo> openTodoActionListenerField;
    private EventListener<Long> messageHistoryBeyondPermissionListenerField;

    @Override
    public void setOpenChatActionListener(ActionListener<Chat> openChatActionListener) {
        this.openChatActionListenerField = openChatActionListener;
    }

    @Override
    public void setOpenFeedActionListener(ActionListener<FeedData> openFeedActionListener) {
        this.openFeedActionListenerField = openFeedActionListener;
    }

    @Override
    public void setOpenTodoActionListener(ActionListener<Todo> openTodoActionListener) {
        this.openTodoActionListenerField = openTodoActionListener;
    }

    @Override
    public void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> messageHistoryBeyondPermissionEventListener) {
        this.messageHistoryBeyondPermissionListenerField = messageHistoryBeyondPermissionEventListener;
    }

    @Override
    public void cleanup() {
        // Clearing goes through the setters rather than the fields, so a subclass that overrides a
        // setter also sees the null.
        setOpenFeedActionListener(null);
        setOpenChatActionListener(null);
        setOnMessageHistoryBeyondPermissionEventListener(null);
        setOpenTodoActionListener(null);
    }

    /**
     * Returns null before registration or after cleanup, so callers must null-check before firing.
     */
    public ActionListener<Chat> getOpenChatActionListener() {
        return openChatActionListenerField;
    }

    public ActionListener<FeedData> getOpenFeedActionListener() {
        return openFeedActionListenerField;
    }

    public ActionListener<Todo> getOpenTodoActionListener() {
        return openTodoActionListenerField;
    }

    public EventListener<Long> getMessageHistoryBeyondPermissionEventListener() {
        return messageHistoryBeyondPermissionListenerField;
    }
}
