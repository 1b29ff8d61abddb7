/*
 * Holds the configuration and the host-supplied listeners for one Chat, and turns that chat into a
 * BinderFragment. The constructor registers the controller in ActionListenerManager under the chat
 * id and the key "ChatController", and cleanup removes that same entry. createChatFragment builds
 * the fragment from the chat's UserBinder and keeps a reference to it. scrollToFeed, openTodo,
 * openPage and closeTodoDetail forward to that fragment and do nothing until it exists. switchTab
 * must be called before createChatFragment to affect the starting tab.
 */
package com.belrazo.sdk.chat.impl;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.conversation.BinderFragment;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.controller.ChatController;
import com.belrazo.sdk.chat.model.ChangedChatMemberInfo;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.sdk.chat.model.UploadFilesData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import java.util.List;

import org.parceler.Parcels;

public class ChatControllerImpl implements ChatController {
    private static final String logTag = "ChatControllerImpl";
    /**
     * Must be non-null, because the constructor calls getId on it.
     */
    private final Chat chat;
    private ChatConfig chatConfig;
    /**
     * Read only when createChatFragment builds the arguments, so changing it later does not move a
     * fragment that already exists.
     */
    private int tabIndex = 0; // tab to jump to when the chat fragment is created; 0..2
    /**
     * The most recently created fragment. It is null before createChatFragment runs and after
     * cleanup, and the navigation methods check it for that.
     */
    private BinderFragment binderFragment;
    private EventListener<Chat> copyFileEventListener;
    private EventListener<Chat> moveFileEventListener;
    private ActionListener<User> memberAvatarClickedActionListener;
    private ActionListener<User> memberAvatarLongClickedActionListener;
    private ActionListener<ShareData> shareActionListener;
    private ActionListener<Void> addFilesActionListener;
    private ActionListener<Void> moreFilesActionListener;
    private EventListener<Void> onChatDeletedEventListener;
    private EventListener<Void> onUserStorageExceededEventListener;
    private EventListener<Long> onMessageHistoryBeyondPermissionEventListener;
    private ActionListener<Todo> openTodoActionListener;
    private ActionListener<Meet> joinMeetActionListener;
    private ChatMessageTextFilter chatMessageTextFilter;
    private EventListener<UploadFilesData> uploadFilesDataEventListener;
    private EventListener<List<ChangedChatMemberInfo>> onMembersChangedEventListener;
    private ActionListener<ApiCallback<Boolean>> twoFAActionListener;
    private ActionListener<TransactionData> onTransactionButtonClickedActionListener;
    private ActionListener<User> onMissedCallClickedActionListener;
    private ActionListener<Meet> editMeetActionListener;
    /**
     * Stored as the same list reference the caller passed in; only setExtraTabs, getExtraTabs and
     * cleanup touch it here.
     */
    private List<ChatTab> extraTabs;

    public ChatControllerImpl(Chat chat) {
        this.chat = chat;
        // The pair of chat id and "ChatController" is the lookup key; cleanup must remove with
        // exactly the same pair.
        ActionListenerManager.getInstance().putObject(chat.getId(), "ChatController", this);
    }

    @Override
    public Fragment createChatFragment() {
        Log.i(logTag, "createChatFragment() called");
        if (chat == null) {
            Log.i(logTag, "Chat item is null!");
            return null;
        }

        // Assumes the chat is a ChatImpl; any other Chat implementation makes this cast throw
        // ClassCastException.
        final UserBinder userBinder = ((ChatImpl) chat).getUserBinder();
        if (userBinder == null) {
            Log.e(logTag, "createChatFragment: can't find UserBinder.");
            return null;
        }
        final Bundle args = new Bundle();
        final UserBinderVO userBinderVO = new UserBinderVO();
        // The binder is copied into a UserBinderVO so that Parcels.wrap can turn it into a
        // Parcelable for the Bundle.
        userBinderVO.copyFrom(userBinder);
        args.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
        // Passes the tab index stored at this moment, for example 2 if switchTab(2) ran earlier,
        // otherwise the default 0.
        args.putInt("arg_jump_to_tab", tabIndex);
        // Each call makes a new fragment and replaces the reference, so only the newest fragment
        // receives later navigation calls.
        binderFragment = new BinderFragment();
        binderFragment.setArguments(args);
        Log.i(logTag, "createChatFragment() returned: " + binderFragment);
        return binderFragment;
    }

    @Override
    public void setExtraTabs(List<ChatTab> tabs) {
        this.extraTabs = tabs;
    }

    @Override
    public void switchTab(int tabIndex) {
        Log.i(logTag, "switchTab() called with: tabIndex = {}", tabIndex);
        // Only 0, 1 and 2 are accepted. A call such as switchTab(3) or switchTab(-1) is ignored
        // and keeps the previous index.
        if (tabIndex > 2 || tabIndex < 0) {
            return;
        }
        this.tabIndex = tabIndex;
    }

