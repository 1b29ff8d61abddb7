package com.belrazo.binder.ui.todo.detail.comment;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the todo comments screen: what TodoCommentsFragment asks of it.
 */
public interface TodoCommentsPresenter extends MvpPresenter<TodoCommentsView, BinderTodo> {

    void createComment(String comment);

    void updateComment(BinderComment comment, String text);

    void deleteComment(BinderComment comment);
}
