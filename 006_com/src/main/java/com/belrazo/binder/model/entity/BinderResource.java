/*
 * Represents a stored resource. Getters read its status, type, name, URL, content path and length,
 * flags and sequence from base entity properties. download fetches the content path asynchronously
 * through a listener, and getFile resolves the linked file.
 */
package com.belrazo.binder.model.entity;

import org.apache.commons.lang3.StringUtils;

public class BinderResource extends EntityBase {

    private BinderFile mFile;

    public int getStatus() {
        return super.getPropertyIntValue("status");
    }

    public int getType() {
        return super.getPropertyIntValue("type");
    }

    public String getName() {
        return super.getProperty("name");
    }

    public String getUrl() {
        return super.getProperty("url");
    }

    public String getPath() {
        return super.getProperty("content_path");
    }

    public void download(OnDownloadListener listener) {
        super.getPropertyValueAsync("content_path", listener);
    }

    public long getContentLength() {
        return super.getPropertyLongValue("content_length");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public boolean isSyncToServer() {
        return super.getPropertyBoolValue("is_sync_to_server");
    }

    /**
     * Kept cached while 'resource_file' holds the same id. A changed id replaces it with a new
     * file object, and an empty id clears it to null.
     */
    public BinderFile getFile() {
        String fileId = super.getProperty("resource_file");
        if (!StringUtils.isEmpty(fileId)) {
            if (mFile == null || !StringUtils.equals(mFile.getId(), fileId)) {
                mFile = new BinderFile();
                mFile.setId(fileId);
                mFile.setObjectId(mObjectId);
            }
        } else {
            mFile = null;
        }
        return mFile;
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

}
