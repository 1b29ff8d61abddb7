/*
 * Reports the tag creation result to the caller's callback held by SetTagsCallback. On success it
 * passes null; on failure it passes the SDK-converted code and the message derived from it.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class SetTagsResultCallback implements Interactor.Callback<Void> {
    final SetTagsCallback setTagsCallback;
    SetTagsResultCallback(SetTagsCallback setTagsCallback) {
        this.setTagsCallback = setTagsCallback;
    }
    @Override
    public void onCompleted(Void response) {
        Log.i(ChatDetailImpl.logTag, "setTags() createTags success");
        // The caller learns only that the request succeeded; the created tag names are not
        // returned.
        setTagsCallback.callback.onCompleted(null);
    }

    @Override
    public void onError(int errCode, String errMsg) {
        Log.e(ChatDetailImpl.logTag, "setTags() createTags onError() called with: errorCode = {}, message = {}",
                errCode, errMsg);
        errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
        errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
        setTagsCallback.callback.onError(errCode, errMsg);
    }
}
