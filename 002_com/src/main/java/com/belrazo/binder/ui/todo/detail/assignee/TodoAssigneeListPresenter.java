package com.belrazo.binder.ui.todo.detail.assignee;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the todo assignee list screen: what AbsAssigneeListFragment asks of it.
 */
public interface TodoAssigneeListPresenter extends MvpPresenter<TodoAssigneeListView, BinderObject> {

    void setTeamId(String teamId);

    void assignTo(BinderTodo binderTodo, UserObject userObject);
}
