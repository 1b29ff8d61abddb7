/*
 * Reports the description update result to the caller's callback held by
 * UpdateDescriptionCallback. On success it passes the response; on failure it passes the
 * SDK-converted code and the message derived from it.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class UpdateDescriptionResultCallback implements Interactor.Callback<Void> {
    final UpdateDescriptionCallback updateCallback;

    UpdateDescriptionResultCallback(UpdateDescriptionCallback updateCallback) {
        this.updateCallback = updateCallback;
    }

    @Override
    public void onCompleted(Void response) {
        Log.i(ChatDetailImpl.logTag, "updateChatDescription() updateDescription() success!");
        // The response is a Void and therefore null, so the caller receives null here as in the
        // other update callbacks.
        updateCallback.callback.onCompleted(response);
    }

    @Override
    public void onError(int errCode, String errMsg) {
        Log.e(ChatDetailImpl.logTag, "updateChatDescription() updateDescription() failed, errorCode={}, message={}",
                errCode, errMsg);
        errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
        errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
        updateCallback.callback.onError(errCode, errMsg);
    }
}
