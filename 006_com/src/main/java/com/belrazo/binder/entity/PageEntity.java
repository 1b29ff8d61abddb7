package com.belrazo.binder.entity;

import com.belrazo.binder.sdk.PropertyResponseListener;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * A Page Entity
 * <p>Package: com.belrazo.binder.sdk.entity
 */
public final class PageEntity extends Entity {
    /**
     * Each path field holds the request ID of a running fetch. While it is non-empty, another call
     * to the same fetch sends nothing.
     */
    private String vectorPath;
    private String originalImagePath;
    private String backgroundPath;

    public PageEntity() {
        super();
    }

    /**
     * @return The ID of binder that the page is contained in
     */
    public final String getBinderId() {
        return super.getStringProperty("binder_id");
    }

    /**
     * The type of this page
     */
    public final int getPageType() {
        // Returns 0 when no SDK is attached.
        return super.getIntProperty("page_type");
    }

    /**
     * Gets the reference to the main file that this page segmented from
     *
     * @return The reference to the main file
     */
    public final FileEntity getFile() {
        // A new FileEntity is built on each call with this page's object ID. Returns null when the
        // file ID is null or empty.
        String fileId = super.getStringProperty("file");
        if (StringUtils.isNotEmpty(fileId)) {
            FileEntity fileEntity = new FileEntity();
            fileEntity.setItemId(fileId);
            fileEntity.setObjectId(objectId);
            return fileEntity;
        }
        return null;
    }

    /**
     * Gets the URL of the content image for this page
     *
     * @return The image URL
     */
    public final String getUrl() {
        return super.getStringProperty("url");
    }

    /**
     * Gets the width in pixel
     *
     * @return The width
     */
    public final long getWidth() {
        return super.getLongProperty("width");
    }

    /**
     * Gets the height in pixel
     *
     * @return The height
     */
    public final long getHeight() {
        return super.getLongProperty("height");
    }

    /**
     * Gets the clock wise rotate angle of the content image.
     *
     * @return The angle
     */
    public final long getRotate() {
        return super.getLongProperty("rotate");
    }

    /**
     * Gets the URL of this page's vector data
     *
     * @return The vector file URL
     */
    public final String getVectorUrl() {
        return super.getStringProperty("vector_url");
    }

    /**
     * Gets the associated image resource name of this page's vector
     *
     * @return The name of the associated image
     */
    public final String getVectorResourceName() {
        return super.getStringProperty("vector_resource_name");
    }

    /**
     * If this page is a GIF image
     */
    public final boolean isGif() {
        // Only an exact "image/gif" content type counts. A missing resource or a null type gives
        // false.
        Resource resource = getOriginalResource();
        if(resource != null) {
            String contentType = resource.getContentType();
            if(StringUtils.equals("image/gif", contentType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Is original image exist
     */
    public final boolean isOriginalImageExist() {
        return super.getBoolProperty("original_image_exist");
    }


    /**
     * Fetches background of this page.
     *
     * @param listener The callback for this async request
     */
    public final void fetchBackground(final DownloadListener2 listener) {
        // A call made while a background fetch is running returns without a request, and its
        // listener gets no callback.
        if (StringUtils.isEmpty(backgroundPath)) {
            // The random UUID is both the guard value and the request ID passed to
            // retrieveProperty.
            backgroundPath = UUID.randomUUID().toString();

            PropertyResponseListener responseListener =
                    new PropertyResponseListener("background_path", listener) {
                        @Override
                        public void onResponse(JsonResponse response, String requestId) {
                            // The base listener reports first. The guard is cleared only when the
                            // request is done, so progress responses keep it in place.
                            super.onResponse(response, requestId);
                            if (response.isRequestDone()) {
                                backgroundPath = null;
                            }
                        }
                    };

            // When no SDK is attached, nothing is sent and backgroundPath stays set, so later
            // calls send nothing either.
            super.retrieveProperty("background_path", backgroundPath, responseListener);
        }
    }

    /**
     * Gets the associated vector data
     *
     * @param listener The callback for this async request
     */
    public final void fetchVector(final DownloadListener2 listener) {
        // Same guard as fetchBackground: a call made while a fetch is running sends no request.
        if (StringUtils.isEmpty(vectorPath)) {
            vectorPath = UUID.randomUUID().toString();

            PropertyResponseListener responseListener =
                    new PropertyResponseListener("vector_path", listener) {
                        @Override
                        public void onResponse(JsonResponse response, String requestId) {
                            super.onResponse(response, requestId);
                            // Cleared only when the request is done, so the next call can fetch
                            // again.
                            if (response.isRequestDone()) {
                                vectorPath = null;
                            }
                        }
                    };

            super.retrieveProperty("vector_path", vectorPath, responseListener);
        }
    }


    /**
     * Gets the original image of the page.
     *
     * @param listener The callback for this async request
     */
    public final void fetchOriginalImage(final DownloadListener2 listener) {
        // Same guard as fetchBackground, keyed on originalImagePath.
        if (StringUtils.isEmpty(originalImagePath)) {
            originalImagePath = UUID.randomUUID().toString();

            PropertyResponseListener responseListener =
                    new PropertyResponseListener("original_image_path", listener) {
                        @Override
                        public void onResponse(JsonResponse response, String requestId) {
                            super.onResponse(response, requestId);
                            if (response.isRequestDone()) {
                                originalImagePath = null;
                            }
                        }
                    };

            super.retrieveProperty("original_image_path", originalImagePath, responseListener);
        }
    }

    /**
     * Gets the resource reference to the original image from the server.
     *
     * @return The resource reference
     */
    public final Resource getOriginalResource() {
        // A new Resource is built on each call with this page's object ID. Returns null when
        // original_resource is null or empty.
        String originalResourceId = super.getStringProperty("original_resource");
        if (StringUtils.isNotEmpty(originalResourceId)) {
            Resource resource = new Resource();
            resource.setItemId(originalResourceId);
            resource.setObjectId(objectId);
            return resource;
        }
        return null;
    }

    /**
     * Entity status string
     *
     * @return The string of this entity
     */
    @Override
    public final String toString() {
        // Reads the same properties as getPageType, getWidth and getHeight.
        return super.toString() + " pageType=" + this.getIntProperty("page_type") + " size=(" +
                this.getLongProperty("width") + ":" + this.getLongProperty("height") + ")";
    }
}
