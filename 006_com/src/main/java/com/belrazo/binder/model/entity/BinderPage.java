/*
 * Exposes a page's properties from the base entity: type, size, rotation, counts, and the paths,
 * names and flags of its thumbnail, background, vector and original image. The download methods
 * ask the base class for a property value asynchronously and report through the given listener,
 * while the matching get methods return the value held now. Related file and resource objects are
 * built fresh on each call from id properties. The page type number drives the capability checks,
 * and page tags are parsed from a JSON string property into a map.
 */
package com.belrazo.binder.model.entity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BinderPage extends EntityBase {

    public String getBinderId() {
        return super.getProperty("binder_id");
    }

    public int getType() {
        return super.getPropertyIntValue("page_type");
    }

    public String getName() {
        return super.getProperty("name");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    /**
     * Returns a new, uncached file object on each call, or null when 'file' is empty.
     */
    public BinderFile getFile() {
        String fileId = super.getProperty("file");
        if (StringUtils.isNotEmpty(fileId)) {
            BinderFile file = new BinderFile();
            file.setId(fileId);
            file.setObjectId(mObjectId);
            return file;
        } else {
            return null;
        }
    }

    public String getUrl() {
        return super.getProperty("url");
    }

    public int getPageNumber() {
        return super.getPropertyIntValue("page_number");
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
     * Stored as a long and narrowed to int. hasAnnotation depends on this value.
     */
    public int getElementCount() {
        return (int) super.getPropertyLongValue("elements_count");
    }

    public boolean hasThumbnail() {
        return super.getPropertyBoolValue("has_thumbnail");
    }

    public String getThumbnailPath() {
        return super.getProperty("thumbnail_path");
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

    public String getVectorPath() {
        return super.getProperty("vector_path");
    }

    public String getVectorName() {
        return super.getProperty("vector_resource_name");
    }

    public String getVectorContentType() {
        return super.getProperty("vector_resource_content_type");
    }

    public long getVectorDuration() {
        return super.getPropertyLongValue("vector_duration");
    }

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
     * Uses the same key as getThumbnailPath but fetches it through the base class's async property
     * call and hands the result to the listener.
     */
    public void downloadThumbnailPath(OnDownloadListener listener) {
        super.getPropertyValueAsync("thumbnail_path", listener);
    }

    public void downloadBackgroundPath(OnDownloadListener listener) {
        super.getPropertyValueAsync("background_path", listener);
    }

    public void downloadVectorPath(OnDownloadListener listener) {
        super.getPropertyValueAsync("vector_path", listener);
    }

    public boolean hasOriginalImage() {
        return super.getPropertyBoolValue("has_original_image");
    }

    public String getOriginalImage() {
        return super.getProperty("original_image_path");
    }

    public void downloadOriginalImage(OnDownloadListener listener) {
        super.getPropertyValueAsync("original_image_path", listener);
    }

    public String getOriginalDocumentName() {
        return super.getProperty("original_resource_name");
    }

    public boolean hasOriginalResource() {
        return super.getPropertyBoolValue("has_original_resource");
    }

    /**
     * Built fresh on each call. Returns null when 'original_resource' is empty.
     */
    public BinderResource getOriginalResource() {
        String originalResourceId = super.getProperty("original_resource");
        if (StringUtils.isNotEmpty(originalResourceId)) {
            BinderResource resource = new BinderResource();
            resource.setId(originalResourceId);
            resource.setObjectId(mObjectId);
            return resource;
        }
        return null;
    }

    /**
     * Parses 'page_tags' as a JSON object and copies each key with its string value. An empty
     * property gives an empty map. If parsing or a lookup throws JSONException, the trace is
     * printed and the map keeps any entries added before the failure; a parse failure adds none.
     */
    public Map<String, String> getPageTags()
    {
        Map<String, String> tagValues = new HashMap<>();
        String tags = super.getProperty("page_tags");
        if(!StringUtils.isEmpty(tags)) {
            try {
                JSONObject jsonObject = new JSONObject(tags);
                if (jsonObject != null) {
                    Iterator<String> iterator = jsonObject.keys();
                    if (iterator != null) {
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            tagValues.put(key, jsonObject.getString(key));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return tagValues;
    }

    /**
     * Types 30, 40 and 70 are playable. For example, type 40 returns true and type 80 returns
     * false.
     */
    public boolean isPlayable() {
        int pageType = getType();
        switch (pageType) {
            case 30:
            case 40:
            case 70:
                return true;
            default:
                return false;
        }

    }

    public boolean isScreenShare() {
        if (80 == getType()) {
            return true;
        }
        return false;
    }

    public boolean isWhiteBoard() {
        if (0 == getType()) {
            return true;
        }
        return false;
    }

    /**
     * Annotation is allowed only for types 0, 10, 20 and 50. For example, type 0, which
     * isWhiteBoard also matches, qualifies.
     */
    public boolean canBeAnnotated() {
        int pageType = getType();
        switch (pageType) {
            case 0:
            case 10:
            case 50:
            case 20:
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Works as a deny-list: types 1, 20, 30, 40, 60 and 80 return false, and every other type,
     * including 0 and 10, returns true. Type 20 can be annotated but gets no laser pointer.
     */
    public boolean canHaveLaserPointer() {
        int pageType = getType();
        switch (pageType) {
            case 1:
            case 80:
            case 40:
            case 30:
            case 20:
            case 60:
                return false;
            default:
                break;
        }

        return true;
    }

    /**
     * True once the element count is above zero, so a page with 0 elements reads as having no
     * annotation.
     */
    public boolean hasAnnotation() {
        if (getElementCount() > 0) {
            return true;
        }
        return false;
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    public long getBackgroundSequence() {
        return super.getPropertyLongValue("background");
    }

    public long getVectorSequence() {
        return super.getPropertyLongValue("vector");
    }

    @Override
    public String toString() {
        // Appends the type and size to the base string, for example " pageType=10 size=(800:600)".
        return super.toString() + " pageType=" + getType() + " size=(" + getWidth() + ":" + getHeight() + ")";
    }
}
