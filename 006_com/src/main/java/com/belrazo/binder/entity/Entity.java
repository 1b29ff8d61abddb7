package com.belrazo.binder.entity;

import com.belrazo.binder.sdk.SdkProvider;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * An base of all the entities
 * <p>Package: com.belrazo.binder.sdk.entity
 */
public abstract class Entity {
    protected MxBinderSdk sdk;
    protected String objectId;
    protected String itemId;

    private Map<String, Object> properties;
    private boolean initialized = false;


    /**
     * Every constructor ends here. The SDK comes from SdkProvider, so creating any entity first
     * triggers its native library load.
     */
    private Entity(MxBinderSdk sdk, String objectId, String entityId) {
        properties = new HashMap<String, Object>();
        this.sdk = sdk;
        this.objectId = objectId;
        this.itemId = entityId;
    }

    private Entity(String objectId, String itemId) {
        this(SdkProvider.getSdk(), objectId, itemId);
    }

    public Entity() {
        // IDs start as empty strings, not null, until callers set them.
        this("", "");
    }


    /**
     * The object ID of this entity
     *
     * @return The object ID
     */
    public final String getObjectId() {
        return this.objectId;
    }

    /**
     * Sets the object ID
     *
     * @param objectId The object ID
     */
    public final void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * The item ID of this entity
     *
     * @return The item ID
     */
    public final String getItemId() {
        return this.itemId;
    }

    /**
     * Sets the item ID
     *
     * @param itemId The item ID
     */
    public final void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /**
     * Gets the integer type property value of this entity
     *
     * @param propertyName The property name
     * @return The result
     */
    protected final int getIntProperty(String propertyName) {
        // Each getter returns a neutral default (0, false or null) when no SDK is attached.
        if (sdk == null) {
            return 0;
        }
        return sdk.getPropertyIntValue(objectId, itemId, propertyName);
    }

    /**
     * Gets the long type property value of this entity
     *
     * @param propertyName The property name
     * @return The result
     */
    protected final long getLongProperty(String propertyName) {
        if (sdk == null) {
            return 0;
        }
        return sdk.getPropertyLongValue(objectId, itemId, propertyName);
    }

    /**
     * Gets the string type property value of this entity
     *
     * @param propertyName The property name
     * @return The result
     */
    protected final String getStringProperty(String propertyName) {
        if (sdk == null) {
            return null;
        }
        return sdk.getPropertyStringValue(objectId, itemId, propertyName);
    }

    protected final boolean getBoolProperty(String propertyName) {
        if (sdk == null) {
            return false;
        }
        return sdk.getPropertyBoolValue(objectId, itemId, propertyName);
    }

    /**
     * The caller supplies reqId so it can double as an in-flight marker, as PageEntity does.
     * Nothing is sent when sdk is null.
     */
    protected final void retrieveProperty(String propertyName, String reqId,
                                          MxBinderSdk.OnResponseListener responseListener) {
        if (sdk == null) {
            return;
        }
        JsonRequest req = new JsonRequest("RETRIEVE_PROPERTY");
        req.setRequestId(reqId);
        req.setObjectId(objectId);
        req.setItemId(itemId);
        // The properties item is a one-element list; PropertyResponseListener reads the answer
        // from the properties block of the response.
        req.addDataItem("properties", Arrays.asList(propertyName));
        // Progress reporting lets PropertyResponseListener receive PENDING responses and pass them
        // on as onProgress.
        req.setReportProgress(true);

        sdk.sendRequest(req, responseListener);
    }

    /**
     * Entity status string
     *
     * @return The string of this entity
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("EntityBase{");
        sb.append("mId='").append(itemId).append('\'');
        sb.append(", mObjectId='").append(objectId).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Compare with other for equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a FileEntity and a PageEntity with the same IDs are
        // never equal.
        if (o == null || getClass() != o.getClass()) return false;

        Entity that = (Entity) o;

        // Only item and object IDs decide equality. hashCode uses the same two fields in the same
        // order.
        return new EqualsBuilder().append(this.itemId, that.itemId).append(this.objectId,
                that.objectId).isEquals();
    }

    /**
     * Calculate hashcode for equals
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(itemId).append(objectId).toHashCode();
    }

    public interface DownloadListener2 {
        /**
         * This callback method would be triggered after the downloading has finished successfully
         *
         * @param filePath The local file path of the downloaded file.
         */
        void onSuccess(String filePath);

        /**
         * This callback method would be triggered after there is any error happened
         *
         * @param errCode The error code
         * @param errMsg  The error message
         */
        void onError(int errCode, String errMsg);

        /**
         * This callback method represents the download progress
         *
         * @param offset The current download progress
         * @param total  The file length
         */
        void onProgress(long offset, long total);
    }
}
