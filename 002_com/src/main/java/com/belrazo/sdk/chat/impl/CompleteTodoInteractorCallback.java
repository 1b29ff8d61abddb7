/*
 * Final step of completeTodo(). It passes the interactor's result to the caller's ApiCallback:
 * null on success, and on failure the interactor code converted to an SDK code, with a message
 * derived from that SDK code.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class CompleteTodoInteractorCallback implements Interactor.Callback<Void> {
    final CompleteTodoCallback outer;

    CompleteTodoInteractorCallback(CompleteTodoCallback completeTodoCallback) {
        outer = completeTodoCallback;
    }

    @Override
    public void onCompleted(Void response) {
        Log.i(BaseToDoRepo.TAG, "completeTodo success");
        // The caller's callback is read from the owning CompleteTodoCallback.
        outer.callback.onCompleted(null);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(BaseToDoRepo.TAG, "completeTodo: onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
        int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        String sdkErrorMsg = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode);
        outer.callback.onError(sdkErrorCode, sdkErrorMsg);
    }
}
