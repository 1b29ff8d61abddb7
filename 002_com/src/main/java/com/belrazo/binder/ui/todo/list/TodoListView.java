package com.belrazo.binder.ui.todo.list;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * View of the todo list screen: what its presenter asks of it.
 */
public interface TodoListView extends MvpView {

    void openTodoDetail(AbsTodo todo);

    void showTodoList(List<AbsTodo> todoList);

    void onTodoListCreated(List<AbsTodo> todoList);

    void onTodoListUpdated(List<AbsTodo> todoList);

    void onTodoListDeleted(List<AbsTodo> todoList);

    void updateViewsAfterRoleChange(boolean viewerOrReadOnly);
}
