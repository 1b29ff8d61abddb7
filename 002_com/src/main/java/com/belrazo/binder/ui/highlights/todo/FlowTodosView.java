package com.belrazo.binder.ui.highlights.todo;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * View of the flow todos screen: what its presenter asks of it.
 */
public interface FlowTodosView extends MvpView {

    void hideRefreshIndicator();

    void openBinder(UserBinder userBinder, BinderFeed feed);

    void openTodoDetail(BinderTodo binderTodo);

    void setListData(List<AbsTodo> todos);

    void showFeedDeletedAlert();
}
