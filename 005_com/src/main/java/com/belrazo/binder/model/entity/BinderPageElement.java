/*
 * Wraps a page element's properties and offers two SDK requests about named resources on it.
 * HAS_RESOURCE stores its answer in a field that is then returned, and GET_RESOURCE_PATH hands its
 * path to a callback. The creator is cached and rebuilt only when its id changes.
 * toSignatureElement re-wraps the same id and object id as a BinderSignatureElement.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import org.apache.commons.lang3.StringUtils;

import java.util.UUID;

public class BinderPageElement extends EntityBase {

    private UserObject creatorCache;
    /**
     * Written by the HAS_RESOURCE callback and read back by hasResource.
     */
    private boolean resourceExists;

    public int getType() {
        return (int) super.getPropertyLongValue("svg_tag_type");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public String getSvgTag() {
        return super.getProperty("svg_tag");
    }

    public boolean hasResource(String resourceName) {
        // A null or empty name short-circuits to false without sending a request.
        if (StringUtils.isEmpty(resourceName)) {
            return false;
        }
        // Reset before sending, so a non-success response or one without data leaves false rather
        // than an earlier answer.
        resourceExists = false;
        JsonRequest request = new JsonRequest("HAS_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        request.addDataItem("resource_name", resourceName);
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String rid) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        resourceExists = data.boolValueWithKey("result");
                    }
                }
            }
        });
        // Returns whatever the callback has stored by this point; the reset value false stands if
        // it has set nothing.
        return resourceExists;
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public void fetchResourcePath(String resourceName,
                                  final Interactor.Callback<String> resultCallback) {
        // An empty name returns without calling the callback, so the caller receives neither
        // onCompleted nor onError.
        if (StringUtils.isEmpty(resourceName)) {
            return;
        }
        JsonRequest request = new JsonRequest("GET_RESOURCE_PATH");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        request.addDataItem("resource_name", resourceName);
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String rid) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // A success without properties or without resource_path still calls
                    // onCompleted, with a null path.
                    String path = null;
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        JsonResponseData properties = data.dataWithKey("properties");
                        if (properties != null) {
                            path = properties.stringValueWithKey("resource_path");
                        }
                    }
                    if (resultCallback != null) {
                        resultCallback.onCompleted(path);
                    }
                } else {
                    // A failure passes the response's error code and description through. A null
                    // callback silently drops both outcomes.
                    if (resultCallback != null) {
                        resultCallback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    public BinderSignatureElement toSignatureElement() {
        // Only the id and object id are copied; the new element reads every property afresh.
        BinderSignatureElement element = new BinderSignatureElement();
        element.setId(getId());
        element.setObjectId(getObjectId());
        return element;
    }

    public UserObject getCreator() {
        // Same caching rule as the page creator: the object is rebuilt when the id changes and
        // cleared when the id is empty.
        String creatorId = super.getProperty("creator");
        if (!StringUtils.isEmpty(creatorId)) {
            if (creatorCache == null || !StringUtils.equals(creatorCache.getId(), creatorId)) {
                creatorCache = new UserObject(mObjectId, creatorId);
            }
        } else {
            creatorCache = null;
        }
        return creatorCache;
    }

    /**
     * Get the current Signature PageId for the element.
     */
    public String getPageId() {
        return getProperty("element_current_signature_page");
    }
}
