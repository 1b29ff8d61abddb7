/*
 * Read-only wrapper over one JSONObject from a response. It returns typed values, nested wrappers
 * and lists by key. A null key or a null wrapped object never throws; it yields false, 0, null or
 * an empty list instead. Nested objects and arrays of objects come back as new JsonResponseData
 * instances, so callers can walk a response tree without touching org.json directly.
 */
package com.belrazo.isdk.protocol;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonResponseData {
    private JSONObject json;

    /**
     * A null object is accepted, and every accessor then returns its default.
     */
    public JsonResponseData(JSONObject jsonObject) {
        this.json = jsonObject;
    }

    public boolean hasKey(String key) {
        if (null != key && null != json) {
            return json.has(key);
        }
        return false;
    }

    public boolean boolValueWithKey(String key) {
        if (null != key && null != json) {
            // The opt getters also coerce: the string "true" reads as true, and "42" reads as 42
            // in the numeric getters below.
            return json.optBoolean(key, false);
        }
        return false;
    }

    public String stringValueWithKey(String key) {
        if (null != key && null != json) {
            return json.optString(key, null);
        }
        return null;
    }

    public long longValueWithKey(String key) {
        if (null != key && null != json) {
            return json.optLong(key, 0);
        }
        return 0;
    }

    public int intValueWithKey(String key) {
        if (null != key && null != json) {
            return json.optInt(key, 0);
        }
        return 0;
    }

    public double doubleValueWithKey(String key) {
        if (null != key && null != json) {
            return json.optDouble(key, 0);
        }
        return 0;
    }

    /**
     * Array elements that are not JSON objects are skipped, so [{…}, 5, {…}] yields two entries.
     * The result is never null.
     */
    public ArrayList<JsonResponseData> datasWithKey(String key) {
        ArrayList<JsonResponseData> datas = new ArrayList<>();
        if (null == key || null == json)
            return datas;

        JSONArray dataArray = json.optJSONArray(key);
        if (null != dataArray) {
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject obj = dataArray.optJSONObject(i);
                if (null != obj) {
                    JsonResponseData jsonResponseData = new JsonResponseData(obj);
                    datas.add(jsonResponseData);
                }
            }
        }

        return datas;
    }

    /**
     * Unlike JsonResponse's version, this returns an empty list rather than null. Each element is
     * turned to text, so [1, "x"] gives "1" and "x".
     */
    public List<String> stringArrayValueWithKey(String key){
        List<String> values = new ArrayList<>();
        if (null == key || null == json)
            return values;

        JSONArray tempArray = json.optJSONArray(key);
        if (null != tempArray) {
            for (int i = 0; i < tempArray.length(); i++) {
                String objString = tempArray.optString(i);
                values.add(objString);
            }
        }

        return values;
    }

    /**
     * Counts every element, objects or not, so the result can exceed the size of datasWithKey for
     * the same key.
     */
    public int dataSizeWithKey(String key) {
        if (null == key || null == json)
            return 0;

        JSONArray dataArray = json.optJSONArray(key);
        if (null != dataArray) {
            return dataArray.length();
        }

        return 0;
    }


    public JsonResponseData dataWithKey(String key) {
        if (null == key || null == json)
            return null;

        JSONObject obj = json.optJSONObject(key);
        if (null != obj) {
            return new JsonResponseData(obj);
        }

        return null;
    }

    /**
     * Null when no object is wrapped, otherwise the keys in the order the JSONObject iterates
     * them.
     */
    public List<String> getKeys() {
        if (null == json)
            return null;

        Iterator<String> keys = json.keys();
        List<String> keyArray = new ArrayList<>();
        while (keys.hasNext()) {
            String key = keys.next();
            keyArray.add(key);
        }

        return keyArray;
    }

    @NonNull
    @Override
    public String toString() {
        // An absent object prints as an empty string, keeping the @NonNull contract.
        if (null != json) {
            return json.toString();
        }
        return "";
    }
}
