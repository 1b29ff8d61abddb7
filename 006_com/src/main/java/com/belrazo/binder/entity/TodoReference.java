package com.belrazo.binder.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Class to represent a todo reference
 * <p>Package: com.belrazo.binder.sdk.entity
 */
public final class TodoReference extends Entity {
    /**
     * Created on the first call and then kept. Each successful response replaces its entries.
     */
    private List<Entity> referenceFiles;

    /**
     * The constructor
     */
    public TodoReference() {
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
        // A fresh random request ID is made on each call, so each call sends its own request.
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        String reqId = UUID.randomUUID().toString();
        req.setRequestId(reqId);
        req.setObjectId(objectId);
        req.setItemId(itemId);
        req.addDataItem("property", "reference_files");

        // The listener writes into the field, not a local copy, so the list the caller holds is
        // the one it updates.
        MxBinderSdk.OnResponseListener responseListener = new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType codeType = response.getCodeType();
                if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                    // Only a success clears the list. Error or pending responses keep whatever the
                    // last success left.
                    referenceFiles.clear();
                    JsonResponseData respData = response.getDatas();
                    if (respData != null) {
                        List<JsonResponseData> list = respData.datasWithKey(
                                "reference_files");
                        // With no reference_files array, the list stays empty after the clear.
                        if (list != null) {
                            for (JsonResponseData data : list) {
                                String fileId = data.stringValueWithKey("id");
                                String type = data.stringValueWithKey("type");
                                // An entry with type PAGE and id p7 becomes PageEntity p7. Types
                                // other than FILE and PAGE, and a missing type, are skipped.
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

        // The list may still hold earlier results until the response is handled.
        return referenceFiles;
    }

    /**
     * Is Todo deleted
     *
     * @return true if deleted
     */
    public final boolean isDeleted() {
        // Reads is_deleted for this reference, and returns false when no SDK is set.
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
