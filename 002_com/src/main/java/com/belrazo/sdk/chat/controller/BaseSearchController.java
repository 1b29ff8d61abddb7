package com.belrazo.sdk.chat.controller;

import android.support.v4.app.Fragment;

import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.BaseController;
import com.belrazo.sdk.common.EventListener;

/**
 * Search controller interface
 *
 */
public interface BaseSearchController extends BaseController {
    /**
     * Set the open chat callback
     *
     * @param callback The callback passed by the APP
     */
    void setOpenChatActionListener(ActionListener<Chat> callback);

    /**
     * Set the open feed callback
     *
     * @param callback The callback passed by the APP
     */
    void setOpenFeedActionListener(ActionListener<FeedData> callback);

    /**
     * Set the open todo callback
     *
     * @param callback The callback passed by the APP
     */
    void setOpenTodoActionListener(ActionListener<Todo> callback);

    /**
     * Set the listener for the message history beyond permission event.
     *
     * @param listener MessageHistoryBeyondPermission listener
     */
    void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> listener);

    /**
     * Create the search fragment
     *
     * @return The search fragment
     */
    Fragment createSearchFragment();
}
