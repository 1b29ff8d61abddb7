/*
 * After the binder loads, copies the caller's tags with every key prefixed by API_ and asks the
 * interactor to create them as unique tags. SetTagsResultCallback reports the outcome. A load
 * failure reaches the caller as a converted SDK code.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class SetTagsCallback implements ApiCallback<BinderObject> {
    final ChatDetailImpl chatDetail;
    final Map tags;
    final ApiCallback callback;

    SetTagsCallback(ChatDetailImpl chatDetail, Map tags, ApiCallback callback) {
        this.chatDetail = chatDetail;
        this.tags = tags;
        this.callback = callback;
    }

    @Override
    public void onCompleted(BinderObject binderObject) {
        Log.i(ChatDetailImpl.logTag, "setTags() load success.");
        // For example, {color=red, size=L} becomes {API_color=red, API_size=L}, and an empty map
        // sends an empty map. A null tags map throws NullPointerException at keySet. A non-String
        // key or value throws ClassCastException.
        final Map<String, String> createdTags = new HashMap<String, String>();
        Set<String> keySet = tags.keySet();
        for (String name : keySet) {
            String value = (String) tags.get(name);
            createdTags.put("API_" + name, value);
        }

        chatDetail.binderInteractor.createUniqueTags(createdTags, new SetTagsResultCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(ChatDetailImpl.logTag, "setTags: loadBinder onError() called with: errorCode = {}, message = {}",
                errorCode, errorMessage);
        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
        callback.onError(errorCode, errorMessage);
    }
}