    @Override
    public void scrollToFeed(String feedId) {
        Log.i(logTag, "scrollToFeed() called with: feedId = {}", feedId);
        // Before createChatFragment, or after cleanup, the request is logged and dropped rather
        // than queued.
        if (binderFragment == null) {
            Log.i(logTag, "scrollToFeed(), BinderFragment is null");
            return;
        }
        binderFragment.scrollToFeed(feedId);
    }

    @Override
    public void openTodo(String todoId) {
        Log.i(logTag, "openTodo() called with: todoId = {}", todoId);
        if (binderFragment == null) {
            Log.i(logTag, "openTodo(), BinderFragment is null");
            return;
        }
        binderFragment.openTodo(todoId);
    }

    @Override
    public void openPage(String pageId) {
        Log.i(logTag, "openPage() called with: pageId = {}", pageId);
        // Same guard: with no fragment the page id is dropped.
        if (binderFragment == null) {
            Log.i(logTag, "openPage(), BinderFragment is null");
            return;
        }
        binderFragment.openPage(pageId);
    }

    @Override
    public void cleanup() {
        // Resets the config and the listeners through their setters, so each getter below returns
        // null afterwards.
        setChatConfig(null);
        setCopyFileEventListener(null);
        setMoveFileEventListener(null);
        setAddFilesActionListener(null);
        setMemberAvatarClickedActionListener(null);
        setMemberAvatarLongClickedActionListener(null);
        setMoreFilesActionListener(null);
        setShareActionListener(null);
        setOnChatDeletedEventListener(null);
        setOnMessageHistoryBeyondPermissionEventListener(null);
        setOnUserStorageExceededEventListener(null);
        setOpenTodoActionListener(null);
        setJoinMeetActionListener(null);
        setChatMessageTextFilter(null);
        setUploadFilesDataEventListener(null);
        set2FAActionListener(null);
        setOnMembersChangedEventListener(null);
        setOnTransactionButtonClickedActionListener(null);
        setOnMissedCallClickedActionListener(null);
        // Removes the registration made in the constructor, so the manager no longer returns this
        // controller for the chat id.
        ActionListenerManager.getInstance().removeObject(chat.getId(), "ChatController");
        // After this, the navigation methods become no-ops and closeTodoDetail returns false until
        // a new fragment is created.
        this.binderFragment = null;
        this.extraTabs = null;
    }

    @Override
    public void setChatConfig(ChatConfig config) {
        this.chatConfig = config;
    }

    @Override
    public boolean closeTodoDetail() {
        // Returns the fragment's own answer when a fragment exists, and false when there is none
        // to close.
        if (binderFragment != null) {
            return binderFragment.closeTodoDetail();
        }
        return false;
    }

    @Override
    public void setCopyFileEventListener(EventListener<Chat> copyFileEventListener) {
        this.copyFileEventListener = copyFileEventListener;
    }

    @Override
    public void setMoveFileEventListener(EventListener<Chat> moveFileEventListener) {
        this.moveFileEventListener = moveFileEventListener;
    }

    @Override
    public void setMemberAvatarClickedActionListener(ActionListener<User> memberAvatarClickedActionListener) {
        this.memberAvatarClickedActionListener = memberAvatarClickedActionListener;
    }

    @Override
    public void setMemberAvatarLongClickedActionListener(ActionListener<User> memberAvatarLongClickedActionListener) {
        this.memberAvatarLongClickedActionListener = memberAvatarLongClickedActionListener;
    }

    @Override
    public void setShareActionListener(ActionListener<ShareData> shareActionListener){
        this.shareActionListener = shareActionListener;
    }

    @Override
    public void setAddFilesActionListener(ActionListener<Void> addFilesActionListener) {
        this.addFilesActionListener = addFilesActionListener;
    }

    @Override
    public void setMoreFilesActionListener(ActionListener<Void> moreFilesActionListener) {
        this.moreFilesActionListener = moreFilesActionListener;
    }

    @Override
    public void setOpenTodoActionListener(ActionListener<Todo> openTodoActionListener) {
        this.openTodoActionListener = openTodoActionListener;
    }

    @Override
    public void setOnChatDeletedEventListener(EventListener<Void> onChatDeleteEventListener) {
        this.onChatDeletedEventListener = onChatDeleteEventListener;
    }

    @Override
    public void setOnUserStorageExceededEventListener(EventListener<Void> onUserStorageExceededEventListener) {
        this.onUserStorageExceededEventListener = onUserStorageExceededEventListener;
    }

