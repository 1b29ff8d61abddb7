/*
 * Reads SVG tag data for an element and asks the SDK, with a GET_RESOURCE_PATH request, for the
 * path of a named resource. The result is reported through a ResourceLoader callback. toElement
 * gives a SignatureElement view of the same item by copying both IDs.
 */
package com.belrazo.binder.entity;

import com.belrazo.binder.todo.ResourceLoader;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Element with resource name
 * <p>Package: com.belrazo.binder.sdk.entity
 */
public class ResourceElement extends Entity {
    /**
     * Get svg element tag type
     *
     * @return svg tag type
     */
    public final int getSvgTagType() {
        // The long property is narrowed to int, which keeps only its low 32 bits.
        return (int) super.getLongProperty("svg_tag_type");
    }

    /**
     * Get svg element tag
     *
     * @return svg tag
     */
    public final String getSvgTag() {
        return super.getStringProperty("svg_tag");
    }

    /**
     * Get resource path
     *
     * @param resourceName  resource name
     * @param callback The callback for this async request
     */
    public final void getResourcePath(String resourceName, final ResourceLoader.LoadCallback<String> callback) {
        // A null or empty name returns at once, without sending anything or calling the callback.
        if (StringUtils.isEmpty(resourceName))
            return;

        JsonRequest req = new JsonRequest("GET_RESOURCE_PATH");
        String reqId = UUID.randomUUID().toString();
        req.setRequestId(reqId);
        req.setItemId(itemId);
        req.setObjectId(objectId);
        req.addDataItem("resource_name", resourceName);

        MxBinderSdk.OnResponseListener rl = new MxBinderSdk.OnResponseListener() {
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType codeType = response.getCodeType();
                if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                    // Stays null when the response has no data or no properties block, and
                    // onSuccess is then called with null.
                    String value = null;

                    JsonResponseData respData = response.getDatas();
                    if (respData != null) {
                        JsonResponseData properties = respData.dataWithKey("properties");
                        if (properties != null) {
                            value = properties.stringValueWithKey("resource_path");
                        }
                    }
                    // A null callback is allowed: the request is still sent and the result is
                    // discarded.
                    if (callback!= null) {
                        callback.onSuccess(value);
                    }
                } else {
                    // Every code other than SUCCESS, PENDING included, is passed on as an error.
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        };

        sdk.sendRequest(req, rl);
    }

    /**
     * Convert resource element to signature element
     * @return instance
     */
    public final SignatureElement toElement() {
        // The copy shares the item and object IDs, so its property reads hit the same item. Its
        // signCompleted flag starts false.
        SignatureElement e = new SignatureElement();
        e.setItemId(getItemId());
        e.setObjectId(getObjectId());
        return e;
    }
}
