/*
 * Contract the fragment relies on: addTodo receives every collected field plus the mentioned ids,
 * and canWrite gates the Add button.
 */
package com.belrazo.binder.ui.todo.creation;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.base.MvpPresenter;

import java.util.List;

public interface AddTodoPresenter extends MvpPresenter<AddTodoView, UserBinder> {

    void addTodo(String todoName, String todoDes, boolean important, long dueDate, UserObject assignee, long reminderDate, List<String> mentionIds);

    boolean canWrite();
}
