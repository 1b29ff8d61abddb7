package com.belrazo.binder.entity;

/**
 * A content resource entity
 * <p>Package: com.belrazo.binder.sdk.entity
 */

public final class Resource extends Entity {
    public Resource() {
        super();
    }

    /**
     * Gets the content's size in byte
     *
     * @return The size
     */
    public final long getContentLength() {
        // Returns 0 when no SDK is attached.
        return super.getLongProperty("content_length");
    }

    /**
     * Gets the content's MIME type
     *
     * @return The type
     */
    public final String getContentType() {
        // isGif compares this value against image/gif exactly.
        return super.getStringProperty("content_type");
    }
}
