/*
 * Builds one outgoing request as a JSONObject that setters fill in place and toString serializes.
 * The type key is written at construction. request_id, object_id and item_id are top-level keys.
 * Boolean flags and free option entries share a lazily created options object, payload entries go
 * into a lazily created data object, and filters go into a filters array. Setters keep their value
 * in a field for the getters and write the JSON at once, printing and swallowing any
 * JSONException.
 */
package com.belrazo.isdk.protocol;

import android.os.Build;

import com.belrazo.isdk.util.TextUtils;

import java.lang.reflect.Array;
import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequest {
    /**
     * JSON-null sentinel kept for callers. It equals itself and null, and toJsonValue writes it as
     * JSONObject.NULL.
     */
    public static final Object NULL = new Object() {
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object o) {
            return o == this || o == null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return "null";
        }
    };

    /**
     * The request body being built. The fields below only mirror what was written into it.
     */
    private JSONObject mRequest;
    private String mType;
    private String mRequestID;
    private String mItemID;
    private String mObjID;
    private boolean mIsSubscribe;
    private boolean mReportProgress;
    private boolean mIsSilient;


    /**
     * Unlike setType, accepts an empty or null type without complaint.
     */
    public JsonRequest(String type) {
        mRequest = new JSONObject();
        mType = type;
        try {
            mRequest.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts a value into something JSONObject.put accepts, used only below API 19, where
     * JSONObject.wrap is not available. JSON containers pass through untouched, null and the NULL
     * sentinel become JSONObject.NULL, and boxed primitives and strings pass through.
     */
    private static Object toJsonValue(Object value) {
        if (value == null)
            return JSONObject.NULL;
        if (value instanceof JSONArray || value instanceof JSONObject) {
            return value;
        }
        // Writes the NULL sentinel as JSON null instead of falling to the later checks.
        if (value.equals(NULL)) {
            return JSONObject.NULL;
        }
        try {
            if (value instanceof Collection) {
                return new JSONArray((Collection) value);
            }
            // Arrays are converted element by element, recursively, so an int[]{1, 2} becomes
            // [1,2] and a nested array becomes a nested JSONArray.
            if (value.getClass().isArray()) {
                final JSONArray ret = new JSONArray();
                final int length = Array.getLength(value);
                for (int i = 0; i < length; i++) {
                    ret.put(toJsonValue(Array.get(value, i)));
                }
                return ret;
            }
            if (value instanceof Map) {
                return new JSONObject((Map) value);
            }
            if (value instanceof Boolean) {
                return value;
            }
            if (value instanceof Byte) {
                return value;
            }
            if (value instanceof Character) {
                return value;
            }
            if (value instanceof Double) {
                return value;
            }
            if (value instanceof Float) {
                return value;
            }
            if (value instanceof Integer) {
                return value;
            }
            if (value instanceof Long) {
                return value;
            }
            if (value instanceof Short) {
                return value;
            }
            if (value instanceof String) {
                return value;
            }
            // Other java.* types fall back to their text form; a java.util.Date, for example, is
            // stored as its toString.
            if (value.getClass().getPackage().getName().startsWith("java.")) {
                return value.toString();
            }
        } catch (Exception ignored) {
        }
        // Values of other packages, and any conversion that throws, give null; putting null then
        // drops the key instead of storing it.
        return null;
    }

    public void setType(String type) {
        if (!TextUtils.isEmpty(type)) {
            mType = type;
            try {
                mRequest.put("type", type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Thrown for both null and empty strings, leaving the old type in place.
            throw new InvalidParameterException("type must not be null");
        }
    }

    public String getType() {
        return mType;
    }

    public void setRequestId(String requestID) {
        mRequestID = requestID;
        try {
            // With a null id, put removes request_id instead of writing a JSON null. The same
            // holds for object_id and item_id below.
            mRequest.put("request_id", requestID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getRequestId() {
        return mRequestID;
    }

    public String getObjectId() {
        return mObjID;
    }

    public void setObjectId(String objectId) {
        mObjID = objectId;
        try {
            mRequest.put("object_id", objectId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public String getItemId() {
        return mItemID;
    }

    public void setItemId(String itemID) {
        mItemID = itemID;
        try {
            mRequest.put("item_id", itemID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isSubscribed() {
        return mIsSubscribe;
    }

    public void setSubscribe(boolean isSubscribe) {
        mIsSubscribe = isSubscribe;
        try {
            JSONObject optionObj;
            // options is shared with setSilent, setReportProgress and addOptionItem, so the first
            // of them to run creates it and the rest add to it. If options holds a non-object,
            // getJSONObject throws and the flag is not written.
            if (!mRequest.has("options")) {
                optionObj = new JSONObject();
                mRequest.put("options", optionObj);
            } else {
                optionObj = mRequest.getJSONObject("options");
            }
            optionObj.put("is_subscribe", isSubscribe);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setSilent(boolean isSilient) {
        mIsSilient = isSilient;
        try {
            JSONObject optionObj;
            if (!mRequest.has("options")) {
                optionObj = new JSONObject();
                mRequest.put("options", optionObj);
            } else {
                optionObj = mRequest.getJSONObject("options");
            }
            optionObj.put("silent", isSilient);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isReportProgress() {
        return mReportProgress;
    }

    public void setReportProgress(boolean report) {
        mReportProgress = report;
        try {
            JSONObject optionObj;
            if (!mRequest.has("options")) {
                optionObj = new JSONObject();
                mRequest.put("options", optionObj);
            } else {
                optionObj = mRequest.getJSONObject("options");
            }
            optionObj.put("report_progress", report);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The data object of the request, null while no data was set or added.
     */
    public JSONObject getData() {
        return mRequest.optJSONObject("data");
    }

    /**
     * Replaces any data object, including entries added earlier by addDataItem. Later addDataItem
     * calls write into this same object. Passing null removes data.
     */
    public void setData(JSONObject json) {
        try {
            mRequest.put("data", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one entry to the data object, creating that object if needed. An existing key is
     * overwritten.
     */
    public void addDataItem(String key, Object value) {
        try {
            JSONObject dataObj;
            if (!mRequest.has("data")) {
                dataObj = new JSONObject();
                mRequest.put("data", dataObj);
            } else {
                dataObj = mRequest.getJSONObject("data");
            }
            // JSONObject.wrap exists from API 19, so older devices use the local converter with
            // the same intent.
            if (Build.VERSION.SDK_INT < 19)
                dataObj.put(key, toJsonValue(value));
            else
                dataObj.put(key, JSONObject.wrap(value));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addOptionItem(String key, Object value) {
        try {
            JSONObject optionObj;
            if (!mRequest.has("options")) {
                optionObj = new JSONObject();
                mRequest.put("options", optionObj);
            } else {
                optionObj = mRequest.getJSONObject("options");
            }
            if (Build.VERSION.SDK_INT < 19)
                optionObj.put(key, toJsonValue(value));
            else
                optionObj.put(key, JSONObject.wrap(value));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to the filters array, keeping duplicates and call order.
     */
    public void addFilter(String filter) {
        try {
            JSONArray filterObj;
            if (!mRequest.has("filters")) {
                filterObj = new JSONArray();
                mRequest.put("filters", filterObj);
            } else {
                filterObj = mRequest.getJSONArray("filters");
            }
            filterObj.put(filter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return mRequest.toString();
    }
}
