package com.belrazo.sdk.chat.controller;

import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.BaseController;
import com.belrazo.sdk.common.EventListener;

/**
 * This is the search controller base class, support some common search functions.
 */
public interface BaseSearchController extends BaseController{
    /**
     * Set the listener for the action which wants to open chat for viewing feed.
     * @param openChatActionListener The table controller will notify when open the chat.
     */
    void setOpenChatActionListener(ActionListener<Chat> openChatActionListener);

    /**
     * Set the listener for the action which wants to open feed.
     * @param openFeedActionListener The table controller will notify when open the feed.
     */
    void setOpenFeedActionListener(ActionListener<FeedData> openFeedActionListener);

    /**
     * Set the listener for the action which wants to open todo detail page.
     * @param openTodoActionListener The table controller will notify when open the todos.
     */
    void setOpenTodoActionListener(ActionListener<Todo> openTodoActionListener);

    /**
     * Set the event listener for the event getting message beyond permission.
     * @param onMessageHistoryBeyondPermissionEventListener The table controller will give the
     *                                                      feed time which is beyond permission.
     */
    void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> onMessageHistoryBeyondPermissionEventListener);
}
