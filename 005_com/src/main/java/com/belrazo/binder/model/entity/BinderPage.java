/*
 * Exposes one binder page as read-only accessors over properties held by EntityBase, keyed by
 * names such as page_type, width or vector_path. Helper methods build related entities from stored
 * id properties. Each of the four download methods guards an asynchronous property fetch with its
 * own token field, so a second call is ignored until the response reports the request done. The
 * page type is read once and cached, and the creator object is rebuilt only when the stored
 * creator id changes. getComments sends a RETRIEVE_LIST request through the SDK and fills its
 * result list from the response callback.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity class for binder page.
 */
public class BinderPage extends EntityBase {
    /**
     * Each token is non-null only while its download is in flight. It serves both as the request
     * token passed to getPropertyValueAsync and as the pending flag checked before a new download
     * starts.
     */
    private String thumbnailDownloadToken;
    private String backgroundDownloadToken;
    private String vectorDownloadToken;
    private String originalImageDownloadToken;

    /**
     * Reused by getCreator for as long as the creator property still holds the same id.
     */
    private BinderMember creatorCache;

    /**
     * Null until getType first runs; after that the cached value is returned even if the page_type
     * property changes.
     */
    private Integer pageTypeCache = null;

    public String getBinderId() {
        return super.getProperty("binder_id");
    }

    public int getType() {
        // Reads the property only on the first call; later calls skip the lookup.
        if (null == pageTypeCache) {
            pageTypeCache = super.getPropertyIntValue("page_type");
        }
        return pageTypeCache.intValue();
    }

