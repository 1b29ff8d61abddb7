/*
 * Turns the responses to a property retrieval into DownloadListener2 calls. A success delivers the
 * named property's string value, a pending response reports byte progress, and anything else
 * reports an error. Subclasses can override onResponse and call super first, as PageEntity does.
 */
package com.belrazo.binder.sdk;

import com.belrazo.binder.entity.Entity;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

/**
 * A Convenience response listener to handle retrieving property command
 */
public class PropertyResponseListener implements MxBinderSdk.OnResponseListener {
    private final String propertyName;
    /**
     * May be null, and every branch checks before calling it.
     */
    private final Entity.DownloadListener2 downloadListener;

    /**
     * Constructs a download response listener
     *
     * @param propName          The name of the retrieving property
     * @param downloadDListener The callback for this async request
     */
    public PropertyResponseListener(String propName, Entity.DownloadListener2 downloadDListener) {
        propertyName = propName;
        downloadListener = downloadDListener;
    }

    @Override
    public void onResponse(JsonResponse response, String requestId) {
        JsonResponse.ResponseCodeType codeType = response.getCodeType();
        if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            String valuesKey = "properties";
            String value = null;

            JsonResponseData respData = response.getDatas();
            if (respData != null) {
                JsonResponseData properties = respData.dataWithKey(valuesKey);
                if (properties != null) {
                    // The value comes from the properties block, under the property name given to
                    // the constructor. If either is missing, onSuccess receives null.
                    value = properties.stringValueWithKey(propertyName);
                }
            }

            if (downloadListener != null) {
                downloadListener.onSuccess(value);
            }
        } else if (codeType == JsonResponse.ResponseCodeType.PENDING) {
            // Both stay zero when the pending response has no data, which gives onProgress(0, 0).
            // With 512 of 2048 bytes, the call is onProgress(512, 2048).
            long totalBytes = 0;
            long bytes = 0;

            // report progress here
            JsonResponseData respData = response.getDatas();
            if (respData != null) {
                totalBytes = respData.longValueWithKey("total_bytes");
                bytes = respData.longValueWithKey("bytes");
            }

            if (downloadListener != null) {
                downloadListener.onProgress(bytes, totalBytes);
            }
        } else {
            // Every code besides SUCCESS and PENDING ends up here, with the response's error code
            // and description.
            if (downloadListener != null) {
                downloadListener.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

}
