/*
 * First stage of declining a sign file. After the chat's binder loads, it asks the interactor to
 * decline the file's signature with the given reason. DeclineSignFileResultCallback handles the
 * result and reads the caller's callback back from this object. A load failure goes straight to
 * the caller with an SDK code.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.sdk.chat.model.SignFile;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class DeclineSignFileCallback implements ApiCallback<BinderObject> {

    final ChatDetailImpl chatDetail;
    final SignFile file;
    final String reason;
    final ApiCallback callback;

    DeclineSignFileCallback(ChatDetailImpl chatDetail, SignFile file, String reason, ApiCallback callback) {
        this.chatDetail = chatDetail;
        this.file = file;
        this.reason = reason;
        this.callback = callback;
    }

    @Override
    public void onCompleted(BinderObject binderObject) {
        Log.i(ChatDetailImpl.logTag, "declineSignFile() loadBinder() success!");
        // Casts to SignFileImpl to reach the underlying signature file; any other SignFile type
        // throws ClassCastException.
        chatDetail.binderInteractor.declineSignatureFile(((SignFileImpl) file).getSignatureFile(),
                reason, new DeclineSignFileResultCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(ChatDetailImpl.logTag, "declineSignFile() loadBinder() failed, errorCode={}, message={}",
                errorCode, errorMessage);
        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
        callback.onError(errorCode, errorMessage);
    }
}
