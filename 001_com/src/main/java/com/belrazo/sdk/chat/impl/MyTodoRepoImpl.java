package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyTodoListInteractor;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.chat.repo.MyTodoRepo;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MyTodoRepoImpl extends BaseToDoRepo implements MyTodoRepo {
    private static final String LOG_TAG = MyTodoRepoImpl.class.getSimpleName();

    @Override
    public List<Todo> getAssignToMeTodos() {
        Log.i(LOG_TAG, "getAssignToMeTodos() called");
        // Declared final so the anonymous callback can add to it; this same list instance is what
        // the method returns.
        final List<Todo> todos = new ArrayList<>();
        MyTodoListInteractor myTodoListInteractor = InteractorFactory.getInstance().makeMyTodoListInteractor();
        // init is called on the new interactor before retrieveTodoList.
        myTodoListInteractor.init();
        myTodoListInteractor.retrieveTodoList(new Interactor.Callback<List<BinderTodo>>() {
            @Override
            public void onCompleted(List<BinderTodo> binderTodos) {
                for (BinderTodo binderTodo : binderTodos) {
                    todos.add(new TodoImpl(binderTodo));
                }
            }

            @Override
            public void onError(int errorCode, String s) {
                // On error nothing is added to the list and the failure is only logged.
                Log.e(LOG_TAG, "getAssignToMeTodos: onError() called with: errorCode = {}, message = {}", errorCode, s);
            }
        });
        Log.i(LOG_TAG, "getAssignToMeTodos() returned: " + todos);
        return todos;
    }
}
