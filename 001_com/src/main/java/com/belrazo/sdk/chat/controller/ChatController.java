package com.belrazo.sdk.chat.controller;

import android.support.v4.app.Fragment;

import com.belrazo.sdk.chat.model.ChangedChatMemberInfo;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.chat.model.UploadFilesData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.BaseController;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;

import java.util.List;

/**
 * This is the chat controller, it can create chat fragment on UI of caller APP,
 * and provide it's view, callback and operations.
 */
public interface ChatController extends BaseController {
    /**
     * Tab ids for switchTab. They are plain int constants, not an enum, so the compiler accepts
     * any int; pass only one of these three.
     */
    interface TabConstants {
        int CHAT = 0;
        int FILE = 1;
        int TODO = 2;
    }

    /**
     * Interface used to filter user text message that will be sent to chat.
     * <p>
     * The developer of the chat can filter the special messages before it was send to the chat.
     */
    public interface ChatMessageTextFilter {
        /**
         * The method will be callback when the text message be sent to filter.
         *
         * @param message Original message to filter.
         * @return The filtered text message.
         */
        String filter(String message);
    }

    /**
     * Creates a new instance of chat fragment, the chat UI will be shown in this fragment,
     * this API can be called repeatedly.
     *
     * @return Chat fragment instance, which holds the chat UI.
     */
    Fragment createChatFragment();

    /**
     * Sets the tab to current tab by Tab identifier.
     *
     * @param tabIdentifier This could be {@link TabConstants#CHAT}, {@link TabConstants#FILE} or
     *                      {@link TabConstants#TODO}.
     */
    void switchTab(int tabIdentifier);

    /**
     * Scrolls the chat to the feed with the given id.
     *
     * @param nextItemId
     */
    void scrollToFeed(String nextItemId);

    /**
     * Sets the chat function config.
     *
     * @param chatConfig
     */
    void setChatConfig(ChatConfig chatConfig);

    /**
     * Closes current expanded todo item to normal item list.
     *
     * @return True if a todo item detail has been closed back to the main list.
     */
    boolean closeTodoDetail();

    /**
     * Sets the event listener for the event copying a file to the binder.
     * @param messagesActionListener The table controller will give the copied file binder after the
     *                               copy action is done.
     */
    void setCopyFileEventListener(EventListener<Chat> messagesActionListener);

    /**
     * Sets the event listener for the event moving a file to the binder.
     * @param messagesActionListener The table controller will give the moved file binder after the
     *                               move action is done.
     */
    void setMoveFileEventListener(EventListener<Chat> messagesActionListener);

    /**
     * Sets the action listener for the action click the chat member avatar.
     * @param messagesActionListener The table controller will give User instance when the avatar is clicked.
     */
    void setMemberAvatarClickedActionListener(ActionListener<User> messagesActionListener);

    /**
     * Sets the action listener for the action long click the chat member avatar.
     * @param messagesActionListener The table controller will give User instance when the avatar is long clicked.
     */
    void setMemberAvatarLongClickedActionListener(ActionListener<User> messagesActionListener);

    /**
     * Sets the action listener for the share action.
     * @param messagesActionListener
     */
    void setShareActionListener(ActionListener<ShareData> messagesActionListener);

    /**
     * Sets the action listener for the add file operation.
     * @param messagesActionListener
     */
    void setAddFilesActionListener(ActionListener<Void> messagesActionListener);

    /**
     * Sets the action listener for the get more file operation.
     * @param messagesActionListener
     */
    void setMoreFilesActionListener(ActionListener<Void> messagesActionListener);

    /**
     * Sets the action listener for the action which wants to open todo detail page.
     * @param openTodoActionListener The table controller will notify when open the todos.
     */
    void setOpenTodoActionListener(ActionListener<Todo> openTodoActionListener);

    /**
     * Sets the event listener for the chat deletion event.
     * @param onChatDeletedEventListener The message table will notify the observers about latest data.
     */
    void setOnChatDeletedEventListener(EventListener<Void> onChatDeletedEventListener);

    /**
     * Sets the event listener to listen user's storage exceed event.
     *
     * @param onUserStorageExceededEventListener The table controller will be notified while current
     *                                           user get storage exceeded error.
     */
    void setOnUserStorageExceededEventListener(EventListener<Void> onUserStorageExceededEventListener);

    /**
     * Set the event listener for the event getting message beyond permission.
     * @param onMessageHistoryBeyondPermissionEventListener The table controller will give the
     *                                                      feed time which is beyond permission.
     */
    void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> onMessageHistoryBeyondPermissionEventListener);

    /**
     * Sets the action listener for the join meeting session event.
     * @param joinMeetActionListener Caller can join meet session with this listener notification.
     */
    void setJoinMeetActionListener(ActionListener<Meet> joinMeetActionListener);

    /**
     * Sets the chat message text filter before it is sent out.
     * @param chatMessageTextFilter The listener which will notify for every user text message that is about to be sent.
     */
    void setChatMessageTextFilter(ChatMessageTextFilter chatMessageTextFilter);

    /**
     * Sets the event listener to notify user's upload files data event.
     * @param dataEventListener The UploadFilesDataEventListener instance.
     */
    void setUploadFilesDataEventListener(EventListener<UploadFilesData> dataEventListener);

    /**
     * Set the event listener to obtain the members' changed info
     * @param onActorsChangedEventListener the event listener.
     */
    void setOnMembersChangedEventListener(EventListener<List<ChangedChatMemberInfo>> onActorsChangedEventListener);


}
