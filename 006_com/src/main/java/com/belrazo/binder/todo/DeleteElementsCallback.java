/*
 * Turns the reply to a page-element delete request into a call on the caller's callback. SUCCESS
 * yields onSuccess(null), and any other code forwards the server's error code and description; a
 * null callback makes the reply a no-op.
 */
package com.belrazo.binder.todo;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponse;

final class DeleteElementsCallback implements MxBinderSdk.OnResponseListener {

    private ApiCallbacks.Callback callback;

    DeleteElementsCallback(PageElementManager manager, ApiCallbacks.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(JsonResponse response, String requestId) {
        JsonResponse.ResponseCodeType codeType = response.getCodeType();
        if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }
}
