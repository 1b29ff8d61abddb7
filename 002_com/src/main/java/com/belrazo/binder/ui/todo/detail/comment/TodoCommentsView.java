package com.belrazo.binder.ui.todo.detail.comment;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * View of the todo comments screen: what its presenter asks of it.
 */
public interface TodoCommentsView extends MvpView {

    void setMentionedMemberList(List<BinderMember> members);

    void showActivities(List<BinderFeed> feeds);
}
