package com.belrazo.binder.ui.todo.list;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the todo list screen: what TodoListFragment asks of it.
 */
public interface TodoListPresenter extends MvpPresenter<TodoListView, UserBinder> {

    void completeTodo(AbsTodo todo, boolean isCompleted);

    void flagTodo(AbsTodo todo, boolean isFlag);

    void reorderTodo(AbsTodo todo, AbsTodo resultTodo);

    void onTodoClicked(AbsTodo todo);

    void onTodoDetailClosed();

    boolean canWrite();
}
