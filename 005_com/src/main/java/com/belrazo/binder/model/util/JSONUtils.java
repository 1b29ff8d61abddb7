/*
 * Gives null-free access to nested JSON values by substituting one shared empty object or array
 * when a key is missing or holds another type.
 */
package com.belrazo.binder.model.util;

import android.support.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JSONUtils {
    /**
     * Shared by every caller, so a returned empty value must not be modified, or later lookups
     * would see the change.
     */
    private static final JSONObject EMPTY_JSON_OBJECT = new JSONObject();
    private static final JSONArray EMPTY_JSON_ARRAY = new JSONArray();

    private JSONUtils() {
    }

    public static JSONObject emptyJSONObject() {
        return EMPTY_JSON_OBJECT;
    }

    public static JSONArray emptyJSONArray() {
        return EMPTY_JSON_ARRAY;
    }

    @NonNull public static JSONObject optJSONObject(@NonNull JSONObject src, @NonNull String key) {
        JSONObject value = src.optJSONObject(key);
        if (value == null) {
            value = EMPTY_JSON_OBJECT;
        }
        return value;
    }

    @NonNull public static JSONArray optJSONArray(@NonNull JSONObject src, @NonNull String key) {
        JSONArray value = src.optJSONArray(key);
        if (value == null) {
            value = EMPTY_JSON_ARRAY;
        }
        return value;
    }
}
