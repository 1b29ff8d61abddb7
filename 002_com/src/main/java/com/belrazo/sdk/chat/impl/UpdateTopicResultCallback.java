/*
 * Reports the rename result to the caller's callback held by UpdateTopicCallback. On success it
 * passes null; on failure it passes the SDK-converted code and a message derived from that code.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class UpdateTopicResultCallback implements Interactor.Callback<Void> {
    final UpdateTopicCallback topicCallback;

    UpdateTopicResultCallback(UpdateTopicCallback topicCallback) {
        this.topicCallback = topicCallback;
    }

    @Override
    public void onCompleted(Void response) {
        Log.i(ChatDetailImpl.logTag, "updateChatTopic() renameBinder() success!");
        // The rename response carries no value, so null is passed on.
        topicCallback.callback.onCompleted(null);
    }

    @Override
    public void onError(int errCode, String errMsg) {
        Log.e(ChatDetailImpl.logTag, "updateChatTopic() renameBinder() failed, errorCode={}, message={}",
                errCode, errMsg);
        errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
        errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
        topicCallback.callback.onError(errCode, errMsg);
    }
}
