/*
 * Represents a folder. It reads its name, times, deleted flag and sequence from properties held by
 * the base entity, and it lists its child folders and files by sending RETRIEVE_LIST requests
 * through the shared SDK. Both child lists are cached in fields and only grow: each successful
 * response adds entries for ids not already present, and the private lookups skip ids already
 * listed. The returned list is the same cached instance that the response listener fills, so it
 * holds whatever responses have been handled by the time the caller reads it.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class BinderFolder extends EntityBase {

    /**
     * Cached children, created lazily on the first getSubFolders call. Entries are never removed
     * here, so a folder missing from a later response stays in the list.
     */
    private List<BinderFolder> mSubFolders;
    private List<BinderFile> mSubFiles;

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

        // Created before the request is sent because the listener appends to this field and the
        // same instance is returned below.
        if (mSubFolders == null) {
            mSubFolders = new ArrayList<>();
        }

        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(mObjectId);
        // The 'property' item selects which list to retrieve, and the response is read under the
        // matching 'folders' key.
        request.addDataItem("property", "folders");
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                // A non-success code leaves the cached list unchanged.
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    List<JsonResponseData> dataFolders = data.datasWithKey("folders");
                    for (JsonResponseData dataFolder : dataFolders) {
                        String folderId = dataFolder.stringValueWithKey("id");
                        // Looks up by id to avoid duplicates: if two responses both list folder A,
                        // the second finds the existing entry and adds nothing.
                        BinderFolder subFolder = getSubFolder(folderId);
                        if (subFolder == null) {
                            subFolder = new BinderFolder();
                            // Children get this folder's object id, not its own id, so they
                            // resolve properties against the same owning object.
                            subFolder.setObjectId(mObjectId);
                            subFolder.setId(folderId);
                            mSubFolders.add(subFolder);
                        }
                    }
                }
            }

        });
        return mSubFolders;
    }

    public List<BinderFile> getSubFiles() {

        if (mSubFiles == null) {
            mSubFiles = new ArrayList<>();
        }

        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(mObjectId);
        request.addDataItem("property", "files");
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    List<JsonResponseData> dataFiles = data.datasWithKey("files");
                    for (JsonResponseData dataFile : dataFiles) {
                        String fileId = dataFile.stringValueWithKey("id");
                        BinderFile subFile = getSubFile(fileId);
                        if (subFile == null) {
                            subFile = new BinderFile();
                            subFile.setObjectId(mObjectId);
                            subFile.setId(fileId);
                            mSubFiles.add(subFile);
                        }
                    }
                }
            }

        });
        return mSubFiles;
    }

    /**
     * Builds a fresh, uncached folder from the 'parent' property on each call. An empty or missing
     * parent id returns null.
     */
    public BinderFolder getParent() {
        BinderFolder parent = null;
        String parentId = super.getProperty("parent");
        if (!StringUtils.isEmpty(parentId)) {
            parent = new BinderFolder();
            parent.setId(parentId);
            parent.setObjectId(mObjectId);
        }

        return parent;
    }

    /**
     * Linear search by id using StringUtils.equals, which treats two nulls as equal. Returns null
     * when the list is not yet created, is empty, or has no match. Null entries are skipped.
     */
    private BinderFolder getSubFolder(String itemId) {
        if (mSubFolders == null || mSubFolders.isEmpty()) {
            return null;
        }

        BinderFolder foundItem = null;
        for (BinderFolder item : mSubFolders) {
            if (item == null) {
                continue;
            }

            if (StringUtils.equals(item.getId(), itemId)) {
                foundItem = item;
                break;
            }
        }
        return foundItem;
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    /**
     * Same lookup as getSubFolder, run over the cached file list.
     */
    private BinderFile getSubFile(String itemId) {
        if (mSubFiles == null || mSubFiles.isEmpty()) {
            return null;
        }

        BinderFile foundItem = null;
        for (BinderFile item : mSubFiles) {
            if (item == null) {
                continue;
            }

            if (StringUtils.equals(item.getId(), itemId)) {
                foundItem = item;
                break;
            }
        }
        return foundItem;
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

}
