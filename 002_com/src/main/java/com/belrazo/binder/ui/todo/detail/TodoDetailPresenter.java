package com.belrazo.binder.ui.todo.detail;

import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the todo detail screen: what TodoDetailFragment asks of it.
 */
public interface TodoDetailPresenter extends MvpPresenter<TodoDetailView, BinderTodo> {

    void setStartFromTag(int tag);

    void setDueDate(long time);

    void deleteAttachment(BinderReference feedAttachment);

    void completeTodo(boolean isCompleted);

    void flagTodo(boolean isFlag);

    void onDeleteClick();

    void deleteTodo();

    void onCopyOrMove(boolean moveAfterCopy);

    void setRemindMe(long time);

    void updateName(String name);
}