    @Override
    public void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> onMessageHistoryBeyondPermissionEventListener) {
        this.onMessageHistoryBeyondPermissionEventListener = onMessageHistoryBeyondPermissionEventListener;
    }

    @Override
    public void setJoinMeetActionListener(ActionListener<Meet> joinMeetActionListener) {
        this.joinMeetActionListener = joinMeetActionListener;
    }

    @Override
    public void setOnMissedCallClickedActionListener(ActionListener<User> onMissedCallClickedActionListener) {
        this.onMissedCallClickedActionListener = onMissedCallClickedActionListener;
    }

    @Override
    public void setChatMessageTextFilter(final ChatMessageTextFilter chatMessageTextFilter) {
        this.chatMessageTextFilter = chatMessageTextFilter;
    }

    @Override
    public void setUploadFilesDataEventListener(EventListener<UploadFilesData> uploadFilesDataEventListener) {
        this.uploadFilesDataEventListener = uploadFilesDataEventListener;
    }

    @Override
    public void setOnMembersChangedEventListener(EventListener<List<ChangedChatMemberInfo>> onMembersChangedEventListener) {
        this.onMembersChangedEventListener = onMembersChangedEventListener;
    }

    /**
     * Stored under the field twoFAActionListener and read back through get2FAActionListener.
     */
    @Override
    public void set2FAActionListener(ActionListener<ApiCallback<Boolean>> twofaActionListener) {
        this.twoFAActionListener = twofaActionListener;
    }

    @Override
    @Deprecated
    public void setOnTransactionButtonClickedActionListener(ActionListener<TransactionData> onTransactionButtonClickedActionListener) {
        this.onTransactionButtonClickedActionListener = onTransactionButtonClickedActionListener;
    }

    /**
     * The getters return the stored values unchanged, or null when nothing has been set or cleanup
     * has run.
     */
    public ChatConfig getChatConfig() {
        return chatConfig;
    }

    public EventListener<Chat> getCopyFileEventListener() {
        return copyFileEventListener;
    }

    public EventListener<Chat> getMoveFileEventListener() {
        return moveFileEventListener;
    }

    public ActionListener<User> getMemberAvatarClickedActionListener() {
        return memberAvatarClickedActionListener;
    }

    public ActionListener<User> getMemberAvatarLongClickedActionListener() {
        return memberAvatarLongClickedActionListener;
    }

    public ActionListener<ShareData> getShareActionListener() {
        return shareActionListener;
    }

    public ActionListener<Void> getAddFilesActionListener() {
        return addFilesActionListener;
    }

    public ActionListener<Void> getMoreFilesActionListener() {
        return moreFilesActionListener;
    }

    /**
     * Its name differs from the setter, setOnChatDeletedEventListener, but it returns the value
     * that setter stored.
     */
    public EventListener<Void> getOnChatDeleteEventListener() {
        return onChatDeletedEventListener;
    }

    public EventListener<Void> getOnUserStorageExceededEventListener() {
        return onUserStorageExceededEventListener;
    }

    public EventListener<Long> getOnMessageHistoryBeyondPermissionEventListener() {
        return onMessageHistoryBeyondPermissionEventListener;
    }

    public ActionListener<Todo> getOpenTodoActionListener() {
        return openTodoActionListener;
    }

    public ActionListener<Meet> getJoinMeetActionListener() {
        return joinMeetActionListener;
    }

    /**
     * Its name differs from the setter, setChatMessageTextFilter, but it returns the same filter.
     */
    public ChatMessageTextFilter getChatMessageFilter() {
        return chatMessageTextFilter;
    }

    public EventListener<UploadFilesData> getUploadFilesDataEventListener() {
        return uploadFilesDataEventListener;
    }

    public ActionListener<ApiCallback<Boolean>> get2FAActionListener() {
        return twoFAActionListener;
    }

    public EventListener<List<ChangedChatMemberInfo>> getOnMembersChangedEventListener() {
        return onMembersChangedEventListener;
    }

    @Deprecated
    public ActionListener<TransactionData> getOnTransactionButtonClickedListener() {
        return onTransactionButtonClickedActionListener;
    }

    /**
     * Returns the listener stored by setOnMissedCallClickedActionListener.
     */
    public ActionListener<User> getOnMissedCallClickedListener() {
        return onMissedCallClickedActionListener;
    }

    public ActionListener<Meet> getEditMeetActionListener() {
        return editMeetActionListener;
    }

    /**
     * Replaces any earlier edit-meet listener; null is accepted and stored as is.
     */
    public void setEditMeetActionListener(ActionListener<Meet> editMeetActionListener) {
        this.editMeetActionListener = editMeetActionListener;
    }

    /**
     * Returns the same list object passed to setExtraTabs, or null if none was set or cleanup has
     * run.
     */
    public List<ChatTab> getExtraTabs() {
        return extraTabs;
    }
}
