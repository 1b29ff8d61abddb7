/*
 * Declares the chat module's controller contract: a method that creates the chat Fragment, calls
 * that switch tabs or open a feed, page or to-do, a setter for ChatConfig, and many setters that
 * take an ActionListener or EventListener for each kind of chat event. It extends BaseController
 * and nests small types: tab constants, a text filter callback and the ChatTab holder that
 * setExtraTabs takes in a list.
 */
package com.belrazo.sdk.chat.controller;

import android.support.v4.app.Fragment;

import com.belrazo.sdk.chat.model.ChangedChatMemberInfo;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.sdk.chat.model.UploadFilesData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseController;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;

import java.util.List;

public interface ChatController extends BaseController {

    /**
     * Plain int constants with the values 0, 1 and 2 rather than an enum, so any int, not only
     * these three, type-checks where they are used.
     */
    interface TabConstants {
        int CHAT = 0;
        int FILE = 1;
        int TODO = 2;
    }

    /**
     * Callback with one method that takes a message's text and returns a String, so a lambda can
     * implement it.
     */
    interface ChatMessageTextFilter {
        String filter(String text);
    }

    Fragment createChatFragment();

    void setExtraTabs(List<ChatTab> tabs);

    void switchTab(int index);

    void scrollToFeed(String feedId);

    void openPage(String pageId);

    void openTodo(String todoId);

    void setChatConfig(ChatConfig config);

    /**
     * Close to-do detail and back to TODO list view.
     * @return true if success, otherwise false.
     */
    boolean closeTodoDetail();

    void setCopyFileEventListener(EventListener<Chat> listener);

    void setMoveFileEventListener(EventListener<Chat> listener);

    void setMemberAvatarClickedActionListener(ActionListener<User> listener);

    void setMemberAvatarLongClickedActionListener(ActionListener<User> listener);

    void setShareActionListener(ActionListener<ShareData> listener);

    void setAddFilesActionListener(ActionListener<Void> listener);

    void setMoreFilesActionListener(ActionListener<Void> listener);

    /**
     * Add a custom handling listener for TODOs.
     */
    void setOpenTodoActionListener(ActionListener<Todo> listener);

    void setOnChatDeletedEventListener(EventListener<Void> listener);

    void setOnUserStorageExceededEventListener(EventListener<Void> listener);

    void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> listener);

    void setJoinMeetActionListener(ActionListener<Meet> listener);

    void setOnMissedCallClickedActionListener(ActionListener<User> listener);

    void setChatMessageTextFilter(ChatMessageTextFilter filter);

    void setUploadFilesDataEventListener(EventListener<UploadFilesData> listener);

    void setOnMembersChangedEventListener(EventListener<List<ChangedChatMemberInfo>> listener);

    /**
     * This listener's payload is an ApiCallback<Boolean> rather than plain data.
     */
    void set2FAActionListener(ActionListener<ApiCallback<Boolean>> listener);

    void setOnTransactionButtonClickedActionListener(ActionListener<TransactionData> listener);

    /**
     * Holder for one extra tab passed in the list to setExtraTabs, pairing a string resource id
     * for the title with a Fragment. The title id stays 0 and the fragment stays null until their
     * setters run.
     */
    class ChatTab {
        private int titleResId;
        private Fragment fragment;

        public int getTitleResId() {
            return titleResId;
        }

        public void setTitleResId(int titleResId) {
            this.titleResId = titleResId;
        }

        public Fragment getFragment() {
            return fragment;
        }

        public void setFragment(Fragment fragment) {
            this.fragment = fragment;
        }

    }

}
