package com.belrazo.binder.ui.highlights.todo;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the flow todos screen: what FlowTodosFragment asks of it.
 */
public interface FlowTodosPresenter extends MvpPresenter<FlowTodosView, Void> {

    void reload();

    void cleanupBinderInteractor();

    void preOpenBinder(AbsTodo todo);

    void preOpenTodoDetail(BinderTodo todo);
}
