/*
 * After the chat's binder loads, asks the interactor to update the description and lets
 * UpdateDescriptionResultCallback report the result. A load failure goes to the caller with its
 * code converted to an SDK code and a message rebuilt from that code.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class UpdateDescriptionCallback implements ApiCallback<BinderObject> {
    final ChatDetailImpl chatDetail;
    final String description;
    final ApiCallback callback;

    UpdateDescriptionCallback(ChatDetailImpl chatDetail, String description, ApiCallback callback) {
        this.chatDetail = chatDetail;
        this.description = description;
        this.callback = callback;
    }

    @Override
    public void onCompleted(BinderObject binderObject) {
        Log.i(ChatDetailImpl.logTag, "updateChatDescription() loadBinder() success!");
        // The description is sent unchanged; nothing here checks it for null or emptiness.
        chatDetail.binderInteractor.updateDescription(description, new UpdateDescriptionResultCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(ChatDetailImpl.logTag, "updateChatDescription() loadBinder() failed, errorCode={}, message={}",
                errorCode, errorMessage);
        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
        callback.onError(errorCode, errorMessage);
    }
}
