/*
 * Describes a stored binder resource through EntityBase properties and builds related entities
 * from id properties: the backing file, the creator and the attached_meet_chat_resource. Display
 * names prefer the linked file's name and borrow the resource's own extension when that name lacks
 * one. Two download methods fetch different path properties asynchronously but share one token, so
 * only one of them can be pending at a time.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.util.TextUtils;

import org.apache.commons.lang3.StringUtils;

import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

/**
 * Entity class for Binder Resource.
 */
public class BinderResource extends EntityBase {

    /**
     * Shared by download and downloadWithAnnotation: while either is pending, calls to both are
     * ignored.
     */
    private String downloadToken;

    private BinderFile fileCache;
    private UserObject creatorCache;


    public int getStatus() {
        return super.getPropertyIntValue("status");
    }

    public int getType() {
        return super.getPropertyIntValue("type");
    }

    public String getName() {
        // When resource_file holds an id, the name comes from that BinderFile; otherwise it comes
        // from this resource's own name property.
        if(getFile() != null) {
            return getFile().getName();
        }
        return super.getProperty("name");
    }

    public String getOriginalName() {
        return super.getProperty("name");
    }

    /**
     * Adds the original name's extension only when the display name has none. For example, name
     * "Report" with original "scan.pdf" gives "Report.pdf", while "Report.docx" is returned
     * unchanged.
     */
    public String getNameWithExt() {
        String name = getName();
        String fileExt = FilenameUtils.getExtension(name);
        if (StringUtils.isEmpty(fileExt)) {
            String resourceExt = FilenameUtils.getExtension(getOriginalName());
            if (StringUtils.isNotEmpty(resourceExt)) {
                return String.format("%s.%s", name, resourceExt);
            }
        }
        return name;
    }

    public String getUrl() {
        return super.getProperty("url");
    }

    public String getPath() {
        return super.getProperty("content_path");
    }

    public String getWithAnnotationPath() {
        return super.getProperty("resource_with_annotation_path");
    }

    /**
     * Download this resource. It will not start another download while one is pending.
     *
     * @param listener The downloading callback.
     * @see #getPath()
     */
    public void download(OnDownloadListener listener) {
        // An empty token means nothing is pending for this resource. The token is cleared only
        // when a response reports the request done.
        if (StringUtils.isEmpty(downloadToken)) {
            downloadToken = UUID.randomUUID().toString();
            super.getPropertyValueAsync("content_path", downloadToken, new DownloadAdapter("content_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String token) {
                    super.onResponse(response, token);
                    if (response.isRequestDone()) {
                        downloadToken = null;
                    }
                }
            });
        }
    }

    /**
     * Download this resource with annotations. It will not start another download while one is
     * pending.
     *
     * @param listener The downloading callback.
     * @see #getWithAnnotationPath()
     */
    public void downloadWithAnnotation(OnDownloadListener listener) {
        // Requests resource_with_annotation_path instead of content_path, but under the same guard
        // as download.
        if (StringUtils.isEmpty(downloadToken)) {
            downloadToken = UUID.randomUUID().toString();
            super.getPropertyValueAsync("resource_with_annotation_path", downloadToken, new DownloadAdapter("resource_with_annotation_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String token) {
                    super.onResponse(response, token);
                    if (response.isRequestDone()) {
                        downloadToken = null;
                    }
                }
            });
        }

    }

    public long getContentLength() {
        return super.getPropertyLongValue("content_length");
    }

    public String getContentType() {
        return super.getProperty("content_type");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public boolean isSyncToServer() {
        return  super.getPropertyBoolValue("is_sync_to_server");
    }

    public BinderFile getFile() {
        String fileId = super.getProperty("resource_file");
        if (!StringUtils.isEmpty(fileId)) {
            // The cached BinderFile is replaced when the id differs and dropped when resource_file
            // is empty. An unchanged id returns the same instance.
            if(fileCache == null || !StringUtils.equals(fileCache.getId(), fileId)) {
                fileCache = new BinderFile();
                fileCache.setId(fileId);
                fileCache.setObjectId(mObjectId);
            }
        } else {
            fileCache = null;
        }
        return fileCache;
    }

    public UserObject getCreator() {
        String creatorId = super.getProperty("resource");
        if (!StringUtils.isEmpty(creatorId)) {
            if (creatorCache == null || !StringUtils.equals(creatorCache.getId(), creatorId)) {
                creatorCache = new UserObject(mObjectId, creatorId);
            }
        } else {
            creatorCache = null;
        }
        return creatorCache;
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    public BinderResource getMeetChatRecordResources() {
        // Returns a new BinderResource for the attached_meet_chat_resource id, or null when that
        // property is null or empty. The new object shares this resource's object id.
        BinderResource mFile = null;
        String meetRecordId = getProperty("attached_meet_chat_resource");
        if (!TextUtils.isEmpty(meetRecordId)) {
            mFile = new BinderResource();
            mFile.setId(String.valueOf(meetRecordId));
            mFile.setObjectId(getObjectId());
        }

        return mFile;
    }

}
