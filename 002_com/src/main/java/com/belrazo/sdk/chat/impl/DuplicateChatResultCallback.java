/*
 * Turns the duplicated binder into a new ChatImpl for the caller. On failure it forwards the
 * converted error code and the message derived from that code.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class DuplicateChatResultCallback implements Interactor.Callback<UserBinder> {

    final DuplicateChatCallback duplicateCallback;
    DuplicateChatResultCallback(DuplicateChatCallback duplicateCallback) {
        this.duplicateCallback = duplicateCallback;
    }

    @Override
    public void onCompleted(UserBinder binder) {
        Log.i(ChatDetailImpl.logTag, "duplicateChat() duplicateBinder() success!");
        // The new chat wraps the binder returned by duplicateBinder, not the original chat's
        // binder.
        duplicateCallback.callback.onCompleted(new ChatImpl(binder));
    }

    @Override
    public void onError(int errCode, String errMsg) {
        Log.e(ChatDetailImpl.logTag, "duplicateChat() duplicateBinder() failed, errorCode={}, message={}",
                errCode, errMsg);
        errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
        errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
        duplicateCallback.callback.onError(errCode, errMsg);
    }
}
