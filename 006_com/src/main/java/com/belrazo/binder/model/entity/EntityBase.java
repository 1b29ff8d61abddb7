/*
 * Base for entities that act as thin handles into the SDK's property store. Each holds an SDK
 * reference, an object id and an item id, and every property read passes those three plus a
 * property name to the SDK. Constructors that take no SDK get one from SdkFactory. Typed getters
 * return 0, null or false when the SDK is null, and getPropertyValueAsync wraps a
 * RETRIEVE_PROPERTY request whose result, progress or error goes to an OnDownloadListener.
 * Identity is the pair of ids plus the exact runtime class.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public abstract class EntityBase {
    protected MxBinderSdk mBinderSdk;
    protected String mObjectId;
    protected String mId;

    public EntityBase(MxBinderSdk session, String objectId, String itemId) {
        mBinderSdk = session;
        mObjectId = objectId;
        mId = itemId;
    }

    /**
     * Starts with empty object and item ids. Property reads use whatever ids are set when they
     * run, so callers fill them through setId and setObjectId after construction, as getAssignee
     * does.
     */
    public EntityBase() {
        this("", "");
    }

    public EntityBase(String objectId) {
        this(objectId, "");
    }

    public EntityBase(String objectId, String itemId) {
        this(SdkFactory.getBinderSdk(), objectId, itemId);
    }

    public String getObjectId() {
        return mObjectId;
    }

    public void setObjectId(String objectId) {
        mObjectId = objectId;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    protected int getPropertyIntValue(String name) {
        if (mBinderSdk == null) {
            return 0;
        }

        return mBinderSdk.getPropertyIntValue(mObjectId, mId, name);
    }

    protected long getPropertyLongValue(String name) {
        if (mBinderSdk == null) {
            return 0;
        }

        return mBinderSdk.getPropertyLongValue(mObjectId, mId, name);
    }

    protected String getProperty(String name) {
        if (mBinderSdk == null) {
            return null;
        }

        return mBinderSdk.getPropertyStringValue(mObjectId, mId, name);
    }

    protected boolean getPropertyBoolValue(String name) {
        if (mBinderSdk == null) {
            return false;
        }

        return mBinderSdk.getPropertyBoolValue(mObjectId, mId, name);
    }

    /**
     * Asks the server for one property. When a listener is given, progress reporting is enabled. A
     * SUCCESS reply passes the value under properties.<name> to onComplete, or null if it is
     * absent. PENDING passes bytes and total_bytes to onProgressUpdate, or 0 when data is missing.
     * Any other code goes to onError. With no SDK, the method returns without invoking the
     * listener.
     */
    protected void getPropertyValueAsync(final String name, final OnDownloadListener cb) {
        if (mBinderSdk == null) {
            return;
        }

        JsonRequest req = new JsonRequest("RETRIEVE_PROPERTY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mObjectId);
        req.setItemId(mId);
        req.addDataItem("properties", Arrays.asList(name));
        if (cb != null) {
            req.setReportProgress(true);
        }
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String sessionId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();

                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    String value = null;
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        JsonResponseData data = datas.dataWithKey("properties");
                        if (data != null) {
                            value = data.stringValueWithKey(name);
                        }
                    }
                    if (cb != null) {
                        cb.onComplete(value);
                    }
                } else if (code == JsonResponse.ResponseCodeType.PENDING) {
                    long totalBytes = 0;
                    long downloadBytes = 0;

                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        totalBytes = datas.longValueWithKey("total_bytes");
                        downloadBytes = datas.longValueWithKey("bytes");

                    }
                    if (cb != null) {
                        cb.onProgressUpdate(downloadBytes, totalBytes);
                    }

                } else {
                    if (cb != null) {
                        cb.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }

            }
        });

    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("EntityBase{");
        sb.append("mId='").append(mId).append('\'');
        sb.append(", mObjectId='").append(mObjectId).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        // Requires the exact same runtime class, so instances of different subclasses with the
        // same ids are not equal.
        if (o == null || getClass() != o.getClass()) return false;

        EntityBase that = (EntityBase) o;

        return new EqualsBuilder()
                .append(mId, that.mId)
                .append(mObjectId, that.mObjectId)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal objects get equal hashes.
        return new HashCodeBuilder(17, 37)
                .append(mId)
                .append(mObjectId)
                .toHashCode();
    }

    /**
     * Receives the outcome of getPropertyValueAsync. Each reply invokes one of these three methods
     * according to its response code.
     */
    public interface OnDownloadListener {

        void onError(int errorCode, String errorMessage);

        void onComplete(String value);

        void onProgressUpdate(long downloadBytes, long totalBytes);
    }
}
