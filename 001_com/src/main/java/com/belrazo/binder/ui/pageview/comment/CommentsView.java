/*
 * Defines the calls a presenter makes on the comments screen: replacing the list from comments or
 * feeds, applying added, updated or deleted feeds, refreshing binder members, and confirming that
 * a voice comment was sent.
 */
package com.belrazo.binder.ui.pageview.comment;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

public interface CommentsView extends MvpView {
    void setListItemsByComments(List<BinderComment> comments);

    void setListItemsByFeeds(List<BinderFeed> activities);

    void notifyItemsAdded(List<BinderFeed> activities);

    void notifyItemsUpdated(List<BinderFeed> activities);

    void notifyItemsDeleted(List<BinderFeed> activities);

    void refreshBinderMembers(List<BinderMember> members);

    void onSendVoiceMessageSuccess();
}
