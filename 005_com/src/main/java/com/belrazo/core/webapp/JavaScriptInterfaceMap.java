/*
 * Builds a JSON document of the form {"maps":[...]} that a WebView page reads by calling get, the
 * only method exposed through @JavascriptInterface. Each add appends an object with src, dst and
 * optional params, and the debug constructor adds "debug":"true".
 */
package com.belrazo.core.webapp;

import android.webkit.JavascriptInterface;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptInterfaceMap {

    private JSONObject json;
    private JSONArray mapList;

    public JavaScriptInterfaceMap() throws JSONException {
        json = new JSONObject();
        mapList = new JSONArray();
        // The array is attached before any entries exist. put keeps this same JSONArray object, so
        // later add calls show up in get's output.
        json.put("maps", mapList);
    }

    public JavaScriptInterfaceMap(boolean debug) throws JSONException {
        this();
        if (debug) {
            json.put("debug", "true");
        }
    }

    public void add(String src, String dst, Map<String, String> params) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("src", src);
        object.put("dst", dst);

        // When params is null the key is left out entirely rather than written as an empty object.
        if (params != null) {
            object.put("params", new JSONObject(params));

        }
        mapList.put(object);
    }

    @JavascriptInterface
    public String get() {
        return json.toString();
    }

    public final String getObjectName() {
        return "IPC_MAP";
    }
}
