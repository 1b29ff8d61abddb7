package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.interactor.BinderFlowInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.util.Log;

public class BaseToDoRepo {
    final static String TAG = MyTodoRepoImpl.class.getSimpleName();
    BinderInteractor binderInteractor =
            InteractorFactory.getInstance().makeBinderInteractor();

    protected BinderFlowInteractor binderFlowInteractor =
        InteractorFactory.getInstance().makeBinderFlowInteractor();

    BinderInteractor getBinderInteractor() {
        return binderInteractor;
    }

    public void flagTodo(Todo todo, boolean isFlagged, ApiCallback<Void> apiCallback) {
        Log.i(TAG, "flagTodo() called with: isFlagged = {}, apiCallback = {}", isFlagged, apiCallback);

        TodoProfileInteractor todoProfileInteractor = InteractorFactory.getInstance().makeTodoProfileInteractor();

        final AbsTodo appTodo = ((TodoImpl) todo).getAbsTodo();

        FlagTodoCallback flagTodoCallback = new FlagTodoCallback(this, apiCallback, appTodo, todoProfileInteractor, isFlagged);
        UserBinderUtils.loadBinder(binderInteractor, todo.getChat().getId(), flagTodoCallback);
    }


    public void completeTodo(Todo todo, boolean isCompleted, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "completeTodo() called with: isCompleted = {}, apiCallback = {}", isCompleted, apiCallback);

        TodoProfileInteractor todoProfileInteractor = InteractorFactory.getInstance().makeTodoProfileInteractor();

        final AbsTodo binderTodo = ((TodoImpl) todo).getAbsTodo();

        CompleteTodoCallback callback = new CompleteTodoCallback(this, apiCallback, binderTodo, todoProfileInteractor, isCompleted);
        UserBinderUtils.loadBinder(binderInteractor, todo.getChat().getId(), callback);
    }

    public void deleteTodo(Todo todo, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "deleteTodo() called with apiCallback = {}", apiCallback);

        TodoProfileInteractor  todoProfileInteractor = InteractorFactory.getInstance().makeTodoProfileInteractor();

        final AbsTodo binderTodo = ((TodoImpl) todo).getAbsTodo();

        DeleteTodoCallback callback = new DeleteTodoCallback(this, apiCallback, binderTodo, todoProfileInteractor);
        UserBinderUtils.loadBinder(binderInteractor, todo.getChat().getId(), callback);
    }

    /**
     * Each interactor is cleaned and then nulled, so a second call does nothing.
     * DeleteTodoCallback checks the binder interactor for null before using it.
     */
    public void cleanup() {
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }

        if (binderFlowInteractor != null) {
            binderFlowInteractor.cleanup();
            binderFlowInteractor = null;
        }
    }

}
