package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyTodoListInteractor;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.chat.repo.MyTodoRepo;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MyTodoRepoImpl extends BaseToDoRepo implements MyTodoRepo {

    private static final String TAG = "MyTodoRepoImpl";
    public MyTodoRepoImpl() {
    }

    @Override
    public List<Todo> getAssignToMeTodos() {
        Log.i(TAG, "getAssignToMeTodos() called");
        List<Todo> todos = new ArrayList<>();
        MyTodoListInteractor mMyTodoListInteractor = InteractorFactory.getInstance().makeMyTodoListInteractor();
        // A new interactor is created and initialised on every call, and none is kept between
        // calls.
        mMyTodoListInteractor.init();
        // The callback appends into the same list object that is returned below, so the caller
        // sees only the items onCompleted has added. On error nothing is added and the list stays
        // empty.
        mMyTodoListInteractor.retrieveTodoList(new Interactor.Callback<List<AbsTodo>>() {
            @Override
            public void onCompleted(List<AbsTodo> AbsTodos) {
                for (AbsTodo todo:AbsTodos) {
                    todos.add(new TodoImpl(todo));
                }

            }

            @Override
            public void onError(int errorCode, String msg) {
                Log.e(TAG, "getAssignToMeTodos: onError() called with: errorCode = {}, message = {}", errorCode, msg);
            }
        });
        Log.i(TAG, "getAssignToMeTodos() returned: " + todos);
        return todos;
    }
}
