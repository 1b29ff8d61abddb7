/*
 * Reports the role change result to the caller's callback held by UpdateAccessTypeCallback. On
 * success it passes null; on failure it passes the SDK-converted code and the message derived from
 * that code.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class UpdateAccessTypeResultCallback implements Interactor.Callback<Void> {

    final UpdateAccessTypeCallback accessCallback;
    UpdateAccessTypeResultCallback(UpdateAccessTypeCallback accessCallback) {
        this.accessCallback = accessCallback;
    }

    @Override
    public void onCompleted(Void aVoid) {
        Log.i(ChatDetailImpl.logTag, "updateUserAccessType - onCompleted() called");
        // The role change response carries no value, so the caller always gets null.
        accessCallback.callback.onCompleted(null);
    }

    @Override
    public void onError(int errCode, String errMsg) {
        Log.e(ChatDetailImpl.logTag, "updateUserAccessType() change member role - onError() called with: errorCode = {}, message = {}",
                errCode, errMsg);
        errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
        errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
        accessCallback.callback.onError(errCode, errMsg);
    }
}
