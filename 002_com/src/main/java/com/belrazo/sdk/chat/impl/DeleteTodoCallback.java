package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class DeleteTodoCallback implements ApiCallback<BinderObject> {
    final ApiCallback callback;
    final AbsTodo todo;
    final TodoProfileInteractor interactor;
    final BaseToDoRepo repo;

    DeleteTodoCallback(BaseToDoRepo baseToDoRepo, ApiCallback apiCallback, AbsTodo binderTodo, TodoProfileInteractor todoProfileInteractor) {
        this.repo = baseToDoRepo;
        callback = apiCallback;
        todo = binderTodo;
        interactor = todoProfileInteractor;
    }

    @Override
    public void onCompleted(BinderObject binder) {
        DeleteTodoInteractorCallback deleteTodoInteractorCallback = new DeleteTodoInteractorCallback(this);
        if (todo instanceof BinderTodo) {
            BinderTodo binderTodo = (BinderTodo) todo;
            interactor.init(binderTodo, null);
            interactor.deleteTodo(deleteTodoInteractorCallback);
        } else {
            // If the binder interactor is null, as after the repo's cleanup(), nothing is deleted
            // and the caller's callback is not called.
            if (repo.getBinderInteractor() != null) {
                repo.getBinderInteractor().deleteTodo((BinderFlow) (Object) todo, deleteTodoInteractorCallback);
            }
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e(BaseToDoRepo.TAG, "deleteTodo: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
        int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        String sdkErrorMsg = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode);
        callback.onError(sdkErrorCode, sdkErrorMsg);
    }
}
