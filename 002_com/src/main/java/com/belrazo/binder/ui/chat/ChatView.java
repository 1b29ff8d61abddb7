/*
 * Callbacks a chat screen implements for its presenter. They replace or change the feed list,
 * report the results of share and download URL requests as success and failure pairs (failures
 * carry an error code and message), and update scrolling, typing, pending-count and badge
 * indicators.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

public interface ChatView extends MvpView {
    void setListItems(List<BinderFeed> feeds);

    void refreshSendChatUI(boolean valid, boolean hasAttachments);

    void reloadBots(List<Bot> bots);

    void reloadBinderMembers(List<BinderMember> contacts);

    void showBinderEmail(String email);

    void onPageRequestPublicViewUrlSuccess(BinderFile file, List<BinderPage> pages, String pin, String pinUrl, String fileUrl);

    void onPageRequestPublicViewUrlFailed(int error, String message);

    /**
     * The scroll flag lets the caller decide whether adding items should also move the list.
     */
    void notifyItemsAdded(List<BinderFeed> feeds, boolean scroll);

    void notifyItemsUpdated(List<BinderFeed> feeds);

    void notifyItemsDeleted(List<BinderFeed> feeds);

    void startRecording(BinderFeed respond);

    void onResourceRequestPublicViewUrlSuccess(BinderFeed feed, String pin, String pinUrl, String fileUrl);

    void onResourceRequestPublicViewUrlFailed(int error, String message);

    void onCopyFeedResourceSuccess(UserBinder binder, boolean move);

    void onCopyFeedResourceFailed();

    void addPageButtonClicked();

    void onRequestDownloadUrlSuccess(String url, String name);

    void onRequestDownloadUrlFailed(int error, String message);

    /**
     * Takes an entity rather than a feed, together with a boolean named index.
     */
    void scrollToFeed(EntityBase e, boolean index);

    void updateTypingIndicator(BinderMember member, long timestamp);

    void navigateToMeet(String meetId);

    void addLoadingFootView();

    void removeLoadingFootView();

    void notifyListDataChanged();

    void showPendingInvites(int numTasks);

    void showPendingDocuments(int totalCount);

    void showPendingTransactions(int totalCount);

    void navigateToBotAutoLink(String link);

    void onUserEnterBinder(BinderInteractor.ReadStatus status);

    /**
     * One of the two boolean queries in this interface, alongside isLastPosition's sibling
     * isPublic checks on the presenter side, that the view answers itself.
     */
    boolean isLastPosition();

    /**
     * The ascend flag gives the direction of the loaded page, and changed is passed through from
     * the loadMoreFeeds call.
     */
    void onLoadMoreData(List<BinderFeed> response, boolean ascend, boolean changed);

    void showNewMessageBadge(boolean show, int count);

    void scrollToBottom();

    void setTargetFeed(BinderFeed feed);

    void updateListUI();

    void onUserRelationPending(boolean pending);
}
