/*
 * Reports the removal result to the caller's callback held by RemoveMemberCallback. On success it
 * passes null; on failure it passes the SDK-converted code and a message derived from that code.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class RemoveMemberResultCallback implements Interactor.Callback<Void> {
    final RemoveMemberCallback removeCallback;

    RemoveMemberResultCallback(RemoveMemberCallback removeCallback) {
        this.removeCallback = removeCallback;
    }

    @Override
    public void onCompleted(Void response) {
        Log.i(ChatDetailImpl.logTag, "removeMember: success");
        // The removal response carries no value, so null is passed on.
        removeCallback.callback.onCompleted(null);
    }

    @Override
    public void onError(int errCode, String errMsg) {
        Log.e(ChatDetailImpl.logTag, "removeMember: onError() called with: errorCode = {}, message = {}",
                errCode, errMsg);
        errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
        errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
        removeCallback.callback.onError(errCode, errMsg);
    }
}
