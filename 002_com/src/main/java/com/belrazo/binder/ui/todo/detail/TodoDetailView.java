package com.belrazo.binder.ui.todo.detail;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * View of the todo detail screen: what its presenter asks of it.
 */
public interface TodoDetailView extends MvpView {

    void hideTodoDetails();

    void onViewClosed();

    void showActivities(BinderFeed lastActivity, int totalCount);

    void showBinderSelectView();

    void showDeleteConfirmDialog();

    void showReferences(List<BinderReference> references);

    void showTodoDetails(BinderTodo todo);

    void showCopySuccessMessage();

    void showMoveSuccessMessage();
}
