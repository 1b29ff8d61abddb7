/*
 * Represents a file in a binder, reading its name, times, status and counts by property key. It
 * builds linked entities (first page, parent folder, original resource, creator) that share this
 * file's object id. Each linked entity is cached, replaced only when the referenced id changes,
 * and set to null when the property is empty. Page ids come from a RETRIEVE_LIST request answered
 * through a listener. The name falls back to the first page, and the extension comes from the
 * original resource before the file's own name. Conversion progress combines a locally set status
 * with the upload fraction, separately from the status the server reports.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.Constants;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class BinderFile extends EntityBase {

    /**
     * Locally set conversion state read by getTotalProgress; it is kept apart from the server
     * value returned by getServerConvertStatus.
     */
    private int convertStatus = 0;
    private float uploadProgress;
    /**
     * Holds board_id after the first non-empty read; setBinderId can replace it.
     */
    private String binderId;

    private BinderResource originalResource;
    private BinderFolder parentFolder;
    private BinderPage firstPage;
    private BinderMember creator;

    public String getName() {
        String name = super.getProperty("name");
        // Without a name property, the first page's name is used; the result stays null or empty
        // when there is no first page.
        if (TextUtils.isEmpty(name)) {
            BinderPage firstPage = getFirstPage();
            if (firstPage != null) {
                name = firstPage.getName();
            }
        }
        return name;
    }

    public List<BinderPage> getPages() {
        // The list is returned at once and filled only by the response listener, so callers see
        // the pages only after that listener has run; a failed response leaves it empty.
        final List<BinderPage> pages = new ArrayList<>();

        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setItemId(mId);
        request.setObjectId(mObjectId);

        request.addDataItem("property", "pages");

        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String topic) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<JsonResponseData> datas = response.getDatas().datasWithKey("pages");
                    // Null entries are skipped; each page gets only its id and this file's object
                    // id.
                    for (JsonResponseData data : datas) {
                        if (data == null) {
                            continue;
                        }

                        String pageId = data.stringValueWithKey("id");
                        EntityBase entity = new BinderPage();
                        entity.setId(pageId);
                        entity.setObjectId(mObjectId);
                        pages.add((BinderPage) entity);
                    }
                }
            }
        });

        return pages;
    }

    public int getPageCount() {
        return (int) super.getPropertyLongValue("page_count");
    }

    public BinderPage getFirstPage() {
        String firstPageId = super.getProperty("first_page");

        if (!TextUtils.isEmpty(firstPageId)) {
            // Reuses the cached page while its id matches, so repeated calls return the same
            // instance.
            if (firstPage == null || !Objects.equals(firstPageId, firstPage.getId())) {
                firstPage = new BinderPage();
                firstPage.setId(firstPageId);
                firstPage.setObjectId(mObjectId);
            }

        } else {
            firstPage = null;
        }

        return firstPage;
    }

    public long getLastUsedTime() {
        return super.getPropertyLongValue("last_used_timestamp");
    }

    public long getLastModifiedTime() {
        return super.getPropertyLongValue("last_modified_time");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public long getOriginalCreatedTime() {
        return super.getPropertyLongValue("original_created_time");
    }

    public long getCreatedTime() {
        long originalTime = getOriginalCreatedTime();
        // original_created_time wins when it is non-zero; 0 means unset, and the method falls back
        // to created_time.
        return originalTime != 0 ? originalTime : super.getPropertyLongValue("created_time");
    }

    public String getBinderId() {
        // The property is read only while the field is empty, so once board_id is cached, later
        // changes to the property are not seen.
        if (TextUtils.isEmpty(binderId)) {
            binderId = super.getProperty("board_id");
        }
        return binderId;
    }

    public BinderFolder getParent() {
        String parentId = super.getProperty("parent");
        if (!TextUtils.isEmpty(parentId)) {
            if (parentFolder == null || !Objects.equals(parentFolder.getId(), parentId)) {
                parentFolder = new BinderFolder();
                parentFolder.setId(parentId);
                parentFolder.setObjectId(mObjectId);
            }

        } else {

            parentFolder = null;
        }

        return parentFolder;
    }

    public String getExtension() {
        String extension = null;
        BinderResource resource = getOriginalResource();
        // Prefers the extension of the original resource's name, so report.pdf gives pdf; an empty
        // result falls back to this file's own name.
        if (resource != null) {
            String fileName = resource.getName();
            extension = FilenameUtils.getExtension(fileName);

        }
        if (TextUtils.isEmpty(extension)) {
            extension = FilenameUtils.getExtension(getName());
        }

        return extension;
    }

    public boolean isInFolder(BinderFolder folder) {
        BinderFolder parentFolder = getParent();
        // Two nulls count as being in the folder; otherwise the check uses the parent's equals,
        // because the cached parent need not be the same object as folder.
        return parentFolder == folder || (parentFolder != null && parentFolder.equals(folder));
    }

    /**
     * <a name="GetOriginalResource"></a>
     * <p>
     * Gets original resource of the file
     *
     * @return the original resource of the file
     */
    public BinderResource getOriginalResource() {
        String originalResourceId = super.getProperty("original_resource");
        if (!TextUtils.isEmpty(originalResourceId)) {
            if (originalResource == null || !Objects.equals(originalResource.getId(), originalResourceId)) {
                originalResource = new BinderResource();
                originalResource.setId(originalResourceId);
                originalResource.setObjectId(mObjectId);
            }

        } else {

            originalResource = null;
        }

        return originalResource;
    }

    /**
     * <a name="HasOriginalResource"></a>
     * <p>
     * Checks if there is original resource
     *
     * @return true if there is original resource, otherwise false
     */
    public boolean hasOriginalResource() {
        return getOriginalResource() != null;
    }

    public boolean isServerFile() {
        return super.getPropertyBoolValue("is_server_file");
    }

    public int getConvertStatus() {
        return convertStatus;
    }

    public void setConvertStatus(int status) {
        this.convertStatus = status;
    }

    public int getServerConvertStatus() {
        return super.getPropertyIntValue("file_covert_status");
    }

    public int getTotalConvertedPages() {
        return super.getPropertyIntValue("converted_page_count");
    }

    public int getTotalPages() {
        return super.getPropertyIntValue("total_page_count");
    }

    public void setFileUploadProgress(float progress) {
        uploadProgress = progress;
    }

    public float getTotalProgress() {
        // Status 10 turns the upload fraction into a percentage, so 0.4 gives 40; status 30 gives
        // 100; any other status, including the default 0, gives 0.
        switch (convertStatus) {
            case 10:
                return uploadProgress * 100;

            case 30:
                return 100;
        }

        return 0;
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public SignatureFile toSignatureFile() {
        SignatureFile file = new SignatureFile();
        file.setId(getId());
        file.setObjectId(getObjectId());
        return file;
    }

    public BinderMember getCreator() {
        String creatorId = super.getProperty("creator");
        if (!TextUtils.isEmpty(creatorId)) {
            if (creator == null || !Objects.equals(creator.getId(), creatorId)) {
                // Built with the two-argument BinderMember constructor instead of setters, and
                // cached like the other linked entities.
                creator = new BinderMember(mObjectId, creatorId);
            }

        } else {

            creator = null;
        }

        return creator;
    }

    public boolean isResourceInvalidPassword() {
        return getServerConvertStatus() == Constants.BinderResourceStatus.BOARD_RESOURCE_STATUS_INVALID_PASSWORD;
    }

    public boolean isResourceConverting() {
        int convertStatus = getServerConvertStatus();
        // A queued resource also counts as converting.
        return convertStatus == Constants.BinderResourceStatus.BOARD_RESOURCE_STATUS_CONVERTING || convertStatus == Constants.BinderResourceStatus.BOARD_RESOURCE_STATUS_QUEUED;
    }

    public String getPinId() {
        return getProperty("pin");
    }

    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }
}
