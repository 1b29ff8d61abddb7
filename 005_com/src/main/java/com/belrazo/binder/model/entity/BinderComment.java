/*
 * Represents a comment whose values are read by key through the EntityBase property getters. It
 * also has an offline mode in which the times, the media flag, the media path and the duration
 * live in local fields that the caller sets. Online, those getters re-read the property on each
 * call and store it in the field. Offline, they return whatever the setters stored, and the
 * setters throw UnsupportedOperationException when the comment is not offline. The commenter and
 * page objects are cached and rebuilt only when the referenced id changes. The media path can also
 * be fetched asynchronously, with one request in flight at a time.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.isdk.protocol.JsonResponse;

import org.apache.commons.lang3.StringUtils;

import java.util.UUID;

public class BinderComment extends EntityBase {
    private BinderMember commenter;
    private BinderPage page;
    /**
     * Set at construction and false by default; it decides whether the time, media flag, media
     * path and duration getters read properties or return the local fields below.
     */
    private boolean offline;

    /**
     * Local copies used by the offline getters; online getters overwrite them on every call, so
     * after a switch to offline they keep the last value read.
     */
    private long updatedTime;
    private long createdTime;
    private boolean hasMedia;
    private String mediaPath;
    private long mediaDuration;
    /**
     * Id of the pending media_path request; while it is non-empty, further downloadMediaPath calls
     * do nothing.
     */
    private String mediaPathRequestId;

    public BinderComment() {
        this(false);
    }

    public BinderComment(boolean offline) {
        this.offline = offline;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setIsOffline(boolean isOffline) {
        if (this.offline != isOffline) {
            this.offline = isOffline;
        }
    }

    public String getText() {
        return super.getProperty("text");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public boolean hasRichText() {
        return super.getPropertyBoolValue("has_rich_text");
    }

    public String getRichText() {
        return super.getProperty("rich_text");
    }

    public int getRichTextFormat() {
        return super.getPropertyIntValue("rich_text_format");
    }

    public BinderMember getCommenter() {
        // An empty actor gives a new member with no id on every call; a non-empty actor reuses the
        // cached member until the actor id differs from its id.
        String actor = super.getProperty("actor");
        if (!StringUtils.isNotEmpty(actor)) {
            commenter = new BinderMember();
        } else if (commenter == null || !StringUtils.equals(commenter.getId(), actor)) {
            commenter = new BinderMember();
            commenter.setId(actor);
            commenter.setObjectId(mObjectId);
        }

        return commenter;
    }

    public long getUpdatedTime() {
        if (!offline) {
            updatedTime = super.getPropertyLongValue("updated_time");
        }
        return updatedTime;
    }

    public void setUpdatedTime(long time) {
        // Like the other offline setters, this changes only the local field and throws when
        // online, where the value comes from the property instead.
        if (offline) {
            updatedTime = time;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public long getCreatedTime() {
        if (!offline) {
            createdTime = super.getPropertyLongValue("created_time");
        }
        return createdTime;
    }

    public void setCreatedTime(long time) {
        if (offline) {
            createdTime = time;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public boolean hasMedia() {
        if (!offline) {
            hasMedia = super.getPropertyBoolValue("has_media");
        }
        return hasMedia;
    }

    public void setHasMedia(boolean has) {
        if (offline) {
            hasMedia = has;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public String getMediaUrl() {
        return super.getProperty("media_url");
    }

    public String getMediaPath() {
        if (!offline) {
            mediaPath = super.getProperty("media_path");
        }
        return mediaPath;
    }

    public void downloadMediaPath(final OnDownloadListener listener) {
        // While mediaPathRequestId is set, the call is dropped and the listener passed in is never
        // registered, so only the first caller's listener sees the pending request.
        if (StringUtils.isEmpty(mediaPathRequestId)) {
            mediaPathRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("media_path", mediaPathRequestId, new DownloadAdapter("media_path", listener) {

                @Override
                public void onResponse(JsonResponse response, String value) {
                    super.onResponse(response, value);
                    // The id is cleared only when the response reports the request done, so a
                    // later call can start a new download.
                    if (response.isRequestDone()) {
                        mediaPathRequestId = null;
                    }
                }
            });
        }
    }

    /**
     * Only use in offline mode
     *
     * @param filePath
     */
    public void setResourcePath(String filePath) {
        if (offline) {
            mediaPath = filePath;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public long getMediaDuration() {
        if (!offline) {
            mediaDuration = super.getPropertyLongValue("media_duration");
        }

        // Rounds up to whole seconds in milliseconds: 1500 becomes 2000, 2000 stays 2000, and 0
        // stays 0. Offline, the rounded value replaces the stored one.
        mediaDuration = (long) (Math.ceil(mediaDuration / 1000d) * 1000d);
        return mediaDuration;
    }

    public void setMediaDuration(long duration) {
        if (offline) {
            mediaDuration = duration;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public long getMediaSize() {
        return super.getPropertyLongValue("media_size");
    }

    public boolean isServerComment() {
        return super.getPropertyBoolValue("is_server_comment");
    }

    public boolean isModified() {
        return super.getPropertyBoolValue("is_modified");
    }

    public BinderPage getPage() {
        // Same caching as getCommenter: a missing page id yields a fresh empty page, and a changed
        // id replaces the cached page.
        String page = super.getProperty("page");
        if (!StringUtils.isNotEmpty(page)) {
            this.page = new BinderPage();
        } else if (this.page == null || !StringUtils.equals(this.page.getId(), page)) {
            this.page = new BinderPage();
            this.page.setId(page);
            this.page.setObjectId(mObjectId);
        }

        return this.page;
    }

    public String getBinderId() {
        return super.getProperty("binder_id");
    }

    public String getPinId() {
        return getProperty("pin");
    }

    public String getURLPreview() {
        return getProperty("url_preview");
    }

}
