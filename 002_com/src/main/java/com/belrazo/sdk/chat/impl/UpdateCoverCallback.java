/*
 * After the chat's binder loads, sends the cover file path to the interactor's thumbnail update
 * and lets UpdateCoverResultCallback report the result. A load failure goes to the caller with its
 * code converted to an SDK code and the message rebuilt from it.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class UpdateCoverCallback implements ApiCallback<BinderObject> {
    final ChatDetailImpl chatDetail;
    final String filePath;
    final ApiCallback callback;

    UpdateCoverCallback(ChatDetailImpl chatDetail, String filePath, ApiCallback callback) {
        this.chatDetail = chatDetail;
        this.filePath = filePath;
        this.callback = callback;
    }

    @Override
    public void onCompleted(BinderObject binderObject) {
        Log.i(ChatDetailImpl.logTag, "updateChatCover() loadBinder() success!");
        // filePath goes to updateThumbnail unchanged, with null as its second argument.
        chatDetail.binderInteractor.updateThumbnail(filePath, null, new UpdateCoverResultCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(ChatDetailImpl.logTag, "updateChatCover() loadBinder() failed, errorCode={}, message={}",
                errorCode, errorMessage);
        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
        callback.onError(errorCode, errorMessage);
    }
}
