/*
 * Final stage of declining a sign file. On success it completes the caller's callback with null;
 * on failure it passes the SDK-converted code and a message rebuilt from that code.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class DeclineSignFileResultCallback implements Interactor.Callback<Void> {

    final DeclineSignFileCallback declineCallback;

    DeclineSignFileResultCallback(DeclineSignFileCallback declineCallback) {
        this.declineCallback = declineCallback;
    }

    @Override
    public void onCompleted(Void aVoid) {
        Log.i(ChatDetailImpl.logTag, "declineSignFile - onCompleted() called with: response = {}", aVoid);
        declineCallback.callback.onCompleted(null);
    }

    public void onError(int errCode, String errMsg) {
        Log.e(ChatDetailImpl.logTag, "declineSignFile - onError() called with: errorCode = {}, message = {}",
                errCode, errMsg);
        errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
        // The message is rebuilt from the converted code, so the server's own text is only logged.
        errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
        declineCallback.callback.onError(errCode, errMsg);
    }
}
