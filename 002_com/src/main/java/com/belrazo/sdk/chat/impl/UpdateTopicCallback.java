/*
 * After the chat's binder loads, renames the binder to the new topic and lets
 * UpdateTopicResultCallback report the result. A load failure goes to the caller with its code
 * converted to an SDK code and a message rebuilt from that code.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class UpdateTopicCallback implements ApiCallback<BinderObject> {
    final ChatDetailImpl chatDetail;
    final String topic;
    final ApiCallback callback;

    UpdateTopicCallback(ChatDetailImpl chatDetail, String topic, ApiCallback callback) {
        this.chatDetail = chatDetail;
        this.topic = topic;
        this.callback = callback;
    }

    @Override
    public void onCompleted(BinderObject binderObject) {
        Log.i(ChatDetailImpl.logTag, "updateChatTopic() loadBinder() success!");
        // The topic is passed unchanged to renameBinder, so the chat's topic is the binder's name.
        chatDetail.binderInteractor.renameBinder(topic, new UpdateTopicResultCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(ChatDetailImpl.logTag, "updateChatTopic() loadBinder() failed, errorCode={}, message={}",
                errorCode, errorMessage);
        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
        callback.onError(errorCode, errorMessage);
    }
}
