/*
 * Bridges an SDK response callback to an EntityBase.OnDownloadListener and passes the request
 * token through unchanged. On SUCCESS it reads the string stored under propertyKey inside the
 * response's "properties" data and hands it to onComplete; on PENDING it reports bytes and
 * total_bytes to onProgressUpdate; any other code forwards the error code and description to
 * onError.
 */
package com.belrazo.binder.model;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

public class DownloadAdapter implements MxBinderSdk.OnResponseListener {

    private final EntityBase.OnDownloadListener downloadListener;
    private final String propertyKey;

    public DownloadAdapter(String key, EntityBase.OnDownloadListener listener) {
        this.propertyKey = key;
        this.downloadListener = listener;
    }

    @Override
    public void onResponse(JsonResponse response, String token) {
        JsonResponse.ResponseCodeType codeType = response.getCodeType();
        if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            // Stays null when the response has no data or no "properties" object, so onComplete
            // can receive a null value.
            String value = null;
            JsonResponseData jsonrespData = response.getDatas();
            if (jsonrespData != null) {
                JsonResponseData jsonPropertiesData = jsonrespData.dataWithKey("properties");
                if (jsonPropertiesData != null) {
                    value = jsonPropertiesData.stringValueWithKey(propertyKey);
                }
            }

            // A null listener is accepted by the constructor and drops every outcome.
            if (downloadListener != null) {
                downloadListener.onComplete(token, value);
            }
        } else if (codeType == JsonResponse.ResponseCodeType.PENDING) {
            // Both stay 0 when the response carries no data, giving a progress update of 0 of 0.
            long total = 0;
            long bytes = 0;
            JsonResponseData jsonrespData = response.getDatas();
            if (jsonrespData != null) {
                total = jsonrespData.longValueWithKey("total_bytes");
                bytes = jsonrespData.longValueWithKey("bytes");
            }

            if (downloadListener != null) {
                downloadListener.onProgressUpdate(token, bytes, total);
            }
        } else {
            if (downloadListener != null) {
                downloadListener.onError(token, response.getErrorCode(),
                        response.getErrorDescription());
            }
        }
    }
}
