package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class CompleteTodoCallback implements ApiCallback<BinderObject> {
    /**
     * The caller's callback. CompleteTodoInteractorCallback reads it through this field to report
     * the final result.
     */
    final ApiCallback callback;
    final AbsTodo todo;
    final TodoProfileInteractor interactor;
    final boolean isCompleted;
    final BaseToDoRepo repo;

    CompleteTodoCallback(BaseToDoRepo baseToDoRepo, ApiCallback apiCallback, AbsTodo binderTodo, TodoProfileInteractor todoProfileInteractor, boolean isCompleted) {
        this.repo = baseToDoRepo;
        callback = apiCallback;
        todo = binderTodo;
        interactor = todoProfileInteractor;
        this.isCompleted = isCompleted;
    }

    @Override
    public void onCompleted(BinderObject binder) {
        CompleteTodoInteractorCallback completeTodoInteractorCallback = new CompleteTodoInteractorCallback(this);
        if (todo instanceof BinderTodo) {
            BinderTodo binderTodo = (BinderTodo) todo;
            interactor.init(binderTodo, null);
            interactor.markCompleted(isCompleted, completeTodoInteractorCallback);
        } else {
            // Anything that is not a plain todo is handled as a binder flow
            BinderFlow binderFlow = (BinderFlow) (Object) todo;
            // Uses the repo's shared flow interactor, which is initialised here with this flow
            // before setCompleted().
            repo.binderFlowInteractor.init(binderFlow, null, null, null, null);
            repo.binderFlowInteractor.setCompleted(isCompleted, completeTodoInteractorCallback);
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e(BaseToDoRepo.TAG, "completeTodo: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
        int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        String sdkErrorMsg = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode);
        callback.onError(sdkErrorCode, sdkErrorMsg);
    }
}
