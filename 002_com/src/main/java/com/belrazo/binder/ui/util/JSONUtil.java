/*
 * Turns JSON text into plain Java collections: parse reads one top-level object and hands it to
 * toMap, which walks its keys and sends array values to toList. toList in turn converts objects to
 * maps and arrays to lists recursively. Every failure is swallowed, so callers get null from parse
 * or a partly filled collection instead of an exception.
 */
package com.belrazo.binder.ui.util;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONUtil {
    private static final String TAG = "JSONUtil";

    private JSONUtil() {
    }

    /*
     * Parse the JSON string, output a HashMap object
     */
    public static Map<String, Object> parse(String jsonStr) {
        // Returns null on null input, malformed JSON, or a top-level value that is not an object,
        // since the failed cast is swallowed. Only the input's length is logged.
        if (jsonStr == null) {
            return null;
        }
        Log.d(TAG, "parse STR length=" + jsonStr.length());
        try {
            JSONObject json = (JSONObject) new JSONTokener(jsonStr).nextValue();
            return toMap(json);
        } catch (Exception e) {
        }
        return null;
    }

    /*
     * Parse the JSONArray, output ArrayList<Object>
     */
    private static List<Object> toList(JSONArray array) {
        // An exception partway through stops the loop but keeps the elements already added;
        // primitives and the JSONObject.NULL marker are added unchanged.
        List<Object> result = new ArrayList<Object>();
        try {
            for (int i = 0; i < array.length(); i++) {
                Object value = array.get(i);
                if (value instanceof JSONObject) {
                    result.add(toMap((JSONObject) value));
                } else if (value instanceof JSONArray) {
                    result.add(toList((JSONArray) value));
                } else {
                    result.add(value);
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    private static Map<String, Object> toMap(JSONObject json) {
        // A HashMap does not keep the key order of the source text.
        Map<String, Object> result = new HashMap<String, Object>();
        Iterator<?> iter = json.keys();
        try {
            while (iter.hasNext()) {
                String key = iter.next().toString();
                Object value = json.get(key);
                // Only arrays are converted here; a nested object value is stored as the
                // JSONObject itself, unlike objects found inside arrays, which toList turns into
                // maps.
                if (value instanceof JSONArray) {
                    result.put(key, toList((JSONArray) value));
                } else {
                    result.put(key, value);
                }
            }
        } catch (Exception e) {
        }
        return result;
    }
}
