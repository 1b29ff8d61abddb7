package com.belrazo.binder.ui.todo.detail.assignee;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * View of the todo assignee list screen: what its presenter asks of it.
 */
public interface TodoAssigneeListView extends MvpView {

    void showUsers(List<UserObject> users);
}
