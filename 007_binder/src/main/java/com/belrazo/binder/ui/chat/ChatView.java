/*
 * Defines the calls a presenter uses to push chat state into the screen: the full feed list,
 * added, updated and deleted feeds, member lists and typing status, and the results of requests
 * for public view links, copy or move, and download links. Most requests report back through a
 * success method and a failure method carrying a code and message.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

public interface ChatView extends MvpView {
    /**
     * update customed feeds to list data source from binder model
     */
    void setListItems(List<BinderFeed> listItems);

    /**
     * refresh send chat button state
     */
    void refreshSendChatUI(boolean isShowAttachView);


    void refreshBinderMembers(List<BinderMember> itemList);

    /**
     * Delivers the short link and its code for the page, together with a message.
     */
    void onPageRequestPublicViewUrlSuccess(BinderFeed feed, String tinyUrl, String tinyCode, String message);

    void onPageRequestPublicViewUrlFailed(int code, String message);

    void showBinderEmail(String email);

    void notifyItemsAdded(List<BinderFeed> addedItems);

    void notifyItemsUpdated(List<BinderFeed> updatedItems);

    void notifyItemsDeleted(List<BinderFeed> deletedItems);

    void startRecording(BinderFeed updatedItems);

    void onResourceRequestPublicViewUrlSuccess(BinderFeed resource, String tinyUrl, String tinyCode, String message);

    void onResourceRequestPublicViewUrlFailed(int code, String message);

    /**
     * Copy and move both report here; isMove tells which one finished.
     */
    void onCopyFeedResourceSuccess(UserBinder binder, boolean isMove);

    void onCopyFeedResourceFailed();

    void addPageButtonClicked();

    void onRequestDownloadUrlSuccess(String downloadUrl, String fileName);

    void onRequestDownloadUrlFailed(int code, String message);

    void scrollToFeed(BinderFeed feed);

    /**
     * Carries the member who is typing and a timestamp for that event.
     */
    void updateTypingIndicator(BinderMember member, long timestamp);
    /**
     * Meant to be called in pairs around loading more items, adding and then removing the footer.
     */
    void addLoadingFootView();
    void removeLoadingFootView();

    void updateListUI();

    void notifyListDataChanged();

    void navigateToBotAutoLink(String url);

    void showWebViewTokenErrorMsg();

    void navigateToMeet(final String meetId);
}
