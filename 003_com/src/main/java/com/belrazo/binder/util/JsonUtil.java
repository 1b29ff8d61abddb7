package com.belrazo.binder.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonUtil {
    /**
     * Convert a JSON string to a Map.
     *
     * @param jsonStr - A JSON string.
     * @return a Map whose key/value pairs are converted from the input JSON string,
     *         or null if the input is null or cannot be parsed.
     */
    public static Map<String, Object> parse(String jsonStr) {
        if(jsonStr == null){
            return null;
        }
    
        // Only the length of the input string is written to the debug log.
        Log.d("JSONUtil", "parse STR length=" + jsonStr.length());
        Map<String, Object> retMap = null;
        try {
            // A top-level array or scalar fails this cast. Any exception is swallowed and null is
            // returned.
            JSONObject json = (JSONObject) new JSONTokener(jsonStr).nextValue();
            retMap = toMap(json);
        } catch (Exception e) {
        }
        return retMap;
    }

    private static List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList<Object>();
        try {
            for (int index = 0; index < array.length(); index++) {
                // An object element becomes a Map; any other element is kept as is.
                Object value = array.get(index);
                list.add(value instanceof JSONObject ? toMap((JSONObject) value) : value);
            }
        } catch (Exception e) {
        }
        return list;
    }

    private static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<?> keys = json.keys();
        String key = null;
        // An error mid-iteration returns the entries gathered so far.
        try {
            while (keys.hasNext()) {
                key = keys.next().toString();
                Object value = json.get(key);
                // Only arrays are converted. A nested JSONObject is stored as is, not as a Map.
                if (value instanceof JSONArray) {
                    map.put(key, toList((JSONArray) value));
                } else {
                    map.put(key, value);
                }
            }
        } catch (Exception e) {
        }
        return map;
    }
}