    public String getName() {
        return super.getProperty("name");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    /**
     * Builds a fresh BinderFile on every call from the file property, sharing this page's object
     * id. Returns null when the property is null or empty.
     */
    public BinderFile getFile() {
        String fileId = super.getProperty("file");
        if (StringUtils.isNotEmpty(fileId)) {
            BinderFile file = new BinderFile();
            file.setId(fileId);
            file.setObjectId(mObjectId);
            return file;
        }
        return null;
    }

    /**
     * Reads the same file property as getFile but wraps the id as a SignatureFile. It likewise
     * returns null when no id is stored.
     */
    public SignatureFile getSignatureFile() {
        String fileId = super.getProperty("file");
        if (StringUtils.isNotEmpty(fileId)) {
            SignatureFile file = new SignatureFile();
            file.setId(fileId);
            file.setObjectId(mObjectId);
            return file;
        }
        return null;
    }

    public String getUrl() {
        return super.getProperty("url");
    }

    public int getPageNumber() {
        // The property is stored as a string. Null, empty or non-numeric text such as "3a" makes
        // parseInt throw NumberFormatException, which maps to 0.
        try {
            return Integer.parseInt(super.getProperty("page_number"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isServerPage() {
        return super.getPropertyBoolValue("is_server_page");
    }

    public long getWidth() {
        return super.getPropertyLongValue("width");
    }

    public long getHeight() {
        return super.getPropertyLongValue("height");
    }

    public long getRotation() {
        return super.getPropertyLongValue("rotate");
    }

    public long getThumbnailRotation() {
        return super.getPropertyLongValue("thumbnail_rotate");
    }

    public boolean isEmptyWhiteboard() {
        return super.getPropertyBoolValue("is_empty_whiteBoard");
    }

    /**
     * The long value is narrowed with a plain cast, so a value beyond int range wraps instead of
     * clamping.
     */
    public int getElementCount() {
        return (int) super.getPropertyLongValue("elements_count");
    }

    public int getPositionCommentCount() {
        return (int) super.getPropertyLongValue("position_comments_count");
    }

    public boolean hasThumbnail() {
        return super.getPropertyBoolValue("has_thumbnail");
    }

    /**
     * Thumbnail path of the page.
     *
     * @return Thumbnail path of the page.
     * @see #hasThumbnail()
     * @see #downloadThumbnailPath(OnDownloadListener)
     */
    public String getThumbnailPath() {
        return super.getProperty("thumbnail_path");
    }

    /**
     * Download thumbnail of the page. It will not start another download while one is pending.
     *
     * @param listener The downloading callback.
     * @see #hasThumbnail()
     * @see #getThumbnailPath()
     */
    public void downloadThumbnailPath(OnDownloadListener listener) {
        // An empty token means no thumbnail download is pending. While one is pending, the call
        // returns without starting another, and the listener passed now is never registered.
        if (StringUtils.isEmpty(thumbnailDownloadToken)) {
            // A random UUID gives each download its own distinct token.
            thumbnailDownloadToken = UUID.randomUUID().toString();
            super.getPropertyValueAsync("thumbnail_path", thumbnailDownloadToken, new DownloadAdapter("thumbnail_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String token) {
                    // The adapter's own handling runs first. The token is cleared only when the
                    // response says the request is done, so responses that are not done leave the
                    // guard in place.
                    super.onResponse(response, token);
                    if (response.isRequestDone()) {
                        thumbnailDownloadToken = null;
                    }
                }
            });
        }
    }

    public int getCommentCount() {
        return (int) super.getPropertyLongValue("comments_count");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public String getVectorUrl() {
        return super.getProperty("vector_url");
    }

    public boolean hasVector() {
        return super.getPropertyBoolValue("has_vector");
    }

    /**
     * Vector path of the page.
     *
     * @return Vector path of the page.
     * @see #hasVector()
     * @see #downloadVectorPath(OnDownloadListener)
     */
    public String getVectorPath() {
        return super.getProperty("vector_path");
    }

    /**
     * Vector file name
     */
    public String getVectorName() {
        return super.getProperty("vector_resource_name");
    }

    /**
     * Vector content type
     */
    public String getVectorContentType() {
        return super.getProperty("vector_resource_content_type");
    }

    /**
     * Vector duration
     */
    public long getVectorDuration() {
        return super.getPropertyLongValue("vector_duration");
    }

    /**
     * Vector file size
     */
    public long getVectorSize() {
        return super.getPropertyLongValue("vector_size");
    }

    public boolean hasBackground() {
        return super.getPropertyBoolValue("has_background");
    }

    public String getBackgroundPath() {
        return super.getProperty("background_path");
    }

    /**
     * Download background of the page. It will not start another download while one is pending.
     *
     * @param listener The downloading callback.
     * @see #hasBackground()
     * @see #getBackgroundPath()
     */
    public void downloadBackgroundPath(OnDownloadListener listener) {
        // Same guard as the thumbnail download but with its own token, so a background download
        // does not block the other three kinds.
        if (StringUtils.isEmpty(backgroundDownloadToken)) {
            backgroundDownloadToken = UUID.randomUUID().toString();
            super.getPropertyValueAsync("background_path", backgroundDownloadToken, new DownloadAdapter("background_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String token) {
                    super.onResponse(response, token);
                    if (response.isRequestDone()) {
                        backgroundDownloadToken = null;
                    }
                }
            });
        }
    }

    /**
     * Checks the content type of the original resource. With no original_resource id the value
     * stays null and the comparison yields false; only an exact, case-sensitive match to image/gif
     * counts.
     */
    public boolean isGif() {
        String name = null;
        BinderResource originalResource = getOriginalResource();
        if (originalResource != null) {
            name = originalResource.getContentType();
        }
        return StringUtils.equals("image/gif", name);
    }

    public boolean existOriginalImage() {
        return super.getPropertyBoolValue("original_image_exist");
    }

    /**
     * Download vector of the page. It will not start another download while one is pending.
     *
     * @param listener The downloading callback.
     * @see #hasVector()
     * @see #getVectorPath()
     */
    public void downloadVectorPath(OnDownloadListener listener) {
        // Uses its own token, so only a pending vector download blocks a new one.
        if (StringUtils.isEmpty(vectorDownloadToken)) {
            vectorDownloadToken = UUID.randomUUID().toString();
            super.getPropertyValueAsync("vector_path", vectorDownloadToken, new DownloadAdapter("vector_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String token) {
                    super.onResponse(response, token);
                    if (response.isRequestDone()) {
                        vectorDownloadToken = null;
                    }
                }
            });
        }
    }

    public boolean hasOriginalImage() {
        return super.getPropertyBoolValue("has_original_image");
    }

    /**
     * Original image path.
     */
    public String getOriginalImage() {
        return super.getProperty("original_image_path");
    }

    /**
     * Download original image. It will not start another download while one is pending.
     */
    public void downloadOriginalImage(OnDownloadListener listener) {
        // Uses its own token, so only a pending original-image download blocks a new one.
        if (StringUtils.isEmpty(originalImageDownloadToken)) {
            originalImageDownloadToken = UUID.randomUUID().toString();
            super.getPropertyValueAsync("original_image_path", originalImageDownloadToken, new DownloadAdapter("original_image_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String token) {
                    super.onResponse(response, token);
                    if (response.isRequestDone()) {
                        originalImageDownloadToken = null;
                    }
                }
            });
        }
    }

    /**
     * Original doc filename of the page
     */
    public String getOriginalDocumentName() {
        return super.getProperty("original_resource_name");
    }

    /**
     * Indicate if the original resource was uploaded directly from client.
     */
    public boolean isOriginalResourceUploadedByClient() {
        return super.getPropertyBoolValue("is_original_resource_upload_by_client");
    }

    /**
     * Get original doc resource object of the page
     */
    public BinderResource getOriginalResource() {
        // Builds a new BinderResource on each call. isGif depends on this returning null when no
        // id is stored.
        String resourceId = super.getProperty("original_resource");
        if (StringUtils.isNotEmpty(resourceId)) {
            BinderResource resource = new BinderResource();
            resource.setId(resourceId);
            resource.setObjectId(mObjectId);
            return resource;
        }
        return null;
    }

    /**
     * Parses the page_tags property as a JSON object and copies each key with its string value
     * into a new map; for example {"color":"red"} gives color=red.
     */
    public Map<String, String> getPageTags() {
        Map<String, String> result = new HashMap<>();
        String json = super.getProperty("page_tags");
        // Null or empty text skips parsing and yields an empty map.
        if (!StringUtils.isEmpty(json)) {
            try {
                JSONObject jo = new JSONObject(json);
                Iterator<String> it = jo.keys();
                String key = null;
                if (null != it) {
                    while (it.hasNext()) {
                        key = it.next();
                        result.put(key, jo.getString(key));
                    }
                }
            } catch (JSONException e) {
                // On malformed JSON the stack trace is printed, and the map is returned holding
                // whatever entries were copied before the failure, possibly none.
                e.printStackTrace();
            }
        }
        return result;
    }

    public boolean isPlayable() {
        // Reads the cached type once and compares it against the three playable page type
        // constants.
        int type = getType();
        if (type == Constants.BinderPageType.PAGE_TYPE_VIDEO
                || type == Constants.BinderPageType.PAGE_TYPE_AUDIO
                || type == Constants.BinderPageType.PAGE_TYPE_NOTE) {
            return true;
        }
        return false;
    }

    /**
     * Is the page a shared screen
     */
    public boolean isScreenShare() {
        // Uses getType, so the result follows the cached page type rather than a fresh read.
        if (80 == getType())
            return true;
        else
            return false;
    }

    /**
     * Is the page a whiteboard page
     */
    public boolean isWhiteBoard() {
        if (getType() == 0)
            return true;

        return false;
    }

    public boolean hasAnnotation() {
        // True only when elements_count is above zero.
        if (getElementCount() > 0)
            return true;

        return false;
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    public long getThumbnailSequence() {
        return super.getPropertyLongValue("thumbnail");
    }

    public long getBackgroundSequence() {
        return super.getPropertyLongValue("background");
    }

    public long getVectorSequence() {
        return super.getPropertyLongValue("vector");
    }

    /**
     * Returns true if this page is a signature page of the binder.
     */
    public boolean isSignature() {
        return super.getPropertyBoolValue("is_signature");
    }

    public BinderMember getCreator() {
        // Keeps creatorCache in step with the creator property: the member is rebuilt when the id
        // differs from the cached one and dropped when the id is empty. Repeated calls with an
        // unchanged id therefore return the same instance.
        String creatorId = super.getProperty("creator");
        if (!StringUtils.isEmpty(creatorId)) {
            if (creatorCache == null || !StringUtils.equals(creatorCache.getId(), creatorId)) {
                creatorCache = new BinderMember(mObjectId, creatorId);
            }
        } else {
            creatorCache = null;
        }
        return creatorCache;
    }

    public List<BinderComment> getComments() {
        // Builds a RETRIEVE_LIST request for this page's page_comments property and returns the
        // list that the response callback appends to.
        final List<BinderComment> result = new ArrayList<BinderComment>();
        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(mObjectId);
        request.setItemId(mId);
        request.addDataItem("property", "page_comments");
        // Entries are appended from inside the callback, into the same list object that is
        // returned below.
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String rid) {
                // A non-success response, or one without page_comments, leaves the list empty.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<JsonResponseData> datas = response.getDatas().datasWithKey("page_comments");
                    if (datas != null) {
                        for (JsonResponseData data : datas) {
                            // Each comment carries only its id and the page's object id.
                            String commentId = data.stringValueWithKey("id");
                            BinderComment comment = new BinderComment();
                            comment.setId(commentId);
                            comment.setObjectId(mObjectId);
                            result.add(comment);
                        }
                    }
                }
            }
        });
        return result;
    }

    public String getDescription() {
        return super.getProperty("description");
    }

    public String getPageTypeString() {
        return super.getProperty("page_type_string");
    }

    /**
     * Get the current editor type for this page
     */
    public int getEditorType() {
        return super.getPropertyIntValue("editor_type");
    }

    @Override
    public String toString() {
        // Calls getType, so printing a page also fills the type cache.
        return super.toString() + " pageType=" + getType() + " size=(" + getWidth() +
                ":" + getHeight() + ")";
    }
}
