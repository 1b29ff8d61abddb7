/*
 * Represents a flow reference that fetches its referenced files and pages through the binder SDK
 * and reads deletion flags from its properties. getFiles sends a RETRIEVE_LIST request for the
 * reference_files property, keyed by this entity's object id and id. The listener rebuilds the
 * shared files list from the response, and the same list goes back to the caller, so its contents
 * depend on when the listener runs.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FlowReference extends EntityBase {

    private List<EntityBase> files;

    /**
     * The list is created on first use and the same instance is returned afterwards. Items are
     * added only in the response callback, which replaces the list's contents on each successful
     * response.
     */
    public List<EntityBase> getFiles() {
        if (files == null) {
            files = new ArrayList<>();
        }
        // Each call sends a new request, even when the list already holds items from an earlier
        // response.
        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // A random request id is generated per call, and the listener never checks the id it
        // receives.
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mObjectId);
        req.setItemId(mId);
        req.addDataItem("property", "reference_files");
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                final JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    // The list is cleared only on SUCCESS, so a failed response keeps the previous
                    // items, while a success without data leaves the list empty.
                    files.clear();
                    final JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        final List<JsonResponseData> values = datas.datasWithKey("reference_files");
                        if (values != null) {
                            for (JsonResponseData item : values) {
                                final String id = item.stringValueWithKey("id");
                                final String type = item.stringValueWithKey("type");
                                // Types other than FILE or PAGE, including a missing type, are
                                // skipped, and each kept item takes this entity's object id.
                                if ("FILE".equals(type)) {
                                    BinderFile file = new BinderFile();
                                    file.setId(id);
                                    file.setObjectId(mObjectId);
                                    files.add(file);
                                } else if ("PAGE".equals(type)) {
                                    BinderPage page = new BinderPage();
                                    page.setId(id);
                                    page.setObjectId(mObjectId);
                                    files.add(page);
                                }
                            }
                        }
                    }
                }
            }
        });
        return files;
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public boolean isOriginalFileDeleted() {
        return super.getPropertyBoolValue("is_original_file_deleted");
    }
}
