package com.belrazo.binder.ui.highlights.bookmark;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * View of the bookmarks screen: what its presenter asks of it.
 */
public interface BookmarksView extends MvpView {

    void hideRefreshIndicator();

    void notifyItemsCreated(List<BinderFeed> items);

    void notifyItemsDeleted(List<BinderFeed> items, boolean forceDelete);

    void notifyItemsUpdated(List<BinderFeed> items);

    void openBinder(UserBinder binder, BinderFeed feed);

    void openFlow(BinderFlow flow);

    void openTodoDetail(BinderTodo todo);

    void setListData(List<BinderFeed> items);

    void showFeedDeletedAlert(BinderFeed feed, boolean needRemove);
}
