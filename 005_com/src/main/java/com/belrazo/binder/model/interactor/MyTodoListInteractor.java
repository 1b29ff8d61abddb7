package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.AbsTodo;

import java.util.List;

/**
 * init() sets up the instance before either retrieve method is used.
 */
public interface MyTodoListInteractor extends Interactor {
    public void init();

    public void retrieveTodoList(Callback<List<AbsTodo>> callback);

    public void retrieveCreateByMeTodoList(Callback<List<AbsTodo>> callback);
}
