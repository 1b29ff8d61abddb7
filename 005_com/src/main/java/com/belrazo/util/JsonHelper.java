/*
 * Builds org.json values from nested Java maps and lists on devices below Android 4.4, and throws
 * UnsupportedOperationException on 4.4 and later. The public list overload and the private map
 * overload call each other recursively. Each Map becomes a JSONObject and each List found as a map
 * value becomes a JSONArray.
 */
package com.belrazo.util;

import android.os.Build;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts maps and lists to JSON on Android versions below 4.4.
 */
public class JsonHelper {
    private JsonHelper() {}

    private static JSONObject stringify(Map<String, Object> data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            throw new UnsupportedOperationException("Please use API for Android 4.4+");
        } else {
            Map<String, Object> resultMap = new HashMap<>();
            for (String key : data.keySet()) {
                Object value = data.get(key);
                if (value instanceof Map) {
                    // Example: for {"a": [{"b": 1}]}, the list goes to the list overload, which
                    // wraps {"b": 1} as a JSONObject inside a JSONArray.
                    value = stringify((Map<String, Object>) value);
                }
                if (value instanceof List) {
                    value = stringify((List<Object>) value);
                }
                resultMap.put(key, value);
            }
            return new JSONObject(resultMap);
        }
    }

    public static JSONArray stringify(List list) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            throw new UnsupportedOperationException("Please use API for Android 4.4+");
        } else {
            JSONArray result = new JSONArray();
            // Only the first element decides the branch. When it is a Map, every element is cast
            // to Map. Otherwise values go in as they are, so a list nested in a list is not
            // converted. An empty list yields an empty array.
            if (!list.isEmpty() && list.get(0) instanceof Map) {
                for (Map<String, Object> map : (List<Map<String, Object>>) list) {
                    result.put(stringify(map));
                }
            } else {
                for (Object value : list) {
                    result.put(value);
                }
            }
            return result;
        }
    }
}
