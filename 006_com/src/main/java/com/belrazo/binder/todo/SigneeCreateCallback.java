/*
 * Converts the CREATE_SIGNATURE_SIGNEE reply into a NullEntity for the next step of the chain.
 * SUCCESS with data yields a signee carrying signee_id and the page's object id, SUCCESS without
 * data yields null, and any other code forwards the error.
 */
package com.belrazo.binder.todo;

import com.belrazo.binder.entity.NullEntity;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

final class SigneeCreateCallback implements MxBinderSdk.OnResponseListener {

    private PageElementManager manager;
    private ApiCallbacks.Callback callback;

    SigneeCreateCallback(PageElementManager manager, ApiCallbacks.Callback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onResponse(JsonResponse response, String requestId) {
        JsonResponse.ResponseCodeType codeType = response.getCodeType();
        if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            NullEntity signee = null;
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                String signeeId = datas.stringValueWithKey("signee_id");
                signee = new NullEntity();
                signee.setItemId(signeeId);
                // The page is read from the manager when the reply arrives, not when the request
                // was sent.
                signee.setObjectId(manager.page.getObjectId());
            }
            if (callback != null) {
                callback.onSuccess(signee);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }
}
