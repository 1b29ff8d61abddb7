/*
 * Represents a flow reference whose attached files are listed from the server. getReferenceFiles
 * sends a RETRIEVE_LIST request for reference_files, and its listener turns each entry into a
 * FileEntity or PageEntity that shares this object's ID. The deletion flags are plain boolean
 * property reads.
 */
package com.belrazo.binder.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Class to represent a flow reference
 * <p>Package: com.belrazo.binder.sdk.entity
 */
public final class FlowReference extends Entity {
    /**
     * Created once and then reused, so every call returns the same list object, which each
     * successful response rewrites.
     */
    private List<Entity> referenceFiles;

    /**
     * The constructor
     */
    public FlowReference() {
        super();
    }

    /**
     * The reference file objects, could be FileEntity or PageEntity
     *
     * @return Reference files
     */
    public final List<Entity> getReferenceFiles() {
        if (referenceFiles == null) {
            referenceFiles = new ArrayList<Entity>();
        }
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        String reqId = UUID.randomUUID().toString();
        req.setRequestId(reqId);
        req.setObjectId(objectId);
        req.setItemId(itemId);
        req.addDataItem("property", "reference_files");

        // The listener fills referenceFiles rather than a local list, so the caller's list changes
        // whenever the response is delivered.
        MxBinderSdk.OnResponseListener responseListener = new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType codeType = response.getCodeType();
                if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                    // The list is cleared before rebuilding so repeated calls don't pile up
                    // duplicates. A failed response leaves the previous entries in place.
                    referenceFiles.clear();
                    JsonResponseData respData = response.getDatas();
                    // A success with no data, or with no reference_files array, leaves the list
                    // empty.
                    if (respData != null) {
                        List<JsonResponseData> list = respData.datasWithKey(
                                "reference_files");
                        if (list != null) {
                            for (JsonResponseData data : list) {
                                String fileId = data.stringValueWithKey("id");
                                String type = data.stringValueWithKey("type");
                                // The type decides the entity: FILE gives a FileEntity and PAGE
                                // gives a PageEntity, so an entry typed FILE with id f1 becomes
                                // FileEntity f1. Any other or missing type is dropped.
                                if ("FILE".equals(type)) {
                                    FileEntity file = new FileEntity();
                                    file.setItemId(fileId);
                                    file.setObjectId(objectId);
                                    referenceFiles.add(file);
                                } else if ("PAGE".equals(type)) {
                                    PageEntity page = new PageEntity();
                                    page.setItemId(fileId);
                                    page.setObjectId(objectId);
                                    referenceFiles.add(page);
                                }
                            }
                        }
                    }
                }
            }
        };

        sdk.sendRequest(req, responseListener);

        // Returned right after sending, so its contents depend on when the response arrives.
        return referenceFiles;
    }

    /**
     * Is Flow deleted
     *
     * @return true if deleted
     */
    public final boolean isDeleted() {
        return super.getBoolProperty("is_deleted");
    }

    /**
     * Is reference file deleted
     *
     * @return true if the original file is deleted
     */
    public final boolean isOriginalFileDeleted() {
        return super.getBoolProperty("is_original_file_deleted");
    }
}
