/*
 * Represents a folder in a binder, with its name, times, type and sequence read by property key.
 * Sub-folder and sub-file ids are fetched with RETRIEVE_LIST requests. Their listeners refill one
 * cached list per kind, and that list is returned by reference to every caller. The parent folder
 * is built anew from the parent property on each call, and isSignFolder checks the folder's id
 * against a reserved value.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BinderFolder extends EntityBase {

    private List<BinderFolder> subFolders;
    private List<BinderFile> subFiles;

    /**
     * Reserved folder id that isSignFolder compares with this folder's id.
     */
    public static final String SIGN_FOLDER_ID = "sign_folder";

    public String getName() {
        return super.getProperty("name");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public List<BinderFolder> getSubFolders() {
        // The same list instance is returned on every call. Each call replaces what the list
        // holds with the ids from its response.
        if (subFolders == null) {
            subFolders = new ArrayList<>();
        }

        // Each call uses a new random request id, so repeated calls send separate requests into
        // the same list.
        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(mObjectId);
        request.setItemId(getId());

        request.addDataItem("property", "folders");

        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String topic) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // Ids arrive as a plain string array under data; a null array or a failed
                    // response keeps the previous contents.
                    String[] folderIds = response.stringArrayValueWithKey("data");
                    if (folderIds != null) {
                        // The list is cleared only after a usable array arrives, so the old
                        // entries stay visible until then.
                        subFolders.clear();
                        for (String folderId : folderIds) {
                            EntityBase entity = new BinderFolder();
                            entity.setId(folderId);
                            entity.setObjectId(mObjectId);
                            subFolders.add((BinderFolder) entity);
                        }
                    }
                }
            }
        });

        return subFolders;
    }

    public List<BinderFile> getSubFiles() {
        // Same rules as getSubFolders: one shared list, with each successful response replacing its
        // contents.
        if (subFiles == null) {
            subFiles = new ArrayList<>();
        }
        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(mObjectId);
        request.setItemId(getId());

        request.addDataItem("property", "files");

        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String topic) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // A null array or a failed response keeps the earlier files.
                    String[] files = response.stringArrayValueWithKey("data");
                    if (files != null) {
                        subFiles.clear();
                        for (String fileId : files) {
                            EntityBase entity = new BinderFile();
                            entity.setId(fileId);
                            entity.setObjectId(mObjectId);
                            subFiles.add((BinderFile) entity);
                        }
                    }
                }
            }
        });

        return subFiles;
    }

    public BinderFolder getParent() {
        String parentId = super.getProperty("parent");
        // Nothing is cached here: every call returns a new folder, or null when parent is empty.
        BinderFolder parent = null;
        if (!StringUtils.isEmpty(parentId)) {
            parent = new BinderFolder();
            parent.setId(parentId);
            parent.setObjectId(mObjectId);
        }

        return parent;
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    public boolean isSignFolder() {
        // The match uses the id alone; no property is read.
        return SIGN_FOLDER_ID.equals(mId);
    }

    public int getType() {
        return super.getPropertyIntValue("folder_type");
    }

}
