/*
 * Reports the cover update result to the caller's callback held by UpdateCoverCallback. On success
 * it passes null; on failure it passes the SDK-converted code and the message derived from that
 * code.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class UpdateCoverResultCallback implements Interactor.Callback<Void> {
    final UpdateCoverCallback coverCallback;

    UpdateCoverResultCallback(UpdateCoverCallback coverCallback) {
        this.coverCallback = coverCallback;
    }

    @Override
    public void onCompleted(Void response) {
        Log.i(ChatDetailImpl.logTag, "updateChatCover() updateChatCover() success!");
        // No value comes back from the thumbnail update, so null is passed on.
        coverCallback.callback.onCompleted(null);
    }

    @Override
    public void onError(int errCode, String errMsg) {
        Log.e(ChatDetailImpl.logTag, "updateChatCover() updateChatCover() failed, errorCode={}, message={}",
                errCode, errMsg);
        errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
        errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
        coverCallback.callback.onError(errCode, errMsg);
    }
}
