package com.belrazo.binder.ui.chat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpPresenter;

import java.util.List;

public interface ChatPresenter extends MvpPresenter<ChatView, UserBinder> {

    boolean hasAddFile();

    /**
     * The feed must be non-null, as the annotation requires.
     */
    void cancelUploading(@NonNull BinderFeed f);

    /**
     * Carries an offline key and time with the text, plus tokens for the feed and files the
     * comment refers to.
     */
    void createCommentOffline(String text, String offlineKey, long offlineTime, String feedToken, List<String> fileTokens);

    void updateCommentOffline(@NonNull BinderFeed f, String text, List<String> fileTokens);

    void reloadMentionList();

    void setVoiceButtonHold(boolean hold);

    void createVoiceMessageFeed(String voiceMessageFileName);

    void createWebAppToken(BinderFeed feed);

    /**
     * The respond feed, file token, duration and offline key travel together, so a recorded voice
     * message can be sent as a reply.
     */
    void sendVoiceMessage(BinderFeed respond, String fileToken, long duration, String offlineKey);

    void requestBinderEmailAddress();

    void uploadOpenInFiles(UserBinder binder);

    void fetchPublicViewUrlForShare(BinderFeed feed, BinderResource resource);

    /**
     * Both the feed and the binder are required to be non-null, and mid selects the meet
     * recording.
     */
    void fetchMeetRecordUrlForShare(@NonNull BinderFeed feed, @NonNull UserBinder b, long mid);

    void createTodo(String name, String feedToken, List<String> fileTokens);

    void addToDoWithFeedResource(BinderFeed feed, String todoId, List<String> todoIds);

    void requestFilePublicViewUrlForShare(BinderFile cachedBinderFile, List<BinderPage> pageList);

    void deletePageFeed(BinderFeed feed);

    void updatePageComment(BinderFeed f, String text, List<String> files);

    void deletePageComment(BinderFeed f);

    void deleteFlowAttachment(BinderFeed f);

    void deleteFlowComment(BinderFeed f);

    void deleteSignatureFile(BinderFeed feed);

    void deleteTodoAttachment(BinderFeed f);

    void deleteTodoComment(BinderFeed f);

    void deletePureTodo(@NonNull BinderFeed f);

    /**
     * The sysMsg flag lets a caller mark the feed as a system message when deleting it.
     */
    void deleteFeed(@NonNull BinderFeed item, boolean sysMsg);

    void updateFlowComment(BinderFeed f, String comment, List<String> fileTokens);

    void updateTodoComment(BinderFeed f, String comment, List<String> fileTokens);

    void setFlowBookmark(BinderFlow flow, boolean bookmark);

    void setFavorite(@NonNull BinderFeed feed, boolean favorite);

    /**
     * Two overloads are declared: this one takes a list of pages and a choice of whether to
     * include annotations, and the next takes a single resource.
     */
    void requestDownloadUrl(String resId, List<BinderPage> pages, boolean withAnnotations);

    void requestDownloadUrl(String resId, BinderResource res);

    void botPostBack(BinderFeed message, String value, String postback, String command, String postbackId);

    void setSendNotificationOff(boolean sendNotificationOff);

    void sendTypeIndication();

    void setForwardTodo(BinderTodo todo);

    void setCopiedFeed(BinderFeed feed);

    void setCopiedFiles(List<BinderFile> files);

    boolean isDelegateOrOwner();

    boolean ownerHasDelegate();

    /**
     * The feed timestamp is nullable, so a caller may set only the board id.
     */
    void setEntityBase(String boardId, @Nullable Long feedTimestamp);

    void reloadFeeds();

    void loadMoreFeeds(boolean down);

    /**
     * The fuller overload adds a boxed limit, which may be null, and a changed flag.
     * ChatView.onLoadMoreData also receives a changed flag.
     */
    void loadMoreFeeds(boolean down, Integer limit, boolean changed);

    void preScrollToNewMessage();

    boolean isLoadNewest();

    boolean isBinderUpToDate();

    boolean isPublicConversation();

    void updateDescription(String desc);

    void clearUnreadMessages();

    /**
     * Both share handlers return a boolean result to their caller, one for the success data and
     * one for an error code and message.
     */
    boolean handleShareResource(String address, String user, String comment);

    boolean handleShareResourceFailed(int errorCode, String errorMsg);

    boolean handleAddButtonClick();

    boolean handleUserProfile(BinderMember member);

    boolean hasCopyMoveToAnotherBinder();

    void joinMeet(UserBinder b);

    void startScheduledMeet(UserBinder b);

    boolean canWrite();

    void createUrlFile(String url, BinderFolder fid, String title);

    void createBinderTodoWithMessage(String message, List<String> files);

    void initateVoiceCall(BinderMember member);

    void setFront(boolean front);
}
