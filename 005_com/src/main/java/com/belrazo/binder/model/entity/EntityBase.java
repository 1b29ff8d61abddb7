/*
 * Base for entities identified by an object id and an item id, reading their properties through
 * the binder SDK. Each typed getter asks the SDK with (mObjectId, mId, key). While caching is on,
 * each getter keeps the result in mCacheForSort, so repeated reads of one key skip the SDK.
 * setCacheEnabled resets that map. With no SDK, the getters return 0, false, null or the given
 * default.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class EntityBase {
    protected String mId;
    protected String mObjectId;
    protected MxBinderSdk mBinderSdk;
    /**
     * Off by default; change it only through setCacheEnabled, so the cache is emptied on each
     * switch.
     */
    protected boolean mCacheEnabled = false;
    /**
     * Maps a property key to the last value read for it, boxed. All typed getters share it, so
     * while caching is on a key must always be read through the same getter, because the stored
     * value is cast back to that getter's type.
     */
    protected Map<String, Object> mCacheForSort = new HashMap<>();

    public EntityBase() {
        this(StringUtils.EMPTY, StringUtils.EMPTY);
    }

    public EntityBase(String objectId) {
        this(objectId, StringUtils.EMPTY);
    }

    public EntityBase(String objectId, String id) {
        // Takes the SDK from SdkFactory, so the no-arg and one-arg constructors also end up with
        // the factory's SDK.
        this(SdkFactory.getBinderSdk(), objectId, id);
    }

    public EntityBase(MxBinderSdk binderSdk, String objectId, String id) {
        this.mBinderSdk = binderSdk;
        this.mObjectId = objectId;
        this.mId = id;
    }

    public String getObjectId() {
        return mObjectId;
    }

    /**
     * Builds a new BinderObject from the object id on each call; no instance is kept.
     */
    public BinderObject getBinder() {
        return new BinderObject(mObjectId);
    }

    public void setObjectId(String objectId) {
        this.mObjectId = objectId;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    protected int getPropertyIntValue(String key) {
        if (mBinderSdk == null) {
            return 0;
        }
        // The value is cached even when it is 0, so later reads of the same key do not reach the
        // SDK until the cache is reset.
        if (mCacheEnabled) {
            if (mCacheForSort.containsKey(key)) {
                return (Integer) mCacheForSort.get(key);
            }
            int v = mBinderSdk.getPropertyIntValue(mObjectId, mId, key);
            mCacheForSort.put(key, v);
            return v;
        } else {
            return mBinderSdk.getPropertyIntValue(mObjectId, mId, key);
        }
    }

    protected long getPropertyLongValue(String key) {
        if (mBinderSdk == null) {
            return 0;
        }
        if (mCacheEnabled) {
            if (mCacheForSort.containsKey(key)) {
                return (Long) mCacheForSort.get(key);
            }
            long v = mBinderSdk.getPropertyLongValue(mObjectId, mId, key);
            mCacheForSort.put(key, v);
            return v;
        } else {
            return mBinderSdk.getPropertyLongValue(mObjectId, mId, key);
        }
    }

    protected float getPropertyFloatValue(String key, float def) {
        if (mBinderSdk == null) {
            return def;
        }
        if (mCacheEnabled) {
            if (mCacheForSort.containsKey(key)) {
                return (Float) mCacheForSort.get(key);
            }
            // The float is read as a string; an empty or null string yields def and is not cached,
            // so the next call asks the SDK again.
            String v = mBinderSdk.getPropertyStringValue(mObjectId, mId, key);
            if (StringUtils.isEmpty(v)) {
                return def;
            }
            // Float.valueOf parses text such as "1.5" into 1.5f and throws NumberFormatException
            // on text that is not a number.
            float vv = Float.valueOf(v) ;
            mCacheForSort.put(key, vv);
            return vv;
        } else {
            String v = mBinderSdk.getPropertyStringValue(mObjectId, mId, key);
            if (StringUtils.isEmpty(v)) {
                return def;
            }
            return Float.valueOf(v);
        }
    }

    protected String getProperty(String key) {
        if (mBinderSdk == null) {
            return null;
        }

        if (mCacheEnabled) {
            // Checks containsKey rather than testing for null, so a null value read once is cached
            // and returned without asking the SDK again.
            if (mCacheForSort.containsKey(key)) {
                return (String) mCacheForSort.get(key);
            } else {
                String v = mBinderSdk.getPropertyStringValue(mObjectId, mId, key);
                mCacheForSort.put(key, v);
                return v;
            }
        } else {
            return mBinderSdk.getPropertyStringValue(mObjectId, mId, key);
        }
    }

    protected ArrayList<String> getPropertyStringArrayValue(String key) {
        if (mBinderSdk == null) {
            return null;
        }

        if (mCacheEnabled) {
            if (mCacheForSort.containsKey(key)) {
                // Returns the cached list itself, so every caller gets the same instance until the
                // cache is cleared.
                return (ArrayList<String>) mCacheForSort.get(key);
            } else {
                ArrayList<String> v = mBinderSdk.getPropertyStringArrayValue(mObjectId, mId, key);
                mCacheForSort.put(key, v);
                return v;
            }
        } else {
            return mBinderSdk.getPropertyStringArrayValue(mObjectId, mId, key);
        }
    }

    protected boolean getPropertyBoolValue(String key) {
        if (mBinderSdk == null) {
            return false;
        }

        if (mCacheEnabled) {
            if (mCacheForSort.containsKey(key)) {
                return (Boolean) mCacheForSort.get(key);
            } else {
                boolean v = mBinderSdk.getPropertyBoolValue(mObjectId, mId, key);
                mCacheForSort.put(key, v);
                return v;
            }
        } else {
            return mBinderSdk.getPropertyBoolValue(mObjectId, mId, key);
        }
    }

    protected void getPropertyValueAsync(final String key, final String requestId, final MxBinderSdk.OnResponseListener listener) {

        if (mBinderSdk == null) {
            return;
        }
        // Builds a RETRIEVE_PROPERTY request for this one key on this object and item; the
        // response reaches listener under the given requestId.
        JsonRequest request = new JsonRequest("RETRIEVE_PROPERTY");
        request.setRequestId(requestId);
        request.setObjectId(mObjectId);
        request.setItemId(mId);
        request.addDataItem("properties", Arrays.asList(new String[]{key}));

        // Progress reporting is requested only when there is a listener to receive it.
        if (listener != null) {
            request.setReportProgress(true);
        }

        mBinderSdk.sendRequest(request, listener);
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("EntityBase{");
        sb.append("mId='").append(mId).append('\'');
        sb.append(", mObjectId='").append(mObjectId).append('\'');
        sb.append('}');
        return sb.toString();
    }

    protected boolean isCacheEnabled() {
        return mCacheEnabled;
    }

    public void setCacheEnabled(boolean enableCache) {
        this.mCacheEnabled = enableCache;
        // The cache is cleared whether caching is turned on or off, so values read before the
        // switch are never reused. For example, disabling and then re-enabling starts from an
        // empty map.
        mCacheForSort.clear();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        EntityBase that = (EntityBase) o;

        // Equal only when both are the same concrete class and both mId and mObjectId match;
        // hashCode hashes the same two fields, so the two methods stay consistent.
        return new EqualsBuilder().append(mId, that.mId).append(mObjectId, that.mObjectId).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(mId).append(mObjectId).toHashCode();
    }

    /**
     * Receives download progress, completion data or an error, each tagged with the request id of
     * the download.
     */
    public interface OnDownloadListener {

        public void onComplete(String requestId, String data);

        public void onProgressUpdate(String requestId, long bytesRead, long contentLength);

        public void onError(String requestId, int errorCode, String message);

    }

    public boolean isMocked() {
        // True when the id starts with "mock" in any letter case, e.g. "MockItem7". A null or
        // empty id returns false before toLowerCase is reached.
        return !TextUtils.isEmpty(getId()) && getId().toLowerCase().startsWith("mock");
    }

}
