/*
 * Represents a reference item and lists the files and pages it points to. It sends a RETRIEVE_LIST
 * request addressed by both the object id and this item's id, and converts each entry into a file
 * or page according to its type string.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BinderReference extends EntityBase {

    /**
     * Created lazily and reused, so callers holding a previously returned list see later refills.
     */
    private List<EntityBase> mFiles;

    /**
     * The list is kept across calls and each successful response replaces its entries. It holds a
     * mix of BinderFile and BinderPage.
     */
    public List<EntityBase> getFiles() {
        if (mFiles == null) {
            mFiles = new ArrayList<>();
        }

        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mObjectId);
        request.setItemId(mId);
        request.addDataItem("property", "reference_files");
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    // Cleared on success before the data is read, so a success with no data or no
                    // array leaves the list empty. A failed response keeps the previous entries.
                    mFiles.clear();
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        List<JsonResponseData> datas = data.datasWithKey("reference_files");
                        if (datas != null) {
                            for (JsonResponseData fileData : datas) {
                                String fileId = fileData.stringValueWithKey("id");
                                String fileType = fileData.stringValueWithKey("type");
                                // Entries typed neither 'FILE' nor 'PAGE' are dropped. For
                                // example, ids a FILE, b NOTE and c PAGE give two entries.
                                if ("FILE".equals(fileType)) {
                                    BinderFile file = new BinderFile();
                                    file.setId(fileId);
                                    file.setObjectId(mObjectId);
                                    mFiles.add(file);
                                } else if ("PAGE".equals(fileType)) {
                                    BinderPage page = new BinderPage();
                                    page.setId(fileId);
                                    page.setObjectId(mObjectId);
                                    mFiles.add(page);
                                }
                            }
                        }
                    }
                }
            }

        });

        return mFiles;
    }

}
