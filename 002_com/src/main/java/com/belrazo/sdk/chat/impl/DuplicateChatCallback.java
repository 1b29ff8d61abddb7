/*
 * After the chat's binder loads, requests a copy of it under newName and passes the outcome to
 * DuplicateChatResultCallback. A load failure goes straight to the caller, with the code converted
 * to an SDK code and the message rebuilt from it.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class DuplicateChatCallback implements ApiCallback<BinderObject> {

    final ChatDetailImpl chatDetail;
    final String newName;
    final ApiCallback callback;

    DuplicateChatCallback(ChatDetailImpl chatDetail, String newName, ApiCallback callback) {
        this.chatDetail = chatDetail;
        this.newName = newName;
        this.callback = callback;
    }

    @Override
    public void onCompleted(BinderObject binderObject) {
        Log.i(ChatDetailImpl.logTag, "duplicateChat() loadBinder() success!");
        // Passing this object lets the result callback reach the caller's callback through it.
        chatDetail.binderInteractor.duplicateBinder(newName, new DuplicateChatResultCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(ChatDetailImpl.logTag, "duplicateChat() loadBinder() failed, errorCode={}, message={}",
                errorCode, errorMessage);
        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
        callback.onError(errorCode, errorMessage);
    }
}
