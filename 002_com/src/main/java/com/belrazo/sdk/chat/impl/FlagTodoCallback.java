package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class FlagTodoCallback implements ApiCallback<BinderObject> {
    final ApiCallback callback;
    final AbsTodo todo;
    final TodoProfileInteractor interactor;
    final boolean isFlagged;
    final BaseToDoRepo repo;

    FlagTodoCallback(BaseToDoRepo baseToDoRepo, ApiCallback apiCallback, AbsTodo appTodo, TodoProfileInteractor todoProfileInteractor, boolean isFlagged) {
        this.repo = baseToDoRepo;
        callback = apiCallback;
        todo = appTodo;
        interactor = todoProfileInteractor;
        this.isFlagged = isFlagged;
    }

    @Override
    public void onCompleted(BinderObject binder) {
        FlagTodoInteractorCallback flagTodoInteractorCallback = new FlagTodoInteractorCallback(this);
        if (todo instanceof BinderTodo) {
            BinderTodo binderTodo = (BinderTodo) todo;
            interactor.init(binderTodo, null);
            interactor.markFlagged(isFlagged, flagTodoInteractorCallback);
        } else {
            // Anything that is not a plain todo is handled as a binder flow
            BinderFlow binderFlow = (BinderFlow) (Object) todo;
            repo.binderFlowInteractor.init(binderFlow, null, null, null, null);
            // Sends the flow's current name and note, with null as the second argument, along with
            // the new flag value.
            repo.binderFlowInteractor.update(binderFlow.getName(), null, binderFlow.getNote(), isFlagged, flagTodoInteractorCallback);
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e(BaseToDoRepo.TAG, "flagTodo: loadBinder onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
        int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        String sdkErrorMsg = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode);
        callback.onError(sdkErrorCode, sdkErrorMsg);
    }
}
