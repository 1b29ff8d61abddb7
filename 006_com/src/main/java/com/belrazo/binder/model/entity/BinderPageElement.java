/*
 * Represents an element on a page. Getters read its type, creation time, SVG tag and deleted flag
 * from base entity properties. Two methods ask the SDK about a named resource of the element,
 * addressing it by both its item id and its object id: hasResource returns a boolean through a
 * field that the response listener writes, while fetchResourcePath reports through a callback.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class BinderPageElement extends EntityBase {

    /**
     * Written by the hasResource listener and read as that method's return value.
     */
    private boolean mHasResource;

    public int getType() {
        // Stored as a long and narrowed to int.
        return (int) super.getPropertyLongValue("svg_tag_type");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public String getSvgTag() {
        return super.getProperty("svg_tag");
    }

    /**
     * An empty name returns false without sending a request. Otherwise the field is reset to false
     * first, so a non-success code or missing data reads as false rather than as an earlier call's
     * answer. The return value is whatever the field holds once sendRequest returns.
     */
    public boolean hasResource(String name) {
        if (StringUtils.isEmpty(name)) {
            return false;
        }

        mHasResource = false;
        JsonRequest request = new JsonRequest("HAS_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        request.addDataItem("resource_name", name);
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        mHasResource = data.boolValueWithKey("result");
                    }
                }
            }

        });
        return mHasResource;
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    /**
     * An empty name returns without sending a request and without calling the callback. On success
     * the path is read from 'properties'/'resource_path' and is passed as null if either is
     * absent. On other codes the error code and description go to onError. A null callback is
     * tolerated in both branches.
     */
    public void fetchResourcePath(String name, final Interactor.Callback<String> callback) {
        if (StringUtils.isEmpty(name)) {
            return;
        }

        JsonRequest request = new JsonRequest("GET_RESOURCE_PATH");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        request.addDataItem("resource_name", name);
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    String resourcePath = null;
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        JsonResponseData dataProps = data.dataWithKey("properties");
                        if (dataProps != null) {
                            resourcePath = dataProps.stringValueWithKey("resource_path");
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(resourcePath);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }

        });
    }

}
