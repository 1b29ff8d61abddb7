package com.belrazo.binder.ui.highlights.mention;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * View of the mention me screen: what its presenter asks of it.
 */
public interface MentionMeView extends MvpView {

    void hideRefreshIndicator();

    void notifyItemsCreated(List<BinderFeed> bfs);

    void notifyItemsDeleted(List<BinderFeed> bfs, boolean removeItem);

    void notifyItemsUpdated(List<BinderFeed> bfs);

    void openBinder(UserBinder userBinder, BinderFeed feed);

    void openFlow(BinderFlow flow);

    void openTodoDetail(BinderTodo todo);

    void setListData(List<BinderFeed> data);

    void showFeedDeletedAlert(BinderFeed feed, boolean needRemove);

    void showNewActivitiesLayout(boolean showNewActivitiesLayout);
}
